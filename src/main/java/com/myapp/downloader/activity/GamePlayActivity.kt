/*
 * Shows a beatmap preview page in a full-screen WebView for the set id passed as the "id" extra.
 * The WebView is created lazily, added to the layout container in initView, and given JavaScript
 * and DOM storage before the preview address is loaded. Link navigation is limited to the preview
 * address. Immersive mode is reapplied each time the window regains focus, and back steps through
 * WebView history before leaving. The WebView is destroyed along with the activity.
 */
package com.myapp.downloader.activity

import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import com.actionbarsherlock.app.SherlockFragmentActivity
import com.actionbarsherlock.view.MenuItem
import com.myapp.downloader.R
import kotlinx.android.synthetic.main.activity_gameplay.*

class GamePlayActivity : SherlockFragmentActivity() {

    // Set in onCreate and compared in shouldOverrideUrlLoading, so only this exact address is ever
    // reloaded.
    lateinit var previewUrl: String
    // Built in code rather than inflated, so initView must add it to webview_container before
    // anything is shown.
    val webView: WebView by lazy { WebView(this@GamePlayActivity) }
    val decorView: View by lazy { window.decorView }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_gameplay)

        initView()
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // 0 is the default when the extra is missing, and it leads to finish.
        val sid = intent.getIntExtra("id", 0)
        if (sid == 0) {
            finish()
        }

        previewUrl = "http://bloodcat.com/osu/preview.html#$sid"
        webView.loadUrl(previewUrl)
    }

    fun initView() {
        webview_container.addView(webView)

        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }

        with (webView.settings) {
            javaScriptEnabled = true
            javaScriptCanOpenWindowsAutomatically = true
            domStorageEnabled = true
        }

        with (webView) {
            webChromeClient = WebChromeClient()
            webViewClient = WebViewClient()
            // Replaces the plain client set on the line above. Returning true for every URL blocks
            // all other navigations, and only an exact match with previewUrl is reloaded in the
            // same view.
            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                    if (url.equals(previewUrl) && view != null) {
                        view.loadUrl(url!!)
                    }
                    return true
                }
            }
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        if (hasFocus) {
            // The 500 ms delay defers the flags until after the focus change is handled. With
            // IMMERSIVE_STICKY, bars revealed by a swipe hide again on their own.
            decorView.postDelayed({
                decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
            }, 500L)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item!!.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Child views are removed before destroy releases the WebView.
        webView.removeAllViews()
        webView.destroy()
    }
}
