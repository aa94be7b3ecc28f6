/*
 * Drives the InstaUnfollowers plugin end to end inside a Robolectric-built MainActivity, reaching
 * it only through the JavaScript bridge interface that the web page uses. Each call is posted as a
 * JSON message with a fresh callbackId. Its answer is read back from the fromNative script the
 * bridge evaluates in the WebView, so post and answer pair up by that id. The main looper is
 * pumped while polling so that queued work, including the bridge's reply, gets to run. Tests cover
 * device info, writing, listing, reading, unzipping and deleting files, browser queries, the
 * settings screens and the file permission flow.
 */
package io.ionic.starter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class InstaUnfollowersTest {

  /**
   * Recreated for every test by start.
   */
  private MainActivity activity;
  private WebView webView;
  private File files;
  /**
   * Counts posted calls so each one gets a distinct callbackId, which answer relies on to find its
   * reply.
   */
  private int calls;

  @Before
  public void start() {
    // setup drives the activity through create, start and resume, so the bridge and its WebView
    // exist before any test posts a call.
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    webView = activity.getBridge().getWebView();
    // Root that the plugin's relative paths are checked against in the file tests.
    files = activity.getFilesDir();
  }

  /**
   * Polls at most 1000 times with 10 ms sleeps, about ten seconds, idling the main looper each
   * round so queued replies and started activities appear. On timeout it simply returns, and the
   * caller's next assertion fails.
   */
  private void idleUntil(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  /** Posts a call to the bridge as the page's script does; returns its callbackId. */
  private String post(String method, String options) throws Exception {
    // Pre-increment makes the first id cb1, then cb2, and so on.
    String callbackId = "cb" + ++calls;
    ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(new JSONObject()
        .put("callbackId", callbackId).put("pluginId", "OBEInstaUnfollowers").put("methodName", method)
        .put("options", new JSONObject(options)).toString());
    return callbackId;
  }

  /** Waits for window.Capacitor.fromNative({...}) of that call in the WebView; returns its data. */
  private JSONObject answer(String callbackId) throws Exception {
    // Matches on the quoted callbackId field, so a reply for cb10 is not taken as cb1's.
    idleUntil(() -> String.valueOf(shadowOf(webView).getLastEvaluatedJavascript()).contains("\"callbackId\":\"" + callbackId + "\""));
    String js = shadowOf(webView).getLastEvaluatedJavascript();
    // Cuts the prefix and the final closing parenthesis, so window.Capacitor.fromNative({...})
    // becomes {...}, then returns the result's data object.
    return new JSONObject(js.substring("window.Capacitor.fromNative(".length(), js.length() - 1)).getJSONObject("data");
  }

  private JSONObject call(String method, String options) throws Exception {
    return answer(post(method, options));
  }

  private JSONObject write(String path, byte[] content) throws Exception {
    // Content travels Base64 encoded inside options written with unquoted keys and single quotes,
    // which org.json parses leniently.
    return call("writeIntoFile", "{path:'" + path + "',content:'" + Base64.getEncoder().encodeToString(content) + "'}");
  }

  /**
   * Builds an in-memory archive from name/text pairs: each even index is an entry name and the
   * next index is its text. An odd count throws on the missing text, and no arguments give an
   * empty archive.
   */
  private static byte[] zip(String... namesAndTexts) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // Closing the stream at the end of the try finishes the archive, which must happen before
    // toByteArray reads it.
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      for (int i = 0; i < namesAndTexts.length; i += 2) {
        zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
        zip.write(namesAndTexts[i + 1].getBytes());
      }
    }
    return bytes.toByteArray();
  }

  @Test
  public void startsAndAnswersGetDeviceInfo() throws Exception {
    // The plugin's answer must echo the Build fields of the running device.
    JSONObject info = call("getDeviceInfo", "{}");
    assertEquals(Build.MANUFACTURER, info.getString("manufacturer"));
    assertEquals(Build.MODEL, info.getString("model"));
    assertEquals(Build.BRAND, info.getString("brand"));
  }

  @Test
  public void writeListAndClearAFile() throws Exception {
    // The folder exists before the write, so the write goes into an existing subfolder.
    new File(files, "dir").mkdir();
    JSONObject written = write("dir/a.txt", "text".getBytes());
    assertTrue(written.getBoolean("created"));
    // The reported path is absolute, under the app's files directory.
    assertEquals(files + "/dir/a.txt", written.getString("path"));
    assertEquals("text", new String(Files.readAllBytes(new File(files, "dir/a.txt").toPath())));

    // Without a name the root is listed; with one, only that folder's entries are listed, here
    // exactly a.txt.
    assertTrue(call("getChildrenFiles", "{}").getJSONArray("children").toString().contains("\"dir\""));
    assertEquals("[\"a.txt\"]", call("getChildrenFiles", "{name:'dir'}").getJSONArray("children").toString());

    assertTrue(call("clearFileOrDirectory", "{name:'dir/a.txt'}").getBoolean("deleted"));
    assertFalse(new File(files, "dir/a.txt").exists());
  }

  @Test
  public void unzipReadAndClearADirectory() throws Exception {
    write("data.zip", zip("top/a.txt", "a\nb\n", "top/b.txt", "c"));
    // The success flag is spelled unziped in the plugin's answer.
    assertTrue(call("unzip", "{path:'data.zip',directory:'out'}").getBoolean("unziped"));
    assertTrue(new File(files, "out/top/b.txt").exists());

    // Asking for a.txt in out finds the copy extracted to out/top, and the next check expects that
    // file to be gone once it has been read.
    assertEquals("a\nb\n", call("readFromFile", "{directory:'out',fileName:'a.txt'}").getString("data"));
    assertFalse(new File(files, "out/top/a.txt").exists());

    // Deleting a directory removes it together with its contents.
    assertTrue(call("clearFileOrDirectory", "{name:'out'}").getBoolean("deleted"));
    assertFalse(new File(files, "out").exists());

    // Extracting an empty archive into a nested, not yet existing target still reports success.
    write("empty.zip", zip());
    assertTrue(call("unzip", "{path:'empty.zip',directory:'a/b'}").getBoolean("unziped"));
  }

  @Test
  public void fileJobsReportTheirErrors() throws Exception {
    // File errors come back as data carrying a message rather than as a rejected call, and a
    // missing folder is reported before a missing file.
    assertEquals("directory none not exist", call("readFromFile", "{directory:'none',fileName:'a.txt'}").getString("error"));
    assertEquals("file a.txt not exist", call("readFromFile", "{fileName:'a.txt'}").getString("error"));

    // Listing a missing folder gives an empty array rather than an error.
    assertEquals("[]", call("getChildrenFiles", "{name:'none'}").getJSONArray("children").toString());

    JSONObject cleared = call("clearFileOrDirectory", "{name:'none'}");
    assertFalse(cleared.getBoolean("deleted"));
    assertEquals("none Not Found", cleared.getString("error"));

    JSONObject missing = call("unzip", "{path:'none.zip'}");
    assertFalse(missing.getBoolean("unziped"));
    assertTrue(missing.has("error"));

    // An entry named ../x would land beside out instead of inside it, so the unzip must refuse it
    // and write nothing there.
    write("evil.zip", zip("../x", "outside"));
    JSONObject refused = call("unzip", "{path:'evil.zip',directory:'out'}");
    assertFalse(refused.getBoolean("unziped"));
    assertTrue(refused.getString("error").contains("outside of the target"));
    assertFalse(new File(files, "x").exists());
  }

  @Test
  public void getDefaultBrowserNamesTheDefaultAndTheInstalledBrowsers() throws Exception {
    // Registers two activities that handle http views; the first one registered is expected as the
    // default, and installed browsers keep registration order.
    for (String browser : new String[] {"org.first", "org.second"}) {
      ComponentName component = new ComponentName(browser, browser + ".Browser");
      IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      filter.addDataScheme("http");
      shadowOf(activity.getPackageManager()).addActivityIfNotPresent(component);
      shadowOf(activity.getPackageManager()).addIntentFilterForActivity(component, filter);
    }
    JSONObject browsers = call("getDefaultBrowser", "{}");
    assertEquals("org.first", browsers.getString("defaultPackage"));
    assertEquals("[\"org.first\",\"org.second\"]", browsers.getJSONArray("installedBrowsers").toString());
  }

  /**
   * Waits until the plugin starts an activity for a result, then checks that it is the default
   * apps settings screen.
   */
  private Intent settingsStarted() throws Exception {
    idleUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
    Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals("android.settings.MANAGE_DEFAULT_APPS_SETTINGS", intent.getAction());
    return intent;
  }

  @Test
  public void changeDefaultBrowserHighlightsTheBrowserAndResolvesConfigured() throws Exception {
    String callbackId = post("changeDefaultBrowser", "{}");
    Intent settings = settingsStarted();
    // The highlight key default_browser must appear both as a direct extra and inside the
    // show_fragment_args bundle.
    assertEquals("default_browser", settings.getStringExtra(":settings:fragment_args_key"));
    assertEquals("default_browser", settings.getBundleExtra(":settings:show_fragment_args").getString(":settings:fragment_args_key"));
    // Delivering the result is what lets the pending call resolve, and RESULT_OK maps to
    // configured true.
    shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
    assertTrue(answer(callbackId).getBoolean("configured"));
  }

  @Test
  public void oldChangeDefaultBrowserResolvesNotConfiguredWhenCanceled() throws Exception {
    String callbackId = post("oldChangeDefaultBrowser", "{}");
    // A cancel from settings resolves with configured false instead of rejecting.
    shadowOf(activity).receiveResult(settingsStarted(), Activity.RESULT_CANCELED, null);
    assertFalse(answer(callbackId).getBoolean("configured"));
  }

  @Test
  public void filePermissionIsCheckedAndRequested() throws Exception {
    // The file permission covers both storage permissions together.
    String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    // Before any request the state is prompt.
    assertEquals("prompt", call("checkPermissions", "{}").getString("file"));

    String callbackId = post("requestPermissions", "{}");
    idleUntil(() -> shadowOf(activity).getLastRequestedPermission() != null);
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    assertArrayEquals(permissions, request.requestedPermissions);
    // Robolectric only records the request, so the grant is set on the shadow and the result is
    // handed to the activity by hand, where 0 is PERMISSION_GRANTED.
    shadowOf(activity.getApplication()).grantPermissions(permissions);
    activity.onRequestPermissionsResult(request.requestCode, permissions, new int[] {0, 0});
    assertEquals("granted", answer(callbackId).getString("file"));
    // A later check sees the granted state as well.
    assertEquals("granted", call("checkPermissions", "{}").getString("file"));
  }
}
