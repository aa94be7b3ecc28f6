/*
 * Runs the Capacitor bridge activity, registering InstaUnfollowers before super.onCreate builds
 * the bridge.
 */
package io.ionic.starter;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(InstaUnfollowers.class);
    super.onCreate(savedInstanceState);
  }
}
