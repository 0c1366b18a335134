package com.myapp.downloader.activity;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the download page the server refused (extra "url") so the user can pass the site's human
 * check. When a page has finished loading and the site has set its obm_human cookie for that
 * URL, the cookie's value is kept as "sess" and the WebView's user agent as "user_agent" (what
 * DownloadService sends with later downloads), and the screen closes.
 */
public class WebViewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String url = getIntent().getStringExtra("url");
        final WebView webView = new WebView(this);
        setContentView(webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String pageUrl) {
                String sess = humanCookie(CookieManager.getInstance().getCookie(url));
                if (sess != null) {
                    PreferenceManager.getDefaultSharedPreferences(WebViewActivity.this).edit()
                            .putString("sess", sess)
                            .putString("user_agent", webView.getSettings().getUserAgentString())
                            .commit();
                    finish();
                }
            }
        });
        webView.loadUrl(url);
    }

    /**
     * The non-empty value of obm_human in a Cookie header ("a=1; obm_human=v"), else null.
     */
    private static String humanCookie(String cookies) {
        if (cookies != null) {
            for (String cookie : cookies.split(";")) {
                cookie = cookie.trim();
                if (cookie.startsWith("obm_human=") && cookie.length() > "obm_human=".length()) {
                    return cookie.substring("obm_human=".length());
                }
            }
        }
        return null;
    }
}
