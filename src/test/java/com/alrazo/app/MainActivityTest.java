/*
 * Drives MainActivity under Robolectric and exercises the NativePrint plugin by posting bridge
 * messages through the androidBridge JavaScript interface. It reads the plugin's answer back from
 * the last JavaScript the bridge evaluated on its WebView. Shadows replace the service worker
 * controller, the print manager and, in one test, the WebView, so the bridge can start and each
 * requested job can be inspected. After startApp builds the activity, the helpers print,
 * finishLoading, idle and advanceTime step the off-screen print WebView and the loopers in the
 * order a renderer and clock would. printWebView reads the plugin's private field by reflection.
 */
package com.alrazo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** The jobs of shared/JOBS.md, reached as the app reaches them: MainActivity started, NativePrint called through the bridge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MainActivityTest.HostServiceWorkerController.class, MainActivityTest.RecordingPrintManager.class})
public class MainActivityTest {
  /** Host stand-in: Robolectric's WebView provides no ServiceWorkerController, which the bridge asks for. */
  @Implements(ServiceWorkerController.class)
  public static class HostServiceWorkerController {
    @Implementation
    protected static ServiceWorkerController getInstance() {
      // Returns a fresh controller on each call whose settings are null and whose client setter
      // ignores its argument, so a caller always gets a non-null object to configure.
      return new ServiceWorkerController() {
        @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
        @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
      };
    }
  }

  /** Host stand-in: Robolectric's PrintManager records nothing, so this one records the last job. */
  @Implements(PrintManager.class)
  public static class RecordingPrintManager {
    /**
     * Static so tests can read them without reaching the shadow instance; startApp clears jobName
     * but not attributes, so attributes is read only after jobName shows a job was recorded in the
     * same test.
     */
    static String jobName;
    static PrintAttributes attributes;

