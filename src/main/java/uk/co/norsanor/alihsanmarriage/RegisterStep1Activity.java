/*
 * Collects six registration fields, checks that each is filled in, and posts them as a form to the
 * registration endpoint on an AsyncTask. sendToServer runs on the background thread and writes its
 * outcome into the isSuccess, message and user_id fields. onPostExecute then reads those fields on
 * the UI thread to show either a failure dialog or a success dialog. On success the user id is
 * stored in the "register" preferences, and OK opens RegisterStep2Activity, forwarding any plan
 * passed in. A description text is hidden while a field has focus and shown again when focus
 * leaves.
 */
package uk.co.norsanor.alihsanmarriage;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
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
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterStep1Activity extends AppCompatActivity implements View.OnClickListener, View.OnTouchListener, View.OnFocusChangeListener {

    public ProgressDialog pDialog;
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;
    EditText fullNameEdit;
    EditText usernameEdit;
    EditText emailEdit;
    EditText pass1Edit;
    EditText pass2Edit;
    EditText phoneEdit;
    View main;
    TextView descTv;

    private String TAG = "LoginActivity";
    /**
     * These outcome fields are not reset before each request, so an attempt that fails without
     * writing them keeps the previous attempt's values.
     */
    Boolean isSuccess = false;
    String message = "";
    String user_id = "";
    /**
     * Set from the "pre_selected_plan" extra; stays null when the screen is opened without it.
     */
    String pre_selected_plan = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_step_1);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.baseline_arrow_back_white_24);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Uses the "register" preferences file, not the "options" file used by the plan screens.
        sharedPreferences = getSharedPreferences("register", Context.MODE_PRIVATE);
        if (getIntent().getExtras() != null) {
            if (getIntent().getStringExtra("pre_selected_plan") != null) {
                pre_selected_plan = getIntent().getStringExtra("pre_selected_plan");
            }
        }

        Button continue_btn = (Button) findViewById(R.id.continue_btn);
        continue_btn.setOnClickListener(this);



        descTv = (TextView) findViewById(R.id.desc);
        fullNameEdit = (EditText) findViewById(R.id.full_name_edit);
        usernameEdit = (EditText) findViewById(R.id.user_name_edit);
        emailEdit = (EditText) findViewById(R.id.email_edit);
        pass1Edit = (EditText) findViewById(R.id.pass1_edit);
        pass2Edit = (EditText) findViewById(R.id.pass2_edit);
        phoneEdit = (EditText) findViewById(R.id.phone_edit);

        fullNameEdit.setOnTouchListener(this);
        usernameEdit.setOnTouchListener(this);
        emailEdit.setOnTouchListener(this);
        pass1Edit.setOnTouchListener(this);
        pass2Edit.setOnTouchListener(this);
        phoneEdit.setOnTouchListener(this);

    }

    /**
     * The first touch on a field installs the focus listener, so the description only starts
     * hiding after a field has been touched. Returning false lets the touch still reach the
     * EditText.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (view instanceof EditText) {
            view.setOnFocusChangeListener(this);
        }
        else {
            descTv.setVisibility(View.VISIBLE);
        }
        return false;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            descTv.setVisibility(View.GONE);
        }
        else {
            descTv.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The dialog cannot be cancelled. OK forwards the plan only when one was passed in, and
     * finishing removes this screen so back from step 2 does not return here.
     */
    public void showSuccessDialog(String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        Intent i = new Intent(RegisterStep1Activity.this, RegisterStep2Activity.class);
                        if (pre_selected_plan != null) {
                            i.putExtra("pre_selected_plan", pre_selected_plan);
                        }
                        startActivity(i);
                        finish();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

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
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.continue_btn:
                // Checks run top to bottom and stop at the first empty field, so only that field
                // shows an error. The two passwords are not compared here; both are sent to the
                // server.
                if (TextUtils.isEmpty(fullNameEdit.getText())) {
                    fullNameEdit.setError("This field is required!");
                } else if (TextUtils.isEmpty(usernameEdit.getText())) {
                    usernameEdit.setError("This field is required!");
                } else if (TextUtils.isEmpty(emailEdit.getText())) {
                    emailEdit.setError("This field is required!");
                } else if (TextUtils.isEmpty(pass1Edit.getText())) {
                    pass1Edit.setError("This field is required!");
                } else if (TextUtils.isEmpty(pass2Edit.getText())) {
                    pass2Edit.setError("This field is required!");
                } else if (TextUtils.isEmpty(phoneEdit.getText())) {
                    phoneEdit.setError("This field is required!");
                } else {
                    if (Utils.isNetworkAvailable(this)) {
                        // A new task is started for each valid tap. The progress dialog cannot be
                        // cancelled, which blocks further taps while the request runs.
                        new PostDataAsyncTask().execute();
                    }
                    else {
                        showFailedDialog("No internet connection.");
                    }
                }
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Utils.showExitDialog(this, "Are you sure?","Registration is not complete! Go back anyway?");
        }

        return super.onOptionsItemSelected(item);
    }

    public class PostDataAsyncTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Showing progress dialog
            pDialog = new ProgressDialog(RegisterStep1Activity.this, R.style.DialogTheme);
            pDialog.setMessage("Please wait...");
            pDialog.setCancelable(false);
            pDialog.show();

        }

        @Override
        protected String doInBackground(String... arg0) {

            // A failed request sets message to the network error. Other failures are only printed,
            // and the result fields keep their previous values.
            try {
                sendToServer();
            } catch (NullPointerException e) {

                e.printStackTrace();
            } catch (Exception e) {

                e.printStackTrace();
            }
            // The result travels through the activity fields instead of this return value.
            return null;
        }

        @Override
        protected void onPostExecute(String dummy) {

            pDialog.dismiss();
            if (isSuccess) {
                // Saves the id returned by the server under "user_id" in the "register"
                // preferences.
                editor = sharedPreferences.edit();
                editor.putString("user_id", user_id);
                editor.apply();

                showSuccessDialog("Registration first step complete!");
            }
            else {
                // message can still be empty, for example when the first attempt returns no
                // response body.
                showFailedDialog(message);
            }

        }

    }

    public void sendToServer() {
        String fullName = fullNameEdit.getText().toString();
        String username = usernameEdit.getText().toString();
        String email = emailEdit.getText().toString();
        String password1 = pass1Edit.getText().toString();
        String password2 = pass2Edit.getText().toString();
        String phone = phoneEdit.getText().toString();
        try {
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost("https://app-portal.example/api/register_account.php");

            // The form field names are the keys the server expects, and the body is URL-encoded as
            // UTF-8.
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(6);
            nameValuePairs.add(new BasicNameValuePair("FullName", fullName));
            nameValuePairs.add(new BasicNameValuePair("UserName", username));
            nameValuePairs.add(new BasicNameValuePair("Password", password1));
            nameValuePairs.add(new BasicNameValuePair("Password2", password2));
            nameValuePairs.add(new BasicNameValuePair("Email", email));
            nameValuePairs.add(new BasicNameValuePair("ContactPhone", phone));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
            HttpResponse response = httpclient.execute(httppost);
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                // Trimming removes surrounding whitespace before the body is parsed as JSON.
                String jsonStr = EntityUtils.toString(entity).trim();
                Log.v(TAG, "Response: " + jsonStr);

                try {
                    // The fields are read in order, and a missing key throws JSONException at that
                    // point. For example, {"success":false,"message":"Email taken"} sets isSuccess
                    // and message, then throws on "user_id": the toast appears, and then the
                    // failure dialog shows "Email taken".
                    JSONObject jsonObject = new JSONObject(jsonStr);
                    isSuccess = jsonObject.getBoolean("success");
                    message = jsonObject.getString("message");

                    user_id = jsonObject.getString("user_id");


                } catch (final JSONException e) {
                    // This runs on the background thread, so the toast is posted to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            Toast.makeText(getApplicationContext(),
                                    Utils.PARSE_ERROR,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    });
                }
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            // Only message is changed; isSuccess keeps its previous value.
            message = Utils.NETWORK_ERROR;
        } catch (IOException e) {
            e.printStackTrace();
            message = Utils.NETWORK_ERROR;
        }
    }


    @Override
    public void onBackPressed() {
        // The first back press while a field has focus just clears that focus and restores the
        // description. A later press with no field focused asks for confirmation, and super is
        // never called.
        View currentFocusedView = getCurrentFocus();
        if (currentFocusedView instanceof EditText) {
            currentFocusedView.clearFocus();
            descTv.setVisibility(View.VISIBLE);
        }
        else {
            Utils.showExitDialog(this, "Are you sure?", "Registration is not complete! Go back anyway?");
        }

    }

}
