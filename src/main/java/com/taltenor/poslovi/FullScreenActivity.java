/*
 * Reads the "URL" and "type" extras and finishes at once when there is no URL. A PDF goes to an
 * outside viewer and the activity closes after the hand-off or after the error dialog. Any type
 * other than PDF or IMAGE, including the REGULAR default, loads the URL straight into the WebView.
 * The WebView's client answers HTTP auth challenges and hides the progress view when a page
 * finishes.
 */
package com.taltenor.poslovi;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.Toolbar;

import com.taltenor.poslovi.domain.JobOffer;
import com.taltenor.poslovi.services.authentication.HttpBasicAuthentication;
import com.taltenor.poslovi.services.retrofit.ServiceGenerator;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;

/**
 * Shows the designed version of a job offer (extra "URL") by its "type": an image or a page over the
 * whole screen, a PDF in an app that can show it.
 */
public class FullScreenActivity extends RxAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_screen);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Not null here because the toolbar was installed as the action bar just above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.designed_offer);

        String url = getIntent().getStringExtra("URL");
        // Without a "type" extra the value is REGULAR, so the URL is loaded as a page.
        int type = getIntent().getIntExtra("type", JobOffer.JobOfferType.REGULAR);
        if (url == null) {
            // finish() does not end onCreate, so the return is what stops the WebView setup.
            finish();
            return;
        }

        View progress = findViewById(R.id.progress);
        WebView webView = findViewById(R.id.web_view);
        // Zoom controls together with the wide viewport and overview mode let a page wider than
        // the screen open zoomed out, so the user can pinch in.
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                // Only the app's own API host gets the shared basic-auth credentials.
                if (ServiceGenerator.getInstance().isOwnHost(host, view.getContext())) {
                    handler.proceed(HttpBasicAuthentication.username, HttpBasicAuthentication.password);
                } else {
                    // Every other host gets no credentials; cancelling refuses the challenge
                    // instead of leaving the request waiting.
                    handler.cancel();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The progress view is captured from onCreate and hidden after any page finishes;
                // in the PDF branch nothing loads, so it is never hidden there.
                progress.setVisibility(View.GONE);
            }
        });

        if (type == JobOffer.JobOfferType.PDF) {
            // a WebView has no PDF viewer: the document goes to an app that can show it
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Data and type are set in one call because setType alone clears the data and setData
            // alone clears the type.
            intent.setDataAndType(Uri.parse(url), "application/pdf");
            try {
                startActivity(intent);
                // The activity finishes only after the viewer started, so on failure it stays open
                // to host the error dialog.
                finish();
            } catch (ActivityNotFoundException e) {
                // The dismiss listener finishes the activity whether the dialog is closed by OK or
                // by back.
                new AlertDialog.Builder(this)
                        .setMessage(R.string.my_application_cannot_open_file_error)
                        .setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss())
                        .setOnDismissListener(dialog -> finish())
                        .show();
            }
        } else if (type == JobOffer.JobOfferType.IMAGE) {
            // the image scaled to the screen's width
            webView.loadDataWithBaseURL(null, "<html><body style=\"margin:0\"><img src=\"" + url
                    + "\" style=\"width:100%\"/></body></html>", "text/html", "utf-8", null);
        } else {
            // Regular pages load directly; HTTP auth is then answered by the client above.
            webView.loadUrl(url);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow just finishes, returning to whichever screen opened this one.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
