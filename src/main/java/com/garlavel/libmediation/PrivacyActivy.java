/*
 * Shows a web page given by URL in the launching Intent, such as a privacy policy, with JavaScript
 * and DOM storage on. onCreate binds the layout's WebView, a loading overlay and its text, then
 * starts the load. The Chrome client writes the load percentage into the text, and the view client
 * hides the overlay once a page finishes. onDestroy takes the WebView down.
 */
package com.garlavel.libmediation;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

/**
 * 网页展示页（隐私政策、用户协议等）
 * Shows the page in the "url" extra. The loading view covers the WebView until the page has
 * finished loading.
 */
public class PrivacyActivy extends Activity {

    private WebView mWebView;
    private View mLoadView;
    private TextView mLoadText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy_website);

        mWebView = findViewById(R.id.id_webview);
        mLoadView = findViewById(R.id.load);
        mLoadText = findViewById(R.id.load_text);

        String url = getIntent().getStringExtra("url");
        // Null and empty both end the Activity before any WebView setup; the views are already
        // bound, so onDestroy still tears the WebView down.
        if (TextUtils.isEmpty(url)) {
            finish();
            return;
        }

        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        // Links open inside this page instead of an outside browser.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The overlay is made visible only in onCreate, so after the first page any later
                // navigation loads without it.
                mLoadView.setVisibility(View.GONE);
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // newProgress runs from 0 to 100; at 45 the text reads 加载中… 45%.
                mLoadText.setText("加载中… " + newProgress + "%");
            }
        });

        mLoadView.setVisibility(View.VISIBLE);
        mWebView.loadUrl(url);
    }

    @Override
    protected void onDestroy() {
        if (mWebView != null) {
            ((ViewGroup) mWebView.getParent()).removeView(mWebView);
            mWebView.destroy();
            mWebView = null;
        }
        super.onDestroy();
    }
}
