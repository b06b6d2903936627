package com.t4f.aics.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.t4f.aics.utils.ConstantUtil;

/** Shows the server's page for an aics:// link: aics://detail?id=3 -> serverUrl/faq/detail?id=3 (FAQListActivity: aics://list?... -> /faq/list?...). */
public class FAQDetailActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        // A plain WebViewClient keeps link navigation inside this WebView.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(ConstantUtil.serverUrl + "/faq/" + getIntent().getStringExtra("url").substring("aics://".length()));
    }
}
