package uk.co.norsanor.alihsanmarriage;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import googlepay.GooglePaySheet;

/**
 * Asks Google Pay for the payment behind the "clientSecret" extra, leaves the answer as
 * "gpay_status" in "options" for WebViewActivity.onResume, and closes.
 */
public class GooglePayActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String status = GooglePaySheet.requestPayment(getIntent().getStringExtra("clientSecret"));
        getSharedPreferences("options", Context.MODE_PRIVATE).edit().putString("gpay_status", status).commit();
        finish();
    }
}
