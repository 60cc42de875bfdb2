/*
 * Prints caller-supplied HTML through Android's print framework. print() validates its input, then
 * on the UI thread rejects any unfinished earlier job, takes a token from the ledger and loads the
 * HTML into a fresh, locked-down WebView. Page-finished, a main-frame load error and a ten-second
 * timeout then race to settle the call, and each one first checks that the ledger still reports
 * its token as active. finishJob ends the token and cancels the timeout, and handleOnDestroy marks
 * the plugin released and closes the ledger so that later calls are rejected.
 */
package com.alrazo.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Bridges an HTML document to Android's print framework, rendering it in an
 * offscreen WebView with scripts, file access and network loads disabled.
 */
@CapacitorPlugin(name = "NativePrint")
public class NativePrintPlugin extends Plugin {
  /**
   * Counted from the moment the load starts, and cancelled once the job finishes.
   */
  private static final long PRINT_ADAPTER_TIMEOUT_MS = 10_000L;
  private static final String UNAVAILABLE_MESSAGE =
    "The print service is no longer available. Reopen the app and try again.";

  private final PrintJobLedger ledger = new PrintJobLedger();
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * Kept so that a superseded or destroyed plugin can destroy its WebView.
   */
  private WebView printWebView;
  private Runnable adapterTimeout;
  /**
   * The in-flight job's call and token, so a newer print can reject it before replacing it.
   */
  private PluginCall activeCall;
  private int activeToken;
  /**
   * Checked both before and inside the UI-thread hop, because destroy may run in between.
   */
  private boolean released = false;