    @Implementation
    protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes printAttributes) {
      jobName = name;
      attributes = printAttributes;
      return null;
    }
  }

  /** Host stand-in for one test: a WebView that fails while the plugin builds it. */
  @Implements(WebView.class)
  public static class FailingWebView extends ShadowWebView {
    /**
     * Throwing here makes the failure happen while the plugin loads the document, before any
     * page-finished callback, which webViewFailureFailsTheJobOnce relies on.
     */
    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
      throw new IllegalStateException("no renderer");
    }
  }

  // Job name and orientation carry surrounding spaces and mixed case, so the tests can check that
  // "  Invoice 7 " is trimmed to "Invoice 7" and " LandScape " still selects landscape A4.
  private static final String INVOICE = "{\"html\":\"<p>Invoice</p>\",\"jobName\":\"  Invoice 7 \",\"orientation\":\" LandScape \"}";

  private ActivityController<MainActivity> controller;
  private Bridge bridge;

  @Before
  public void startApp() {
    // jobName is static and shared across tests, so it is cleared before each one; every assertion
    // that nothing was printed depends on this reset.
    RecordingPrintManager.jobName = null;
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.google.android.webview";
    webViewPackage.versionName = "120.0.0.0";
    // Set before setup so that a current WebView package with a version name is already in place
    // when the activity is created.
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    // setup runs the activity through create, start and resume, so the bridge exists when
    // getBridge is read.
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    bridge = controller.get().getBridge();
  }

  @Test
  public void startLoadsTheAppPageWithNativePrintRegistered() throws Exception {
    assertNotNull(bridge.getPlugin("NativePrint"));
    assertEquals("https://localhost", shadowOf(bridge.getWebView()).getLastLoadedUrl());
    // The page is fetched through the bridge's request interception as a main-frame GET of the
    // localhost root; its body must carry the app heading and the androidBridge name.
    WebResourceResponse page = bridge.getWebViewClient().shouldInterceptRequest(bridge.getWebView(), request("https://localhost/", true));
    String html = new String(page.getData().readAllBytes(), StandardCharsets.UTF_8);
    assertTrue(html.contains("<h1>alraZo</h1>"));
    assertTrue(html.contains("androidBridge"));
  }

  @Test
  public void printRendersOffscreenAndOpensTheDialog() throws Exception {
    // A null answer means the call is still pending: nothing is evaluated back to the page until
    // the print WebView finishes loading.
    assertNull(print(INVOICE));
    WebView page = printWebView();
    WebSettings settings = page.getSettings();
    // One assertFalse covers all three settings, failing if any of JavaScript, file access or
    // content access is enabled.
    assertFalse(settings.getJavaScriptEnabled() || settings.getAllowFileAccess() || settings.getAllowContentAccess());
    assertTrue(settings.getBlockNetworkLoads());
    assertEquals("<p>Invoice</p>", shadowOf(page).getLastLoadDataWithBaseURL().data);

    finishLoading(page);
    JSONObject answer = answer();
    assertEquals("Invoice 7", RecordingPrintManager.jobName);
    PrintAttributes attributes = RecordingPrintManager.attributes;
    assertEquals(PrintAttributes.MediaSize.ISO_A4.asLandscape(), attributes.getMediaSize());
    // Print margins are in thousandths of an inch, so 500 is half an inch on each side.
    assertEquals(new PrintAttributes.Margins(500, 500, 500, 500), attributes.getMinMargins());
    assertEquals(PrintAttributes.COLOR_MODE_COLOR, attributes.getColorMode());
    JSONObject data = answer.getJSONObject("data");
    assertEquals("dialog_opened", data.getString("status"));
    assertTrue(data.getBoolean("dialogOpened"));
    assertFalse(data.getBoolean("printed"));
    assertTrue(data.has("message"));

    // Running the clock past the timeout after the answer must not send a second one: the last
    // evaluated script must stay the same string.
    advanceTime();
    assertEquals(answer.toString(), answer().toString());
  }

  @Test
  public void blankJobNameAndUnknownOrientationFallBack() throws Exception {
    // A whitespace-only jobName falls back to "alraZo document", and "sideways" is not recognised,
    // so the media size falls back to portrait A4.
    print("{\"html\":\"<p>x</p>\",\"jobName\":\"   \",\"orientation\":\"sideways\"}");
    finishLoading(printWebView());
    assertEquals("alraZo document", RecordingPrintManager.jobName);
    assertEquals(PrintAttributes.MediaSize.ISO_A4.asPortrait(), RecordingPrintManager.attributes.getMediaSize());
  }

  @Test
  public void emptyDocumentIsRefused() throws Exception {
    // Whitespace-only html counts as empty, and the rejection is the immediate answer to print,
    // without any page being finished.
    assertRejected(print("{\"html\":\"  \"}"), "The document is empty.");
  }

  @Test
  public void mainFrameLoadErrorFailsTheJobOnce() throws Exception {
    print(INVOICE);
    WebView page = printWebView();
    WebViewClient client = shadowOf(page).getWebViewClient();
    // An error for a request that is not the main frame is ignored: the call stays pending, so
    // answer() is still null.
    client.onReceivedError(page, request("https://invoices.example/logo.png", false), error());
    idle();
    assertNull(answer());
    client.onReceivedError(page, request("https://invoices.example/", true), error());
    idle();
    assertRejected(answer(), "Could not prepare the document for printing.");
    // After the failure, neither finishing the page nor letting the timeout pass may print or
    // replace the rejection.
    finishLoading(page);
    advanceTime();
    assertNull(RecordingPrintManager.jobName);
    assertRejected(answer(), "Could not prepare the document for printing.");
  }

  @Test
  public void slowDocumentTimesOut() throws Exception {
    print(INVOICE);
    // Ten seconds of main-looper time is enough to reach the plugin's timeout, so the call is
    // rejected before any page finishes and the late finish prints nothing.
    advanceTime();
    assertRejected(answer(), "The document took too long to prepare for printing.");
    finishLoading(printWebView());
    assertNull(RecordingPrintManager.jobName);
  }

  @Test
  public void missingPrintManagerFails() throws Exception {
    // Removing the print service from the activity's base context means no print manager is found
    // once the page finishes.
    ShadowContextImpl context = Shadow.extract(controller.get().getBaseContext());
    context.removeSystemService(Context.PRINT_SERVICE);
    print(INVOICE);
    finishLoading(printWebView());
    assertRejected(answer(), "Android printing is unavailable on this device.");
  }

  @Test
  @Config(shadows = FailingWebView.class)
  public void webViewFailureFailsTheJobOnce() throws Exception {
    // The rejection is the immediate answer to print; advancing time afterwards must not answer
    // the call again with a different message.
    assertRejected(print(INVOICE), "Could not open Android's print dialog.");
    advanceTime();
    assertRejected(answer(), "Could not open Android's print dialog.");
  }

  @Test
  public void newJobSupersedesTheUnfinishedOne() throws Exception {
    print(INVOICE);
    WebView first = printWebView();
    // Both calls use callback id 7, and the immediate answer to the second print is the rejection
    // of the first, still-loading job; its WebView is destroyed and its late finish prints
    // nothing.
    assertRejected(print("{\"html\":\"<p>Second</p>\",\"jobName\":\"Second\"}"), "A newer print job replaced this one.");
    assertTrue(shadowOf(first).wasDestroyCalled());
    finishLoading(first);
    assertNull(RecordingPrintManager.jobName);
    // printWebView now returns the second job's WebView, because the plugin's field was replaced
    // by the newer job.
    finishLoading(printWebView());
    JSONObject answer = answer();
    assertEquals("Second", RecordingPrintManager.jobName);
    advanceTime();
    assertEquals(answer.toString(), answer().toString());
  }

  @Test
  public void destroyReleasesThePlugin() throws Exception {
    print(INVOICE);
    WebView page = printWebView();
    NativePrintPlugin plugin = (NativePrintPlugin) bridge.getPlugin("NativePrint").getInstance();
    // Tearing the activity down must destroy the pending print WebView and keep it from printing
    // when it later finishes.
    controller.pause().stop().destroy();
    assertTrue(shadowOf(page).wasDestroyCalled());
    finishLoading(page);
    assertNull(RecordingPrintManager.jobName);

    // The bridge has stopped with the activity, so the later call reaches the plugin directly.
    String[] rejection = new String[1];
    // The call is built with a null message handler, so reject is overridden to capture the
    // message locally instead of sending it through a bridge.
    plugin.print(new PluginCall(null, "NativePrint", "8", "print", new JSObject(INVOICE)) {
      @Override
      public void reject(String message) {
        rejection[0] = message;
      }
    });
    // Drains the loopers in case the rejection is posted rather than made synchronously.
    idle();
    assertEquals("The print service is no longer available. Reopen the app and try again.", rejection[0]);
  }

  private JSONObject print(String options) throws Exception {
    MessageHandler handler = (MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge");
    // Builds the envelope the page script would post, with callback id 7 and the raw options
    // spliced in, so options must be valid JSON text.
    handler.postMessage("{\"callbackId\":\"7\",\"pluginId\":\"NativePrint\",\"methodName\":\"print\",\"options\":" + options + "}");
    idle();
    return answer();
  }

  /** Robolectric's WebView has no renderer: the test finishes the page as the renderer would. */
  private void finishLoading(WebView page) {
    shadowOf(page).getWebViewClient().onPageFinished(page, "https://invoices.example/");
    idle();
  }

  private void idle() {
    // Drains every known looper first, then the main looper again, so work that another looper
    // posts to the main thread also runs.
    for (Looper looper : ShadowLooper.getAllLoopers()) {
      shadowOf(looper).idle();
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void advanceTime() {
    // idleFor runs the main-looper tasks due within the next 10 seconds, which in these tests
    // fires the plugin's timeout.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
  }

  private JSONObject answer() throws Exception {
    String js = shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
    // The bridge answers by evaluating a script that wraps the result JSON in one call, so the
    // object is cut from after the first '(' to the last ')'; null means no script has been
    // evaluated yet.
    return js == null ? null : new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
  }

  private static void assertRejected(JSONObject answer, String message) throws Exception {
    assertFalse(answer.getBoolean("success"));
    assertEquals(message, answer.getJSONObject("error").getString("message"));
  }

  private WebView printWebView() throws Exception {
    // Reflection reads the plugin's private printWebView field, which holds the WebView of the
    // current job.
    Field field = NativePrintPlugin.class.getDeclaredField("printWebView");
    field.setAccessible(true);
    return (WebView) field.get(bridge.getPlugin("NativePrint").getInstance());
  }

  private static WebResourceRequest request(String url, boolean mainFrame) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      // The main-frame flag is what separates a sub-resource error, which the tests expect to be
      // ignored, from a main-frame error, which fails the job.
      @Override public boolean isForMainFrame() { return mainFrame; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
    };
  }

  private static WebResourceError error() {
    return new WebResourceError() {
      // The same host-lookup error is passed for both requests in
      // mainFrameLoadErrorFailsTheJobOnce, so any difference in outcome comes from the request.
      @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
      @Override public CharSequence getDescription() { return "unreachable"; }
    };
  }
}
