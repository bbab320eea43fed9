/*
 * Lets the user choose one of four payment methods and then opens a payment page in a web view.
 * The four method buttons act as a radio group: the chosen one reads "Selected" on gray and the
 * others read "Select" on red, while payment_method records the choice. Continue builds a payment
 * URL from the user id in the "options" preferences and the plan from the "selected_plan" intent
 * extra, then finishes. Back and the toolbar arrow both ask for confirmation instead of leaving
 * directly.
 */
package uk.co.norsanor.alihsanmarriage;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class RegPlanPaymentActivity extends AppCompatActivity implements View.OnClickListener {


    public ProgressDialog pDialog;

    private String TAG = "LoginActivity";
    Boolean isSuccess = false;
    String message = "";
    String user_id;
    /**
     * The default is replaced in onCreate by the intent extra. If that extra is absent, the value
     * becomes null and the payment URL carries the text "null" as its plan.
     */
    String selected_plan = "12";
    /**
     * Stays null until a method button is pressed; Continue refuses to proceed while it is null.
     */
    String payment_method;

    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;

    Button gpay_btn, card_btn, bank_btn, paypal_btn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reg_plan_payment);

        sharedPreferences = getSharedPreferences("options", Context.MODE_PRIVATE);
        // Null when no "user_id" is stored in "options"; it is concatenated into the URL as it
        // stands.
        user_id = sharedPreferences.getString("user_id", null);
        selected_plan = getIntent().getStringExtra("selected_plan");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.baseline_arrow_back_white_24);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        gpay_btn = (Button) findViewById(R.id.gpay_btn);
        gpay_btn.setOnClickListener(this);
        card_btn = (Button) findViewById(R.id.card_btn);
        card_btn.setOnClickListener(this);
        bank_btn = (Button) findViewById(R.id.bank_btn);
        bank_btn.setOnClickListener(this);
        paypal_btn = (Button) findViewById(R.id.paypal_btn);
        paypal_btn.setOnClickListener(this);


        Button continue_btn = (Button) findViewById(R.id.continue_btn);
        continue_btn.setOnClickListener(this);

        Button cancel_btn = (Button) findViewById(R.id.cancel_btn);
        cancel_btn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            // Every case resets all four buttons so that exactly one shows "Selected". Adding a
            // method means adding it to each case.
            case R.id.gpay_btn:
                gpay_btn.setText("Selected");
                gpay_btn.setBackground(getResources().getDrawable(R.drawable.rounded_button_gray));
                paypal_btn.setText("Select");
                paypal_btn.setBackground(getResources().getDrawable(R.drawable.rounded_button_red));
                card_btn.setText("Select");
                card_btn.setBackground(getResources().getDrawable(R.drawable.rounded_button_red));
                bank_btn.setText("Select");
                bank_btn.setBackground(getResources().getDrawable(R.drawable.rounded_button_red));
                payment_method = "gpay";
                break;
            case R.id.card_btn:
                gpay_btn.setText("Select");
                gpay_btn.setBackground(getResources().getDrawable(R.drawable.rounded_button_red));
                paypal_btn.setText("Select");
                paypal_btn.setBackground(getResources().getDrawable(R.drawable.rounded_button_red));
                card_btn.setText("Selected");
                card_btn.setBackground(getResources().getDrawable(R.drawable.rounded_button_gray));
                bank_btn.setText("Select");
                bank_btn.setBackground(getResources().getDrawable(R.drawable.rounded_button_red));
                payment_method = "card";
                break;
            case R.id.bank_btn:
                gpay_btn.setText("Select");
                gpay_btn.setBackground(getResources().getDrawable(R.drawable.rounded_button_red));
                paypal_btn.setText("Select");
                paypal_btn.setBackground(getResources().getDrawable(R.drawable.rounded_button_red));
                bank_btn.setText("Selected");
                bank_btn.setBackground(getResources().getDrawable(R.drawable.rounded_button_gray));
                card_btn.setText("Select");
                card_btn.setBackground(getResources().getDrawable(R.drawable.rounded_button_red));
                payment_method = "bank";
                break;
            case R.id.paypal_btn:
                gpay_btn.setText("Select");
                gpay_btn.setBackground(getResources().getDrawable(R.drawable.rounded_button_red));
                paypal_btn.setText("Selected");
                paypal_btn.setBackground(getResources().getDrawable(R.drawable.rounded_button_gray));
                bank_btn.setText("Select");
                bank_btn.setBackground(getResources().getDrawable(R.drawable.rounded_button_red));
                card_btn.setText("Select");
                card_btn.setBackground(getResources().getDrawable(R.drawable.rounded_button_red));
                payment_method = "paypal";
                break;
            case R.id.continue_btn:
                // The break leaves the screen open so the user can pick a method.
                if (payment_method == null) {
                    Utils.showAlert(this, "Info", "Please select a payment method.");
                    break;
                }
                // The three hosted cases differ only in the method query value and the title, and
                // all of them pass true. The bank case opens a fixed page with no user or plan and
                // passes false.
                switch (payment_method) {
                    case "paypal":
                        Utils.openWebView(this, "https://app-portal.example/api/make-payment.php?os=android&user=" + user_id + "&method=3&plan=" + selected_plan, "Paypal Payment", true);
                        // Closes this screen right after the web view is requested.
                        finish();
                        break;
                    case "card":
                        Utils.openWebView(this, "https://app-portal.example/api/make-payment.php?os=android&user=" + user_id + "&method=2&plan=" + selected_plan, "Card Payment", true);
                        finish();
                        break;
                    case "gpay":
                        Utils.openWebView(this, "https://app-portal.example/api/make-payment.php?os=android&user=" + user_id + "&method=4&plan=" + selected_plan, "Google Pay", true);
                        finish();
                        break;
                    case "bank":
                        Utils.openWebView(this, "https://app-portal.example/bank-payment-app-page/", "Bank Payment", false);
                        finish();
                        break;
                }

                break;
            // Unlike back and the toolbar arrow, Cancel closes the screen without asking for
            // confirmation.
            case R.id.cancel_btn:
                finish();
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The confirmation dialog is shown, but super is still called and its result returned.
            Utils.showExitDialog(this, "Are you sure?", "Payment is not complete! Go back anyway?");
        }

        return super.onOptionsItemSelected(item);
    }



    /**
     * Shows a dialog that cannot be cancelled, so only OK closes it. The OK listener adds nothing
     * beyond the dismissal that a button tap already causes.
     */
    public void showFailedDialog(String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);
        builder.setMessage(message)
                .setCancelable(false)
                .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {

                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onBackPressed() {
        // super is never called, so back alone never closes this screen; leaving depends on what
        // showExitDialog does.
        Utils.showExitDialog(this, "Are you sure?", "Payment is not complete! Go back anyway?");
    }

}
