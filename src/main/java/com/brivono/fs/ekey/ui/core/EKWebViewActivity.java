/*
 * Base activity that shows a title bar and a WebView with JavaScript and wide viewport enabled.
 * The page is a bundled asset when the subclass names a content file, and otherwise the URL from
 * getRemoteUrl. If neither gives a non-empty value, nothing is loaded. Links starting with mailto:
 * are not loaded: they are parsed into an ACTION_SEND intent that is offered through a chooser.
 * Subclasses supply the title resource id (-1 for a blank title) and the content file name.
 */
package com.brivono.fs.ekey.ui.core;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.brivono.fs.ekey.R;

import uu.toolbox.core.UUAssets;
import uu.toolbox.core.UUString;

public abstract class EKWebViewActivity extends EKBaseActivity {

    protected WebView webView;

    class MailToWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true stops the WebView from loading the mailto link; returning false lets
            // any other URL load normally.
            if (url.startsWith("mailto:")) {
                MailTo mailTo = MailTo.parse(url);

                String to = mailTo.getTo();
                String subject = mailTo.getSubject();
                String body = mailTo.getBody();

                // Build email intent and route result to an app chooser dialog.
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("text/html");
                // The recipient is added only when non-empty; EXTRA_EMAIL takes an array of
                // addresses.
                if (UUString.isNotEmpty(to)) {
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
                }
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                emailIntent.putExtra(Intent.EXTRA_TEXT, body);

                startActivity(Intent.createChooser(emailIntent, getString(R.string.email_proper_case)));
                view.reload();
                return true;
            }

            return false;
        }
    }

    /**
     * The default of null means a subclass with no content file shows an empty page unless it
     * overrides this method.
     */
    protected String getRemoteUrl() {
        return null;
    }

    protected abstract int getTitleResourceId();

    protected abstract String getContentFileName();

    private String resolveContentUrl() {
        String fileName = getContentFileName();
        // A non-empty asset file name takes priority over any remote URL.
        if (UUString.isNotEmpty(fileName)) {
            return UUAssets.getAssetPath(applicationContext, fileName);
        }
        return getRemoteUrl();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        // Initialize our webView
        webView = findViewById(R.id.webView);
        TextView navTitle = findViewById(R.id.navTitle);

        int titleResId = getTitleResourceId();
        // -1 is the sentinel for no title, and the title text is cleared in that case.
        if (titleResId != -1) {
            navTitle.setText(titleResId);
        } else {
            navTitle.setText("");
        }

        this.navHeader.toggleHomeVisibility(false);

        if (this.webView != null) {
            this.webView.setWebViewClient(new WebViewClient());
            this.webView.getSettings().setJavaScriptEnabled(true);
            this.webView.getSettings().setUseWideViewPort(true);
            // This client replaces the one set just above, so mailto interception is what stays in
            // effect.
            this.webView.setWebViewClient(new MailToWebViewClient());

            String resourceUri = resolveContentUrl();
            if (UUString.isNotEmpty(resourceUri)) {
                this.webView.loadUrl(resourceUri);
            }
        }
    }

}
