/*
 * Lets a signed-in user review their username, optionally change their password and pick an
 * additional-payment tier, then sends the changes to the server. onCreate fills the form from the
 * profile JSON cached in the "options" preferences and highlights the saved fee tier. Fee-button
 * clicks update both the highlight and the AdditionalPayment code, and the continue button runs
 * submit_data, which checks the password fields before starting PostDataAsyncTask. The task posts
 * the form off the UI thread. On success it marks the profile complete and routes to the
 * dashboard; otherwise it shows the server or error message.
 */
package uk.co.norsanor.alihsanmarriage;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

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

public class UpdateProfileStep6Activity extends AppCompatActivity implements View.OnClickListener {

    String TAG = "UpdateProfileStep5";

    EditText user_name_edit, current_pass_edit, change_pass_edit, change_pass2_edit;
    EditText custom_amount_edit;
    ProgressDialog pDialog;
    SharedPreferences sharedPreferences;
    /**
     * user_id is read once in onCreate and may be null if no one is logged in; AdditionalPayment
     * holds the tier code "1" to "6" that maps to fee250 through fee_more, and the task sends
     * whatever it holds when the request is built.
     */
    String user_id, AdditionalPayment;
    Button fee250, fee350, fee500, fee600, fee700, fee_more;
    SharedPreferences.Editor editor;
    /**
     * Set by submit_data just before the task starts and read in doInBackground to decide whether
     * the password pair is posted.
     */
    Boolean change_pass=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_profile_step_6);

        // The same "options" file is used by Utils.logout and WebViewActivity, so the keys read
        // and written here are shared with those screens.
        sharedPreferences = getSharedPreferences("options", Context.MODE_PRIVATE);
        user_id = sharedPreferences.getString("user_id", null);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.baseline_arrow_back_white_24);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        TextView customTitle = findViewById(R.id.custom_title);
        customTitle.setText("Complete Profile");

        Button continue_btn = findViewById(R.id.continue_btn);
        continue_btn.setOnClickListener(this);

        user_name_edit = findViewById(R.id.user_name_edit);
        current_pass_edit = findViewById(R.id.current_pass_edit);

        change_pass_edit = findViewById(R.id.change_pass_edit);
        change_pass2_edit = findViewById(R.id.change_pass2_edit);

        custom_amount_edit = findViewById(R.id.custom_amount_edit);


        fee250 = findViewById(R.id.fee250);
        fee250.setOnClickListener(this);

        fee350 = findViewById(R.id.fee350);
        fee350.setOnClickListener(this);

        fee500 = findViewById(R.id.fee500);
        fee500.setOnClickListener(this);

        fee600 = findViewById(R.id.fee600);
        fee600.setOnClickListener(this);

        fee700 = findViewById(R.id.fee700);
        fee700.setOnClickListener(this);

        fee_more = findViewById(R.id.fee_more);
        fee_more.setOnClickListener(this);

        // The cached profile must contain a "user_data" object; getString throws JSONException for
        // a missing key, which lands in the catch below.
        String user_data_json = sharedPreferences.getString("user_data_json", null);
        try {
            JSONObject jObj = new JSONObject(user_data_json);
            JSONObject data = jObj.getJSONObject("user_data");

            String UserName = data.getString("UserName");
            String Password = data.getString("Password");
            AdditionalPayment = data.getString("AdditionalPayment");
            // A JSON null is mapped to an empty string after the read, so the tier checks and the
            // custom-amount field never work with a null marker.
            if(data.isNull("AdditionalPayment")) AdditionalPayment="";
            String AdditionalPaymentAbove = data.getString("AdditionalPaymentAbove");
            if(data.isNull("AdditionalPaymentAbove")) AdditionalPaymentAbove="";

            user_name_edit.setText(UserName);
            current_pass_edit.setText(Password);
            custom_amount_edit.setText(AdditionalPaymentAbove);

            // Only a code from "1" to "6" highlights a button; an empty or unknown code leaves
            // every fee button as the layout draws it.
            if(AdditionalPayment.equals("1")) {selectButton(fee250);}
            else if(AdditionalPayment.equals("2")) {selectButton(fee350);}
            else if(AdditionalPayment.equals("3")) {selectButton(fee500);}
            else if(AdditionalPayment.equals("4")) {selectButton(fee600);}
            else if(AdditionalPayment.equals("5")) {selectButton(fee700);}
            else if(AdditionalPayment.equals("6")) {selectButton(fee_more);}

        } catch (JSONException e) {
            // After a parse failure the fields keep their layout defaults, and AdditionalPayment
            // stays unset until a fee button is tapped.
            Log.e(TAG, "Json parsing error: " + e.getMessage());
        }
    }

    /**
     * Resets all six fee buttons before highlighting the chosen one, so at most one tier ever
     * looks active after a tap.
     */
    public void select_amount(Button btn) {
        deselectButton(fee250);
        deselectButton(fee350);
        deselectButton(fee500);
        deselectButton(fee600);
        deselectButton(fee700);
        deselectButton(fee_more);

        selectButton(btn);
    }
    public void selectButton(Button btn) {
        btn.setBackgroundColor(getResources().getColor(R.color.active_color));
        btn.setTextColor(Color.WHITE);
    }
    public void deselectButton(Button btn) {
        btn.setBackgroundColor(getResources().getColor(R.color.inactive_color2));
        btn.setTextColor(getResources().getColor(R.color.text_color_inactive));
    }

    /**
     * CLEAR_TOP together with NEW_TASK drops any activities stacked above an existing dashboard,
     * and finish removes this screen so Back does not return to the completed form.
     */
    public void finish_update() {
        Intent intent = new Intent(this, DashboardActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * There are three outcomes: both new-password fields empty means an update without a password
     * change; exactly one filled shows a hint and sends nothing; both filled must match before the
     * task runs with change_pass set.
     */
    public void submit_data() {

        if(TextUtils.isEmpty(change_pass_edit.getText()) && TextUtils.isEmpty(change_pass2_edit.getText())) {
            change_pass = false;
            new PostDataAsyncTask().execute();
        } else if(TextUtils.isEmpty(change_pass_edit.getText()) || TextUtils.isEmpty(change_pass2_edit.getText())) {
            Utils.showAlert(this, "Info", "You must type new password in both password fields to change your password.");
        }
        else if(!TextUtils.isEmpty(change_pass_edit.getText()) && !TextUtils.isEmpty(change_pass2_edit.getText())) {
            if(change_pass_edit.getText().toString().equals(change_pass2_edit.getText().toString())) {
                change_pass = true;
                new PostDataAsyncTask().execute();
            }
            else {
                Utils.showAlert(this, "Info", "Passwords you entered do not match.");
            }

        }
    }
    @Override
    public void onClick(View view) {

        // Tier buttons are matched by their own view ids, and each branch sets the code that
        // doInBackground later posts.
        if(view.getId()==R.id.continue_btn) {
            submit_data();
        }
        else if(view.getId()==fee250.getId()) {
            select_amount(fee250);
            AdditionalPayment = "1";
        }
        else if(view.getId()==fee350.getId()) {
            select_amount(fee350);
            AdditionalPayment = "2";
        }
        else if(view.getId()==fee500.getId()) {
            select_amount(fee500);
            AdditionalPayment = "3";
        }
        else if(view.getId()==fee600.getId()) {
            select_amount(fee600);
            AdditionalPayment = "4";
        }
        else if(view.getId()==fee700.getId()) {
            select_amount(fee700);
            AdditionalPayment = "5";
        }
        else if(view.getId()==fee_more.getId()) {
            select_amount(fee_more);
            AdditionalPayment = "6";
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's back arrow arrives as android.R.id.home and simply closes this step.
        if(id==android.R.id.home){
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Results travel through the success and message fields rather than the task's return value,
     * which onPostExecute reads back on the UI thread.
     */
    public class PostDataAsyncTask extends AsyncTask<String, String, String> {

        Boolean success = false;
        String message = "";
        /**
         * Field initializers run when the task is constructed in submit_data on the UI thread, so
         * the custom amount and passwords are snapshots taken at the moment of submission.
         */
        String AdditionalPaymentAbove = custom_amount_edit.getText().toString();
        String Password = change_pass_edit.getText().toString();
        String Password2 = change_pass2_edit.getText().toString();


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is not cancelable, so the user cannot interact with the form until
            // onPostExecute dismisses it.
            pDialog = new ProgressDialog(UpdateProfileStep6Activity.this, R.style.DialogTheme);
            pDialog.setMessage("Please wait...");
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... args) {

            try {
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost("https://marriage-app.example/api/update_profile_step6.php");

                // The capacity of 7 is only a sizing hint; the list holds three pairs, or five
                // when a password change is included.
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(7);

                nameValuePairs.add(new BasicNameValuePair("user_id", user_id));
                nameValuePairs.add(new BasicNameValuePair("AdditionalPaymentAbove", AdditionalPaymentAbove));
                nameValuePairs.add(new BasicNameValuePair("AdditionalPayment", AdditionalPayment));
                // Both password copies are sent only after submit_data has confirmed that they
                // match.
                if (change_pass) {
                    nameValuePairs.add(new BasicNameValuePair("Password", Password));
                    nameValuePairs.add(new BasicNameValuePair("Password2", Password2));
                }

                // The form is URL-encoded as UTF-8, so non-ASCII characters in the amount or
                // password survive the transfer.
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

                //Making POST request and store response
                HttpResponse response = httpclient.execute(httppost);
                //Getting the response entity
                HttpEntity entity = response.getEntity();

                // If the response has no body, success stays false and message stays empty, so the
                // user sees an alert with a blank message.
                if (entity != null) {
                    String responseStr = EntityUtils.toString(entity).trim();

                    Log.v(TAG, "Response: " + responseStr);

                    try {
                        // Parsing the Json answer
                        JSONObject jObj = new JSONObject(responseStr);
                        // A missing "success" or "message" key throws JSONException, which turns
                        // the outcome into PARSE_ERROR; when success is true, the message is not
                        // shown.
                        success = jObj.getBoolean("success");
                        message = jObj.getString("message");


                    } catch (JSONException e) {
                        Log.e(TAG, "Json parsing error: " + e.getMessage());
                        message = Utils.PARSE_ERROR;
                    }

                }
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                // Protocol and I/O failures both produce the same network message, and success
                // keeps its false default.
                message = Utils.NETWORK_ERROR;
            } catch (IOException e) {
                e.printStackTrace();
                message = Utils.NETWORK_ERROR;
            }
            return null;

        }

        @Override
        protected void onPostExecute(String result) {
            // pDialog was assigned in onPreExecute, so it is never null by the time this runs.
            pDialog.dismiss();

            if (success) {
                // The profile_complete flag is saved with apply before the dialog appears, so it
                // is already queued for storage even if the user never taps OK.
                editor = sharedPreferences.edit();
                editor.putBoolean("profile_complete", true);
                editor.apply();


                // Only the dialog's OK button continues to finish_update, because the dialog
                // cannot be cancelled.
                AlertDialog.Builder builder = new AlertDialog.Builder(UpdateProfileStep6Activity.this, R.style.DialogTheme);
                builder.setTitle("Info").setMessage("Profile Updated Successfully!").setCancelable(false)
                        .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                finish_update();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
            else {
                Utils.showAlert(UpdateProfileStep6Activity.this, "Info", message);
            }
        }

    }
}
