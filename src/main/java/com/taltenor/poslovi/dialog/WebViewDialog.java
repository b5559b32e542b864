/*
 * A title-less dialog loading the given URL into its WebView, with a close button.
 */
package com.taltenor.poslovi.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.taltenor.poslovi.R;

/**
 * Shows a web page, such as the terms of use, inside the app.
 */
public class WebViewDialog extends Dialog {

    /**
     * Loaded once, when the dialog is first created.
     */
    private final String url;

    public WebViewDialog(Context context, String url) {
        super(context);
        this.url = url;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The feature request must come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_web_view);

        WebView webView = findViewById(R.id.web_view);
        // links open inside the dialog
        webView.setWebViewClient(new WebViewClient());
        // Loads whatever URL the caller passed; nothing here checks it.
        webView.loadUrl(url);

        findViewById(R.id.dialog_close_button).setOnClickListener(v -> dismiss());
    }
}
