package io.ionic.starter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InstaUnfollowersTest {

  private MainActivity activity;
  private WebView webView;
  private int calls;

  @Before
  public void start() {
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    webView = activity.getBridge().getWebView();
  }

  /** Posts a call the way the page's script does and waits for its answer in the WebView. */
  private JSONObject call(String method, String options) throws Exception {
    String callbackId = "cb" + ++calls;
    MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
    handler.postMessage("{\"callbackId\":\"" + callbackId + "\",\"pluginId\":\"OBEInstaUnfollowers\",\"methodName\":\""
        + method + "\",\"options\":" + options + "}");
    String js = "";
    for (int i = 0; i < 1000 && !js.contains("\"callbackId\":\"" + callbackId + "\""); i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
      js = String.valueOf(shadowOf(webView).getLastEvaluatedJavascript());
    }
    String prefix = "window.Capacitor.fromNative(";
    assertEquals(prefix, js.substring(0, prefix.length()));
    return new JSONObject(js.substring(prefix.length(), js.length() - 1)).getJSONObject("data");
  }

  @Test
  public void startsAndAnswersGetDeviceInfo() throws Exception {
    JSONObject info = call("getDeviceInfo", "{}");
    assertEquals(Build.MANUFACTURER, info.getString("manufacturer"));
    assertEquals(Build.MODEL, info.getString("model"));
    assertEquals(Build.BRAND, info.getString("brand"));
  }
}
