/*
 * Shows a web page inside the app and watches it for payment outcomes. The URL, title and link
 * behaviour come from the intent extras that Utils.openWebView sets, with defaults when they are
 * missing. Navigations containing payment markers show a toast and close the screen, while other
 * links either stay in the web view or go to an external app. The page can start a Google Pay flow
 * through the "Android" JavaScript object, and onResume later reads the status that flow leaves in
 * the shared "options" preferences.
 */
package uk.co.norsanor.alihsanmarriage;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class WebViewActivity extends AppCompatActivity {

    ProgressDialog progress;
    WebView mywebview ;
    /**
     * These defaults apply when the activity is started without extras, or when an extra is
     * missing.
     */
    String url = "https://marriage-app.example";
    String title = "Information";
    Boolean openExternalLinks = false;
    SharedPreferences.Editor editor;
    SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        sharedPreferences = getSharedPreferences ("options",Context.MODE_PRIVATE);

        if (getIntent().getExtras() != null) {
            if(getIntent().getStringExtra("url") != null) this.url = getIntent().getStringExtra("url");
            if(getIntent().getStringExtra("title") != null) this.title = getIntent().getStringExtra("title");
            // When the extra is absent the value falls back to false, which sends followed links
            // to external apps.
            this.openExternalLinks = getIntent().getBooleanExtra("openExternalLinks", false);
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.baseline_arrow_back_white_24);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(title);





        // A blocking progress dialog is shown before the first load and is cancelled in
        // onPageFinished.
        progress = new ProgressDialog(this, R.style.DialogTheme);
        progress.setMessage("Please wait...");
        progress.setCancelable(false);
        progress.show();

        mywebview = findViewById(R.id.webView);
        mywebview.getSettings().setJavaScriptEnabled(true);
        mywebview.getSettings().setBuiltInZoomControls(false);
        mywebview.getSettings().setDisplayZoomControls(false);
        // Page JavaScript reaches WebAppInterface as Android, for example
        // Android.GooglePay(secret).
        mywebview.addJavascriptInterface(new WebAppInterface(this), "Android");
        mywebview.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {

            }

            // Returning true on every path means the WebView never loads a followed link by
            // itself; each URL is either handled here, reloaded explicitly or handed off.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Markers are matched anywhere in the URL text, and the cancelled check is tested
                // before the complete one.
                if(url.contains("payment-cancelled")) {
                    Toast.makeText(WebViewActivity.this, "Payment Cancelled!", Toast.LENGTH_LONG).show();
                    WebViewActivity.this.finish();
                }
                else if(url.contains("payment-complete")) {
                    Toast.makeText(WebViewActivity.this, "Payment Complete!", Toast.LENGTH_LONG).show();
                    editor = sharedPreferences.edit();
                    editor.putBoolean("payment_complete", true);
                    // The screen closes only if the payment_complete flag was written
                    // successfully; otherwise the user stays on the page.
                    if(editor.commit()) WebViewActivity.this.finish();
                }
                else if (openExternalLinks) view.loadUrl(url); else {
                    // open the link in an external app
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(i);
                }
                return true;
            }


            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // This only changes the dialog text; a dialog already cancelled by an earlier page
                // finish is not shown again.
                progress.setMessage("Loading...");


            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progress.cancel();
            }

        });
        mywebview.loadUrl(this.url);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // listen event from GooglePayActivity
        String status = sharedPreferences.getString("gpay_status", "none");

        if(!status.equals("none")) {

            editor = sharedPreferences.edit();
            // The status is removed so that a later resume does not handle the same result twice.
            // The removal is saved only in the cases below, so an unrecognised status stays
            // stored.
            editor.remove("gpay_status");

            switch (status) {
                case "completed":
                    /*
                     * Payment Completed
                     */
                    Toast.makeText(this, "Payment Successful!", Toast.LENGTH_SHORT).show();
                    // Only a completed payment sets payment_complete, the same flag that the
                    // "payment-complete" URL marker sets.
                    editor.putBoolean("payment_complete", true);
                    if (editor.commit()) finish();
                    break;
                case "failed":
                    /*
                     * Payment Failed
                     */
                    Toast.makeText(this, "Payment Failed", Toast.LENGTH_SHORT).show();
                    // Failed, cancelled and unavailable results all clear the status and close the
                    // screen, differing only in the toast shown.
                    if (editor.commit()) finish();

                    break;
                case "cancelled":
                    /*
                     * Payment Canceled by User
                     */
                    Toast.makeText(this, "Payment Canceled", Toast.LENGTH_SHORT).show();
                    if (editor.commit()) finish();

                    break;
                case "unavailable":
                    /*
                     * Payment unavailable, close without a message
                     */
                    if (editor.commit()) finish();

                    break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if(id==android.R.id.home){
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    class WebAppInterface {
        Context mContext;

        /** Instantiate the interface and set the context */
        public WebAppInterface(Context c) {
            mContext = c;
        }

        /** Start Google Pay from the web page */
        @JavascriptInterface
        public void GooglePay(String clientSecret) {
            // The client secret from the page is passed on as the "clientSecret" extra to start
            // the payment screen.
            Intent intent = new Intent(WebViewActivity.this, GooglePayActivity.class);
            intent.putExtra("clientSecret", clientSecret);
            startActivity(intent);
        }

    }


}
