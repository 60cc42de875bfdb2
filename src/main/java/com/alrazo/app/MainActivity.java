/*
 * Hosts the Capacitor bridge with the native print plugin registered, and on the play distribution
 * channel adds a version marker to the WebView user agent.
 */
package com.alrazo.app;

import android.os.Bundle;
import android.webkit.WebSettings;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Registration comes before super.onCreate, which builds the bridge from the plugins
    // registered so far.
    registerPlugin(NativePrintPlugin.class);
    super.onCreate(savedInstanceState);
    // Tags the WebView user agent with a build marker when the flavor matches.
    if ("play".equals(BuildConfig.DISTRIBUTION_CHANNEL)) {
      final WebSettings webSettings = getBridge().getWebView().getSettings();
      final String marker = " alraZo-Play/" + BuildConfig.VERSION_NAME;
      // The contains check keeps the marker from being appended twice.
      if (!webSettings.getUserAgentString().contains(marker)) {
        webSettings.setUserAgentString(webSettings.getUserAgentString() + marker);
      }
    }
  }
}
