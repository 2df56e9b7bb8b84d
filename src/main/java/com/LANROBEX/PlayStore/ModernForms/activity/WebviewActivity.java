/*
 * Shows the page given by the launching intent's "url" extra in a ProgressWebView, keeping every
 * followed link inside the same view. Back walks the page history and finishes the activity once
 * there is none. On destroy the view is detached from its parent and destroyed.
 */
package com.LANROBEX.PlayStore.ModernForms.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.LANROBEX.PlayStore.ModernForms.ProgressWebView;
import com.LANROBEX.PlayStore.ModernForms.R;

public class WebviewActivity extends BaseActivity {

    private ProgressWebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        Intent intent = getIntent();
        // Read once in onCreate; the extra is not checked before it is loaded.
        String url = intent.getStringExtra("url");
        mWebView = findViewById(R.id.web_view_progress);
        WebSettings webSettings = mWebView.getSettings();

        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        // Uses cached resources whenever present, even if expired, and goes to the network only
        // for uncached ones.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        mWebView.loadUrl(url);
        // Set after the first loadUrl, so it governs navigation from the first page onward.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loads the link in this view and returns true, so no browser app is opened.
                view.loadUrl(url);
                return true;
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key is handled; other keys go straight to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
                return true;
            } else {
                // No history left: the activity finishes, and the key still goes on to the
                // superclass below.
                finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Hides any loading indicator from BaseActivity when the screen is no longer visible.
        dismissLoading();
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
        dismissLoading();
    }

    @Override
    protected void onDestroy() {
        setResult(RESULT_OK);
        super.onDestroy();
        if (mWebView != null) {
            // Detaches the view from its layout before destroy so the WebView no longer belongs to
            // the view tree.
            ViewGroup parent = (ViewGroup) mWebView.getParent();
            parent.removeView(mWebView);
            mWebView.destroy();
            mWebView = null;
        }
    }
}
