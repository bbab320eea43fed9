/*
 * Lets a registering user pick one of four payment methods and drives two server round trips
 * around an external payment page. Pressing continue saves the choice in the "register"
 * preferences and runs PostDataAsyncTask, whose background step sendToServer posts the user id,
 * plan and method and parses a JSON success flag and message. On success, a web view opens a
 * payment address built from the method. When the activity resumes and finds "payment_complete"
 * set in the "options" preferences, it clears the flag and runs ActivateAsyncTask, which posts the
 * same fields to the activation endpoint and on success returns to the login screen. Both tasks
 * share the progress dialog and the isSuccess and message fields, which are written on the
 * background thread and read in onPostExecute on the UI thread.
 */
package uk.co.norsanor.alihsanmarriage;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterStep4Activity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Shared by both tasks: each onPreExecute replaces it, and the matching onPostExecute
     * dismisses whichever dialog was created last.
     */
    public ProgressDialog pDialog;
    SharedPreferences sharedPreferences, sharedPreferencesReg;
    /**
     * Points at whichever preferences file was edited last: onCreate and onResume take it from
     * "options", onClick from "register". Always fetch it from the intended file before writing.
     */
    SharedPreferences.Editor editor;
    Button gpay_btn, card_btn, bank_btn, paypal_btn;
    String user_id, payment_method;
    private String TAG = "RegisterStep4Activity";
    Boolean isSuccess = false, payment_complete;
    /**
     * Last server or network message. It starts empty and keeps its previous value when the reply
     * has no body or is not valid JSON, so the failure dialog can show empty or older text.
     */
    String message = "";
    /**
     * The initial value is replaced in onCreate from the stored pricing plan, and this field is
     * used only in the payment addresses.
     */
    String selected_plan = "12";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_step_4);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.baseline_arrow_back_white_24);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        sharedPreferences = getSharedPreferences("options", MODE_PRIVATE);
        sharedPreferencesReg = getSharedPreferences("register", MODE_PRIVATE);

        // Falls back to "0" when registration stored no id; the value is sent as ID in both
        // requests and as user in the payment address.
        user_id = sharedPreferencesReg.getString("user_id", "0");
        selected_plan = sharedPreferences.getString("pricing_plan", "12");

        // The flag is cleared here because Android calls onResume right after onCreate, and a
        // leftover true would otherwise start activation as soon as this screen opens.
        editor = sharedPreferences.edit();
        editor.remove("payment_complete");
        editor.apply();

        gpay_btn = findViewById(R.id.gpay_btn);
        gpay_btn.setOnClickListener(this);
        card_btn = findViewById(R.id.card_btn);
        card_btn.setOnClickListener(this);
        bank_btn = findViewById(R.id.bank_btn);
        bank_btn.setOnClickListener(this);
        paypal_btn = findViewById(R.id.paypal_btn);
        paypal_btn.setOnClickListener(this);

        Button continue_btn = findViewById(R.id.continue_btn);
        continue_btn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Fetched from the "register" file on every tap, although only the continue branch writes
        // through it.
        editor = sharedPreferencesReg.edit();
        // Each selection branch sets all four buttons, so only the tapped one reads "Selected" in
        // gray; adding a method means updating every branch.
        if (id == R.id.gpay_btn) {
            gpay_btn.setText("Selected");
            gpay_btn.setBackground(getResources().getDrawable(R.drawable.rounded_button_gray));

            paypal_btn.setText("Select");
            paypal_btn.setBackground(getResources().getDrawable(R.drawable.rounded_button_red));

            card_btn.setText("Select");
            card_btn.setBackground(getResources().getDrawable(R.drawable.rounded_button_red));

            bank_btn.setText("Select");
            bank_btn.setBackground(getResources().getDrawable(R.drawable.rounded_button_red));

            payment_method = "gpay";
        } else if (id == R.id.card_btn) {
            gpay_btn.setText("Select");
            gpay_btn.setBackground(getResources().getDrawable(R.drawable.rounded_button_red));

            paypal_btn.setText("Select");
            paypal_btn.setBackground(getResources().getDrawable(R.drawable.rounded_button_red));

            card_btn.setText("Selected");
            card_btn.setBackground(getResources().getDrawable(R.drawable.rounded_button_gray));

            bank_btn.setText("Select");
            bank_btn.setBackground(getResources().getDrawable(R.drawable.rounded_button_red));

            payment_method = "card";
        } else if (id == R.id.bank_btn) {
            gpay_btn.setText("Select");
            gpay_btn.setBackground(getResources().getDrawable(R.drawable.rounded_button_red));

            paypal_btn.setText("Select");
            paypal_btn.setBackground(getResources().getDrawable(R.drawable.rounded_button_red));

            bank_btn.setText("Selected");
            bank_btn.setBackground(getResources().getDrawable(R.drawable.rounded_button_gray));

            card_btn.setText("Select");
            card_btn.setBackground(getResources().getDrawable(R.drawable.rounded_button_red));

            payment_method = "bank";
        } else if (id == R.id.paypal_btn) {
            gpay_btn.setText("Select");
            gpay_btn.setBackground(getResources().getDrawable(R.drawable.rounded_button_red));

            paypal_btn.setText("Selected");
            paypal_btn.setBackground(getResources().getDrawable(R.drawable.rounded_button_gray));

            bank_btn.setText("Select");
            bank_btn.setBackground(getResources().getDrawable(R.drawable.rounded_button_red));

            card_btn.setText("Select");
            card_btn.setBackground(getResources().getDrawable(R.drawable.rounded_button_red));

            payment_method = "paypal";
        } else if (id == R.id.continue_btn) {
            // payment_method stays null until one of the four buttons is tapped, which also
            // guarantees a non-null value for the switch in onPostExecute.
            if (payment_method != null) {
                // apply updates the in-memory preferences at once, so the background read in
                // sendToServer sees this value even while the disk write is pending.
                editor.putString("payment_method", payment_method);
                editor.apply();
                new PostDataAsyncTask().execute();
            } else {
                Utils.showAlert(this, "Info", "Please select a payment method.");
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's back arrow arrives as android.R.id.home and simply closes this screen.
        if (item.getItemId() == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Blocking network call, run from PostDataAsyncTask.doInBackground; it must stay off the main
     * thread. It reports its outcome only through isSuccess and message.
     */
    public void sendToServer() {
        String reg_plan = sharedPreferences.getString("pricing_plan", "12");
        // The "2" default applies only if nothing is stored under payment_method; continue always
        // stores the chosen word before starting the task.
        String reg_payment_method = sharedPreferencesReg.getString("payment_method", "2");
        // Reset so that a true left by an earlier request cannot mark this one as succeeded.
        isSuccess = false;

        try {
            // Create a new HttpClient and Post Header
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost("https://portal.example/api/register_account_after.php");

            // Add your data
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
            nameValuePairs.add(new BasicNameValuePair("ID", user_id));
            nameValuePairs.add(new BasicNameValuePair("RegistrationPlan", reg_plan));
            nameValuePairs.add(new BasicNameValuePair("PaymentMethod", reg_payment_method));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

            // Execute HTTP Post Request
            HttpResponse response = httpclient.execute(httppost);
            HttpEntity entity = response.getEntity();
            // With no body, neither field changes, so the task ends in the failure branch with the
            // previous message.
            if (entity != null) {
                String resp = EntityUtils.toString(entity).trim();
                Log.v(TAG, "Response: " + resp);

                try {
                    JSONObject obj = new JSONObject(resp);
                    //get json string here to parse
                    isSuccess = obj.getBoolean("success");
                    message = obj.getString("message");
                } catch (final JSONException e) {
                    // The toast is posted to the UI thread because this method runs on the task's
                    // background thread.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(getApplicationContext(), Utils.PARSE_ERROR, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }

        } catch (ClientProtocolException e) {
            e.printStackTrace();
            message = Utils.NETWORK_ERROR;
        } catch (IOException e) {
            e.printStackTrace();
            message = Utils.NETWORK_ERROR;
        }

    }

    /**
     * Not cancelable, so the user must tap OK; the empty listener only lets that button close the
     * dialog.
     */
    public void showFailedDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(RegisterStep4Activity.this, R.style.DialogTheme);
        builder.setMessage(message)
                .setCancelable(false)
                .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    //Async task to send data to server
    public class PostDataAsyncTask extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(RegisterStep4Activity.this, R.style.DialogTheme);
            pDialog.setMessage("Please wait...");
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // Catching everything lets onPostExecute still run; with isSuccess false from the
            // reset, the user sees the failure dialog instead of a crash.
            try {
                sendToServer();
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            pDialog.dismiss();

            if (isSuccess) {
                // The default address carries method=3 and is used unchanged by the paypal branch;
                // gpay swaps in 4 and card 2, while bank opens the fixed page with the last
                // argument false. Example: user "57", plan "12", card gives
                // make-payment.php?user=57&method=2&plan=12.
                String url = "https://portal.example/api/make-payment.php?user=" + user_id + "&method=3&plan=" + selected_plan;
                String html_page = "https://portal.example/bank-payment-app-page/";
                switch (payment_method) {
                    case "gpay":
                        url = "https://portal.example/api/make-payment.php?user=" + user_id + "&method=4&plan=" + selected_plan;
                        Utils.openWebView(RegisterStep4Activity.this, url, "Google Pay", true);
                        break;
                    case "card":
                        url = "https://portal.example/api/make-payment.php?user=" + user_id + "&method=2&plan=" + selected_plan;
                        Utils.openWebView(RegisterStep4Activity.this, url, "Card Payment", true);
                        break;
                    case "bank":
                        Utils.openWebView(RegisterStep4Activity.this, html_page, "Bank Payment", false);
                        break;
                    case "paypal":
                        Utils.openWebView(RegisterStep4Activity.this, url, "Paypal Payment", true);
                        break;
                }
            } else {
                showFailedDialog(message);
            }
        }

    }

    public class ActivateAsyncTask extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(RegisterStep4Activity.this, R.style.DialogTheme);
            pDialog.setMessage("Please wait...");
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // Same request and failure handling as sendToServer, but sent to the activation
            // endpoint.
            String reg_plan = sharedPreferences.getString("pricing_plan", "12");
            String reg_payment_method = sharedPreferencesReg.getString("payment_method", "2");
            isSuccess = false;

            try {
                // Create a new HttpClient and Post Header
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost("https://portal.example/api/activate-account.php");

                // Add your data
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
                nameValuePairs.add(new BasicNameValuePair("ID", user_id));
                nameValuePairs.add(new BasicNameValuePair("RegistrationPlan", reg_plan));
                nameValuePairs.add(new BasicNameValuePair("PaymentMethod", reg_payment_method));
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

                // Execute HTTP Post Request
                HttpResponse response = httpclient.execute(httppost);
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    String resp = EntityUtils.toString(entity).trim();
                    Log.v(TAG, "Response: " + resp);

                    try {
                        JSONObject obj = new JSONObject(resp);
                        //get json string here to parse
                        isSuccess = obj.getBoolean("success");
                        message = obj.getString("message");
                    } catch (final JSONException e) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(getApplicationContext(), Utils.PARSE_ERROR, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }

            } catch (ClientProtocolException e) {
                e.printStackTrace();
                message = Utils.NETWORK_ERROR;
            } catch (IOException e) {
                e.printStackTrace();
                message = Utils.NETWORK_ERROR;
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            pDialog.dismiss();

            // On success the message is toasted and the login screen is started with CLEAR_TOP and
            // NEW_TASK. finish then removes this screen so Back cannot return to it.
            if (isSuccess) {
                Toast.makeText(RegisterStep4Activity.this, message, Toast.LENGTH_LONG).show();
                Intent intent = new Intent(RegisterStep4Activity.this, LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            } else {
                // Shows the server's message, or the network error text, or an earlier message if
                // the reply could not be parsed.
                showFailedDialog(message);
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read on every resume, with false when the key is absent.
        payment_complete = sharedPreferences.getBoolean("payment_complete", false);
        if (payment_complete) {
            // Cleared before the task starts, so a later resume, for example after the progress
            // dialog closes, does not post the activation again.
            editor = sharedPreferences.edit();
            editor.remove("payment_complete");
            editor.apply();
            new ActivateAsyncTask().execute();
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes this screen directly, matching the toolbar arrow.
        finish();
    }
}
