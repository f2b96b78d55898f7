/*
 * Clears the WebView cookie store, then loads the SAML login page of the host from
 * PLUtil.getVirtualHost() in a full-screen WebView. When a page finishes loading over https from
 * that same host and its title contains "authtoken=", the text after that marker is stored as the
 * auth token and the login ID is set to "". The activity then returns RESULT_OK and finishes.
 */
package net.dorrilin.common;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class SamlAuth extends PLActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    CookieManager cookieManager = CookieManager.getInstance();
    // API 22 and later clear and flush through CookieManager directly. Older releases route the
    // removal through CookieSyncManager so it reaches storage. Either way the login page loads
    // without earlier session cookies.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
      cookieManager.removeAllCookies(null);
      cookieManager.flush();
    } else {
      CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(this);
      cookieSyncManager.startSync();
      cookieManager = CookieManager.getInstance();
      cookieManager.removeAllCookie();
      cookieManager.removeSessionCookie();
      cookieSyncManager.stopSync();
      cookieSyncManager.sync();
    }

    WebView webView = new WebView(this);
    WebSettings webSettings = webView.getSettings();
    webSettings.setLoadWithOverviewMode(true);
    webSettings.setUseWideViewPort(true);
    webSettings.setJavaScriptEnabled( true );
    webSettings.setDomStorageEnabled(true);
    webSettings.setBuiltInZoomControls(true);
    webSettings.setDefaultTextEncodingName("utf-8");
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // On API 21 and later, http subresources inside the https login page are blocked.
      webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    }
    webView.setScrollbarFadingEnabled(true);
    webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
    webView.setWebViewClient(new SamlWebViewClient());
    webView.loadUrl("https://" + PLUtil.getVirtualHost() + "/main/login/saml?mobile=true");
    setContentView(webView);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  @Override
  protected String getAnalyticsViewTitle() {
    return "Saml Auth";
  }

  private class SamlWebViewClient extends WebViewClient {
    @Override
    public void onPageFinished(WebView view, String url) {
      super.onPageFinished(view, url);
      String title = view.getTitle();
      // The login page reports the auth token through its title
      Uri uri = url == null ? null : Uri.parse(url);
      // getAuthority() includes any port, so a URL with an explicit port only matches if the
      // virtual host string carries the same port. The comparison ignores case.
      boolean trusted = uri != null && "https".equalsIgnoreCase(uri.getScheme())
          && PLUtil.getVirtualHost() != null && PLUtil.getVirtualHost().equalsIgnoreCase(uri.getAuthority());
      if (trusted && PLUtil.validateString(title) && title.contains("authtoken=")) {
        // The 10 skipped characters are the length of "authtoken=", and everything after its first
        // occurrence is kept. For example, "Signed in authtoken=abc" yields "abc".
        String authToken = title.substring(title.indexOf("authtoken=") + 10);
        PLUtil.setAuthToken(authToken);
        PLUtil.setLoginID("");
        setResult(RESULT_OK);
        finish();
      }
    }
  }
}
