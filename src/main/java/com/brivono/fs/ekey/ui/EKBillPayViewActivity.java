/*
 * Shows the bill-pay web page in a WebView. The page HTML is fetched through EKFramework, a
 * session cookie carrying the current JWT is set for the bill-pay host, and the HTML is loaded
 * with that host as its base URL. Page script reaches the activity through a JavaScript object
 * named eKey, which can flag a full sync or invalidate the JWT and fetch again. A flagged full
 * sync is broadcast locally only when the user leaves by the back key or the header's back button.
 * The WebView is torn down in onDestroy.
 */
package com.brivono.fs.ekey.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.EKStrings;
import com.brivono.fs.ekey.framework.EKFramework;
import com.brivono.fs.ekey.ui.core.EKBaseActivity;
import com.brivono.fs.ekey.ui.widgets.EKStatusBar;

import uu.toolbox.core.UUError;
import uu.toolbox.core.UURandom;

public class EKBillPayViewActivity extends EKBaseActivity
{
    private final String  statusId        = UURandom.randomUuidString();
    private final String  billPayHost     = EKStrings.getBillPayUrl();
    /**
     * Set only by the page through eKey.performSync; read when the user navigates back.
     */
    private       boolean fullSyncPending;
    /**
     * True while a JWT-refresh fetch is outstanding; onBillPayPageLoaded then refreshes the cookie
     * without loading the HTML again.
     */
    boolean reloadPending;
    
    private ProgressBar progressBar;
    private WebView              webView;
    
    /**
     * broadcasts to app-level listeners that full sync is requested, if the page asked for one.
     */
    private void sendFullSyncBroadcast()
    {
        // Without a pending request nothing is sent. With one, listeners receive an Intent whose
        // action is "EKBroadcastSetFullSyncOnResume".
        if(fullSyncPending)
        {
            Intent broadcastIntent = new Intent("EKBroadcastSetFullSyncOnResume");
            LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(broadcastIntent);
        }
    }
    
    private void releaseWebView()
    {
        if(webView != null)
        {
            // Removes the same "eKey" name registered in onCreate before the view is destroyed.
            // Nulling the field makes a second call do nothing.
            webView.removeJavascriptInterface("eKey");
            webView.clearHistory();
            webView.clearCache(true);
            webView.removeAllViews();
            webView.destroyDrawingCache();
            webView.destroy();
            webView = null;
        }
    }
    
    @Override
    public void onBackPressed()
    {
        sendFullSyncBroadcast();
        super.onBackPressed();
    }
    
    /**
     * Invoked on nav back button on the app header; Does the following.
     *
     * - Sends the full sync intent if needed.
     */
    @Override
    public void onNavBack()
    {
        sendFullSyncBroadcast();
        super.onNavBack();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bill_pay_view);
        
        // set header and set home visible
        TextView navTitle = findViewById(R.id.navTitle);
        navTitle.setText(R.string.payment_management);
        navHeader.toggleHomeVisibility(true);
        
        // make sure we show progress bar last
        progressBar = findViewById(R.id.progress_bar);
        // Raised above the WebView so it stays visible over the page while loading.
        progressBar.bringToFront();
        progressBar.setVisibility(ProgressBar.VISIBLE);
        
        // set up webview
        webView = findViewById(R.id.webView);
        webView.clearCache(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.setWebViewClient(new BillPayWebViewClient());
        // The name "eKey" is the global object page script calls, such as eKey.performSync().
        webView.addJavascriptInterface(new WebAppInterface(this), "eKey");
        loadBillPayPage();
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The WebView is released after the base class finishes its own teardown.
        releaseWebView();
    }
    
    public class WebAppInterface
    {
	    WebAppInterface(Context context)
	    {
		    // do nothing
	    }
		
	    @JavascriptInterface
	    public void performSync()
	    {
		    // JavascriptInterface methods are called on a WebView background thread, so the work
		    // is posted to the UI thread.
		    EKBillPayViewActivity.this.runOnUiThread(() -> requestFullSync());
	    }
		
	    @JavascriptInterface
	    public void reloadJwt()
	    {
		    EKBillPayViewActivity.this.runOnUiThread(() -> reloadWithNewJwt());
	    }
		
	    private void requestFullSync()
	    {
		    EKBillPayViewActivity.this.fullSyncPending = true;
	    }
		
	    private void reloadWithNewJwt()
	    {
		    // do the following two things: 1) Invalidate our current JWT so a new one can be generated 2) reload the page
		    EKFramework.sharedInstance().invalidateJwt();
		    // With reloadPending set, the next fetched page only refreshes the session cookie with
		    // the new JWT.
		    reloadPending = true;
		    loadBillPayPage();
	    }
    }
    
    class BillPayWebViewClient extends WebViewClient
    {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Defers to WebViewClient's default, so links keep loading inside this WebView.
            return super.shouldOverrideUrlLoading(view, request);
        }
        
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            progressBar.setVisibility(ProgressBar.VISIBLE);
        }
    
    
        @Override
        public void onPageFinished(WebView view, String url)
        {
            progressBar.setVisibility(ProgressBar.GONE);
        }
    }
    
    private void onBillPayPageLoaded(Object response)
    {
        // Three cases: a String is the page HTML, any other non-null value is handled as a
        // UUError, and null shows a generic retry message.
        if(response instanceof String)
        {
            setSessionCookie();
    
            if(!reloadPending)
            {
                // load the page html
                webView.loadDataWithBaseURL("https://" + billPayHost, (String)response, "text/html", "UTF-8", null);
            }
        }
        else if(response != null)
        {
            progressBar.setVisibility(ProgressBar.GONE);
            updateStatusMessage(statusId, EKStrings.formatAuthorizationError((UUError) response), EKStatusBar.StatusMessageType.Error);
        }
        else
        {
            progressBar.setVisibility(ProgressBar.GONE);
            updateStatusMessage(statusId, R.string.error_message_try_again, EKStatusBar.StatusMessageType.Error);
        }
    
        // set this to false because what we requested has been fulfilled.
        reloadPending = false;
    }
    
    private void setSessionCookie()
    {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // removeAllCookies with a null callback returns before removal finishes, which is why the
        // one-second pause follows.
        cookieManager.removeAllCookies(null);
    
        // give the cookie removal time to complete before setting the new cookie
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        
        // sets the session cookie with the url and JW token.
        String cookieUrl = "https://" + billPayHost;
        // Produces "SupraWEBToken=<jwt> ; Domain=.<host>". The leading dot sends the cookie to
        // subdomains of the bill-pay host as well.
        String cookieString = "SupraWEBToken=" + EKFramework.sharedInstance().getJwt() + " ; Domain=" + "." +billPayHost;
        cookieManager.setCookie(cookieUrl, cookieString);
    }
    
    private void loadBillPayPage()
    {
        // The result, either HTML or an error, is delivered to onBillPayPageLoaded.
        EKFramework.sharedInstance().getBillPayWebPage(billPayHost, response -> onBillPayPageLoaded(response));
    }
}
