/*
 * Checks that both fields are filled, then posts them as UserName and Password form fields on a
 * worker thread and reads success, message, user_id and user_gender from the JSON reply. The reply
 * lands in activity fields that onPostExecute reads on the UI thread. On success it writes
 * user_id, user_gender and the whole reply to the "options" preferences, opens the dashboard and
 * finishes. Otherwise it shows an alert with the server's message. A non-cancelable progress
 * dialog stays up from onPreExecute until onPostExecute.
 */
package uk.co.norsanor.alihsanmarriage;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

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

/**
 * The launcher: logs a member in and keeps the reply in "options" for the other screens.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

    public ProgressDialog pDialog;
    SharedPreferences sharedPreferences;
    EditText usernameEdit;
    EditText passwordEdit;

    private String TAG = "LoginActivity";
    /**
     * These fields carry the reply from doInBackground to onPostExecute and are not reset for each
     * task. A failed request or unreadable reply changes none of them, so the alert then shows the
     * message read last, or "" if none was ever read.
     */
    Boolean isSuccess = false;
    String message = "";
    String user_id = "";
    String user_gender = "";
    String user_data_json = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        sharedPreferences = getSharedPreferences("options", Context.MODE_PRIVATE);

        usernameEdit = (EditText) findViewById(R.id.user_name_edit);
        passwordEdit = (EditText) findViewById(R.id.password_edit);

        Button login_btn = (Button) findViewById(R.id.login_btn);
        login_btn.setOnClickListener(this);
        Button register_btn = (Button) findViewById(R.id.register_btn);
        register_btn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_btn:
                // Only the first empty field gets an error. The password is checked only once a
                // user name is given, and nothing is sent until both are filled.
                if (TextUtils.isEmpty(usernameEdit.getText())) {
                    usernameEdit.setError("This field is required!");
                } else if (TextUtils.isEmpty(passwordEdit.getText())) {
                    passwordEdit.setError("This field is required!");
                } else {
                    new PostDataAsyncTask().execute();
                }
                break;
            case R.id.register_btn:
                // Registration begins with plan selection, before any account exists.
                startActivity(new Intent(this, RegPlanBeforeLoginActivity.class));
                break;
        }
    }

    public class PostDataAsyncTask extends AsyncTask<String, String, String> {

        /**
         * Read when the task is created on the UI thread, so doInBackground, which runs on a
         * worker thread, never touches the views.
         */
        String username = usernameEdit.getText().toString();
        String password = passwordEdit.getText().toString();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(LoginActivity.this, R.style.DialogTheme);
            pDialog.setMessage("Please wait...");
            // The back key does not dismiss it. onPostExecute dismisses it whatever the outcome.
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... arg0) {
            try {
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost("https://marriage-app.example/api/login.php");

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("UserName", username));
                nameValuePairs.add(new BasicNameValuePair("Password", password));
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                HttpResponse response = httpclient.execute(httppost);
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    String jsonStr = EntityUtils.toString(entity).trim();
                    Log.v(TAG, "Response: " + jsonStr);

                    try {
                        JSONObject jsonObject = new JSONObject(jsonStr);
                        // user_id and user_gender are read only when success is true, so a refusal
                        // reply needs just success and message.
                        isSuccess = jsonObject.getBoolean("success");
                        message = jsonObject.getString("message");
                        if (isSuccess) {
                            user_id = jsonObject.getString("user_id");
                            user_gender = jsonObject.getString("user_gender");
                            // The whole reply is kept, so later readers can parse nested parts of
                            // it, such as its "user_data" object, from the stored string.
                            user_data_json = jsonStr;
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "Json parsing error: " + e.getMessage());
                    }
                }
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String dummy) {
            pDialog.dismiss();
            if (isSuccess) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("user_id", user_id);
                editor.putString("user_gender", user_gender);
                editor.putString("user_data_json", user_data_json);
                // apply writes to disk later but updates the in-memory preferences at once, so
                // DashboardActivity's onCreate already finds user_id.
                editor.apply();

                startActivity(new Intent(LoginActivity.this, DashboardActivity.class));
                // Finishing removes the login screen from the back stack, so Back from the
                // dashboard does not come back here.
                finish();
            } else {
                Utils.showAlert(LoginActivity.this, "Alert", message);
            }
        }
    }
}
