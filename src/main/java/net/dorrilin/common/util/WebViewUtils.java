/*
 * Sets up a WebView for script-driven pages: installs a default WebChromeClient, enables
 * JavaScript, DOM storage and images, then returns the settings for further changes.
 */
package net.dorrilin.common.util;

import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class WebViewUtils
{
    public static WebSettings getWebSettings(WebView v)
    {
        WebSettings ws = v.getSettings();
        v.setWebChromeClient(new WebChromeClient());
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setLoadsImagesAutomatically(true);
        ws.setDefaultTextEncodingName("UTF-8");
        ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        ws.setUseWideViewPort(false);
        return ws;
    }
}
