/*
 * Shows one web page full-screen: a WebView built in code loads the address passed in the web_url
 * string extra.
 */
package com.dalvetra.ideliver_driver;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page at the web_url extra inside the app.
 */
public class WebviewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        // With a WebViewClient set, links the page follows load inside this WebView instead of an
        // outside browser.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("web_url"));
    }
}