  @PluginMethod
  public void print(final PluginCall call) {
    final String html = call.getString("html");
    final String requestedName = call.getString("jobName", "alraZo document");
    final PrintLayoutPolicy layoutPolicy = PrintLayoutPolicy.from(call.getString("orientation", "portrait"));

    // Whitespace-only HTML such as "  \n" counts as empty.
    if (html == null || html.trim().isEmpty()) {
      call.reject("The document is empty.");
      return;
    }
    if (released || ledger.isClosed()) {
      call.reject(UNAVAILABLE_MESSAGE);
      return;
    }

    // For example, "  Invoice 7 " becomes "Invoice 7", and "   " falls back to the default name.
    final String jobName = (requestedName == null || requestedName.trim().isEmpty())
      ? "alraZo document"
      : requestedName.trim();

    getActivity().runOnUiThread(() -> {
      if (released) {
        call.reject(UNAVAILABLE_MESSAGE);
        return;
      }

      // An unfinished job is rejected before the new one replaces it, so its call still settles.
      failJob(activeCall, activeToken, "A newer print job replaced this one.");
      final int token = ledger.begin();
      // NO_JOB means the ledger refuses new jobs, so no WebView is built.
      if (token == PrintJobLedger.NO_JOB) {
        call.reject(UNAVAILABLE_MESSAGE);
        return;
      }
      activeCall = call;
      activeToken = token;

      // Callbacks of the old WebView still hold the old token, so they are ignored once it is no
      // longer active.
      destroySupersededPrintWebView();
      try {
        printWebView = new WebView(getContext());
        printWebView.getSettings().setJavaScriptEnabled(false);
        printWebView.getSettings().setAllowFileAccess(false);
        printWebView.getSettings().setAllowContentAccess(false);
        printWebView.getSettings().setBlockNetworkLoads(true);
        printWebView.setWebViewClient(new WebViewClient() {
          @Override
          public void onPageFinished(WebView view, String url) {
            if (!ledger.isActive(token)) {
              return;
            }
            openPrintDialog(call, view, jobName, layoutPolicy, token);
          }

          @Override
          public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Failed subresources such as blocked images do not fail the job; only a main-frame
            // error does.
            if (request == null || !request.isForMainFrame()) {
              return;
            }
            if (!ledger.isActive(token)) {
              return;
            }
            failJob(call, token, "Could not prepare the document for printing.");
          }
        });

        // Relative URLs in the HTML resolve against this base.
        printWebView.loadDataWithBaseURL(
          "https://invoices.example/",
          html,
          "text/html",
          "UTF-8",
          null
        );
        // Scheduled after loading starts; if anything above throws, the catch block ends the token
        // instead.
        scheduleAdapterTimeout(call, token);
      } catch (Exception error) {
        finishJob(token);
        call.reject("Could not open Android's print dialog.", error);
      }
    });
  }

  private void openPrintDialog(
    final PluginCall call,
    final WebView view,
    final String jobName,
    final PrintLayoutPolicy layoutPolicy,
    final int token
  ) {
    PrintManager printManager = (PrintManager) getContext().getSystemService(Context.PRINT_SERVICE);
    if (printManager == null) {
      finishJob(token);
      call.reject("Android printing is unavailable on this device.");
      return;
    }

    // The adapter renders the already-loaded page, which is why this runs only from
    // onPageFinished.
    PrintDocumentAdapter adapter = view.createPrintDocumentAdapter(jobName);
    PrintAttributes.MediaSize mediaSize = layoutPolicy.orientation() == PrintLayoutPolicy.Orientation.LANDSCAPE
      ? PrintAttributes.MediaSize.ISO_A4.asLandscape()
      : PrintAttributes.MediaSize.ISO_A4.asPortrait();
    // The same margin is applied to all four sides.
    int marginMils = layoutPolicy.marginMils();
    PrintAttributes attributes = new PrintAttributes.Builder()
      .setMediaSize(mediaSize)
      .setMinMargins(new PrintAttributes.Margins(marginMils, marginMils, marginMils, marginMils))
      .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
      .build();
    printManager.print(jobName, adapter, attributes);
    // Finishing here cancels the timeout, so it cannot later reject a call that has already
    // resolved.
    finishJob(token);

    // Resolution means only that the dialog opened; printed stays false because the job's outcome
    // is not tracked.
    JSObject result = new JSObject();
    result.put("status", "dialog_opened");
    result.put("dialogOpened", true);
    result.put("printed", false);
    result.put("message", "Print dialog opened. Printing is not complete until Android confirms the job.");
    call.resolve(result);
  }

  private void scheduleAdapterTimeout(final PluginCall call, final int token) {
    // Only one timeout may be pending at a time; a newer job's timeout replaces the older one.
    cancelAdapterTimeout();
    adapterTimeout = () -> {
      if (!ledger.isActive(token)) {
        return;
      }
      failJob(call, token, "The document took too long to prepare for printing.");
    };
    // Runs on the main looper, the same thread as the WebView callbacks and the UI-thread work.
    mainHandler.postDelayed(adapterTimeout, PRINT_ADAPTER_TIMEOUT_MS);
  }

  private void cancelAdapterTimeout() {
    if (adapterTimeout == null) {
      return;
    }
    mainHandler.removeCallbacks(adapterTimeout);
    adapterTimeout = null;
  }

  private void finishJob(int token) {
    // The timeout is cancelled only when the ledger accepts the finish for this token.
    if (ledger.finish(token)) {
      cancelAdapterTimeout();
    }
  }

  private void failJob(PluginCall call, int token, String message) {
    // An inactive token means the job has already settled, so its call is not rejected a second
    // time.
    if (!ledger.isActive(token)) {
      return;
    }
    finishJob(token);
    call.reject(message);
  }

  private void destroySupersededPrintWebView() {
    if (printWebView == null) {
      return;
    }

    printWebView.destroy();
    printWebView = null;
  }

  @Override
  protected void handleOnDestroy() {
    // Set first so that a pending UI-thread runnable from print() rejects instead of building a
    // WebView.
    released = true;
    cancelAdapterTimeout();
    ledger.close();
    destroySupersededPrintWebView();
    super.handleOnDestroy();
  }
}
