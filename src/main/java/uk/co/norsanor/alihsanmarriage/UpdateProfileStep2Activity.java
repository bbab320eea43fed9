/*
 * Second step of a profile form. It fills eleven text fields about the user's guardian and family
 * from a JSON profile cached in shared preferences, and checks that each field is non-empty when
 * the continue button is pressed. It then posts them, with the stored user id, as a URL-encoded
 * form from a background task. The task copies the field text when it is created on the UI thread,
 * sends it off the main thread, and hands the outcome back through its success and message fields
 * rather than its return value. A true success opens the third step; otherwise an alert shows the
 * reply's or a local error message.
 */
package uk.co.norsanor.alihsanmarriage;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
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

public class UpdateProfileStep2Activity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Log tag used for JSON parse errors and for the logged server reply.
     */
    String TAG = "UpdateProfileStep2";
    /**
     * Read once in onCreate from the "options" preferences and sent as the user_id form field; it
     * is null if that key was never stored.
     */
    String user_id;
    SharedPreferences sharedPreferences;
    ProgressDialog pDialog;

    /**
     * Each field maps to one key of the cached user_data object and to one form parameter of the
     * same name. That mapping is written twice, in onCreate's prefill and in the task's field
     * initializers, so the two must be kept in step.
     */
    EditText wali_name_edit, wali_relation_edit, wali_mobile_edit, wali_home_phone_edit, father_edit, mother_edit, num_brothers_edit,
            num_sisters_edit, serial_edit, siblings_details_edit, extra_details_edit;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_profile_step_2);

        // The same preferences file supplies both the user id and the cached profile JSON read
        // further down.
        sharedPreferences = getSharedPreferences("options", MODE_PRIVATE);
        user_id = sharedPreferences.getString("user_id", null);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.baseline_arrow_back_white_24);
        setSupportActionBar(toolbar);
        // The custom title view stands in for the toolbar's own title, which is hidden here.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        TextView toolbar_title = findViewById(R.id.custom_title);
        toolbar_title.setText("Complete Profile");

        Button continue_btn = findViewById(R.id.continue_btn);
        continue_btn.setOnClickListener(this);
        wali_name_edit = findViewById(R.id.wali_name_edit);
        wali_relation_edit = findViewById(R.id.wali_relation_edit);
        wali_mobile_edit = findViewById(R.id.wali_mobile_edit);
        wali_home_phone_edit = findViewById(R.id.wali_home_phone_edit);
        father_edit = findViewById(R.id.father_edit);
        mother_edit = findViewById(R.id.mother_edit);
        num_brothers_edit = findViewById(R.id.num_brothers_edit);
        num_sisters_edit = findViewById(R.id.num_sisters_edit);
        siblings_details_edit = findViewById(R.id.siblings_details_edit);
        serial_edit = findViewById(R.id.serial_edit);
        extra_details_edit = findViewById(R.id.extra_details_edit);

        // Typed text sits top-left in a larger size; the empty field shows its hint centered and small
        siblings_details_edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Runs on every change, including the setText calls of the prefill below. A field
                // filled from the cache therefore starts in the typed-text style.
                if (charSequence.length() > 0) {
                    siblings_details_edit.setGravity(Gravity.TOP | Gravity.START);
                    siblings_details_edit.setTextSize(16);
                } else {
                    siblings_details_edit.setGravity(Gravity.CENTER);
                    siblings_details_edit.setTextSize(10);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Same style switch as for the siblings field, applied to the extra details field.
        extra_details_edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (charSequence.length() > 0) {
                    extra_details_edit.setGravity(Gravity.TOP | Gravity.START);
                    extra_details_edit.setTextSize(16);
                } else {
                    extra_details_edit.setGravity(Gravity.CENTER);
                    extra_details_edit.setTextSize(10);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // getString throws on a missing key, and all reads come before any setText. If any one of
        // the eleven keys is missing, no field is filled and only the error is logged.
        String user_data_json = sharedPreferences.getString("user_data_json", null);
        try {
            // The stored string must hold an object with a nested "user_data" object; anything
            // else ends in the catch below.
            JSONObject obj = new JSONObject(user_data_json);
            JSONObject node = obj.getJSONObject("user_data");
            String ContactName = node.getString("ContactName");
            String ContactPhone = node.getString("ContactPhone");
            String Relationship = node.getString("Relationship");
            String ContactHomePhone = node.getString("ContactHomePhone");
            String FatherName = node.getString("FatherName");
            String MotherNAme = node.getString("MotherNAme");
            String NoofBrother = node.getString("NoofBrother");
            String NoofSister = node.getString("NoofSister");
            String YourSerial = node.getString("YourSerial");
            String BrotherSisterEdu = node.getString("BrotherSisterEdu");
            String GuardianOccupation = node.getString("GuardianOccupation");

            // On Android's org.json, getString on a JSON null returns the text "null", so each
            // isNull check swaps that for an empty string. For example, a null FatherName leaves
            // the father field blank instead of showing the word null.
            if(node.isNull("ContactName")) {
                ContactName = "";
            }
            if(node.isNull("ContactPhone")) {
                ContactPhone = "";
            }
            if(node.isNull("Relationship")) {
                Relationship = "";
            }
            if(node.isNull("ContactHomePhone")) {
                ContactHomePhone = "";
            }
            if(node.isNull("FatherName")) {
                FatherName = "";
            }
            if(node.isNull("MotherNAme")) {
                MotherNAme = "";
            }
            if(node.isNull("NoofBrother")) {
                NoofBrother = "";
            }
            if(node.isNull("NoofSister")) {
                NoofSister = "";
            }
            if(node.isNull("YourSerial")) {
                YourSerial = "";
            }
            if(node.isNull("BrotherSisterEdu")) {
                BrotherSisterEdu = "";
            }
            if(node.isNull("GuardianOccupation")) {
                GuardianOccupation = "";
            }

            // Keys pair with fields by meaning, not by position: ContactPhone goes to the mobile
            // field and Relationship to the relation field. GuardianOccupation fills the extra
            // details field and BrotherSisterEdu the siblings field.
            wali_name_edit.setText(ContactName);
            wali_relation_edit.setText(Relationship);
            wali_mobile_edit.setText(ContactPhone);
            wali_home_phone_edit.setText(ContactHomePhone);
            father_edit.setText(FatherName);
            mother_edit.setText(MotherNAme);
            num_brothers_edit.setText(NoofBrother);
            num_sisters_edit.setText(NoofSister);
            serial_edit.setText(YourSerial);
            siblings_details_edit.setText(BrotherSisterEdu);
            extra_details_edit.setText(GuardianOccupation);

        } catch (JSONException e) {
            // The form stays as laid out, empty, and the user can still type every field by hand.
            Log.e(TAG, "Json parsing error: " + e.getMessage());
        }

    }

    @Override
    public void onClick(View view) {
        // Only the continue button registers this listener, so any other id falls through and does
        // nothing.
        switch (view.getId()) {
            case R.id.continue_btn:
                // Checks stop at the first empty field, which gets an inline error and an alert;
                // later fields are not checked until the next press. TextUtils.isEmpty tests only
                // for zero length, so a field holding only spaces passes.
                if (TextUtils.isEmpty(wali_name_edit.getText())) {
                    wali_name_edit.setError("This field is required!");
                    Utils.showAlert(this, "Info", "Please type Name of Guardian/Wali");
                } else if (TextUtils.isEmpty(wali_relation_edit.getText())) {
                    wali_relation_edit.setError("This field is required!");
                    Utils.showAlert(this, "Info", "Please type Relation with Guardian/Wali");
                } else if (TextUtils.isEmpty(wali_mobile_edit.getText())) {
                    wali_mobile_edit.setError("This field is required!");
                    Utils.showAlert(this, "Info", "Please type Mobile number of Guardian/Wali");
                } else if (TextUtils.isEmpty(wali_home_phone_edit.getText())) {
                    wali_home_phone_edit.setError("This field is required!");
                    Utils.showAlert(this, "Info", "Please type Home Pgone number of Guardian/Wali");
                } else if (TextUtils.isEmpty(father_edit.getText())) {
                    father_edit.setError("This field is required!");
                    Utils.showAlert(this, "Info", "Please type Father's Name");
                } else if (TextUtils.isEmpty(mother_edit.getText())) {
                    mother_edit.setError("This field is required!");
                    Utils.showAlert(this, "Info", "Please type Mother's Name");
                } else if (TextUtils.isEmpty(num_brothers_edit.getText())) {
                    num_brothers_edit.setError("This field is required!");
                    Utils.showAlert(this, "Info", "Please type Number of Brothers");
                } else if (TextUtils.isEmpty(num_sisters_edit.getText())) {
                    num_sisters_edit.setError("This field is required!");
                    Utils.showAlert(this, "Info", "Please type Number of Sisters");
                } else if (TextUtils.isEmpty(serial_edit.getText())) {
                    serial_edit.setError("This field is required!");
                    Utils.showAlert(this, "Info", "Please type Your Serial");
                } else if (TextUtils.isEmpty(extra_details_edit.getText())) {
                    extra_details_edit.setError("This field is required!");
                    Utils.showAlert(this, "Info", "Please type Parents' Occupation");
                } else if (TextUtils.isEmpty(siblings_details_edit.getText())) {
                    siblings_details_edit.setError("This field is required!");
                    Utils.showAlert(this, "Info", "Please type Siblings' details");
                } else {
                    // A new task is created for each valid press, since an AsyncTask instance can
                    // run only once. The non-cancelable dialog it shows blocks a second press
                    // until the reply arrives.
                    new PostDataAsyncTask().execute();
                }
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's back arrow closes this step and returns to the screen that started it.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        // Called for every item, including home after finish.
        return super.onOptionsItemSelected(item);
    }

    /**
     * An inner, non-static class, so it can read the activity's user_id and views and start the
     * next activity from onPostExecute.
     */
    public class PostDataAsyncTask extends AsyncTask<String, String, String> {
        /**
         * Outcome values written in doInBackground and read in onPostExecute. AsyncTask orders
         * those two calls, so the values written are visible when read.
         */
        Boolean success = false;
        String message = "";
        /**
         * These initializers run when onClick constructs the task on the UI thread. The text is
         * copied before doInBackground runs on a worker thread, which never touches the views.
         * Edits made while the request runs are not sent.
         */
        String ContactName = wali_name_edit.getText().toString();
        String ContactPhone = wali_mobile_edit.getText().toString();
        String Relationship = wali_relation_edit.getText().toString();
        String ContactHomePhone = wali_home_phone_edit.getText().toString();
        String FatherName = father_edit.getText().toString();
        String MotherNAme = mother_edit.getText().toString();
        String NoofBrother = num_brothers_edit.getText().toString();
        String NoofSister = num_sisters_edit.getText().toString();
        String YourSerial = serial_edit.getText().toString();
        String BrotherSisterEdu = siblings_details_edit.getText().toString();
        String GuardianOccupation = extra_details_edit.getText().toString();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Kept in the activity's pDialog field, which onPostExecute dismisses; each run
            // replaces the previous reference.
            pDialog = new ProgressDialog(UpdateProfileStep2Activity.this, R.style.DialogTheme);
            pDialog.setMessage("Please wait...");
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                // Runs off the main thread, and a fresh client is built for each send.
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost("https://profile-service.example/api/update_profile_step2.php");
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(10);
                // Twelve parameters in all: the user id followed by the eleven copied values, each
                // under the same key the prefill reads from user_data.
                nameValuePairs.add(new BasicNameValuePair("user_id", user_id));
                nameValuePairs.add(new BasicNameValuePair("ContactName", ContactName));
                nameValuePairs.add(new BasicNameValuePair("ContactPhone", ContactPhone));
                nameValuePairs.add(new BasicNameValuePair("Relationship", Relationship));
                nameValuePairs.add(new BasicNameValuePair("ContactHomePhone", ContactHomePhone));
                nameValuePairs.add(new BasicNameValuePair("FatherName", FatherName));
                nameValuePairs.add(new BasicNameValuePair("MotherNAme", MotherNAme));
                nameValuePairs.add(new BasicNameValuePair("NoofBrother", NoofBrother));
                nameValuePairs.add(new BasicNameValuePair("NoofSister", NoofSister));
                nameValuePairs.add(new BasicNameValuePair("YourSerial", YourSerial));
                nameValuePairs.add(new BasicNameValuePair("BrotherSisterEdu", BrotherSisterEdu));
                nameValuePairs.add(new BasicNameValuePair("GuardianOccupation", GuardianOccupation));
                // Sent as an application/x-www-form-urlencoded body in UTF-8, so non-ASCII names
                // are encoded intact.
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

                HttpResponse response = httpClient.execute(httpPost);
                HttpEntity entity = response.getEntity();
                // With no response body, neither field is set: success stays false and message
                // stays empty, so the alert shows a blank message.
                if (entity != null) {
                    // Trimmed so surrounding whitespace or newlines in the reply do not break the
                    // JSON parse. The reply is expected to be an object with a boolean "success"
                    // and a string "message".
                    String responseStr = EntityUtils.toString(entity).trim();
                    Log.v(TAG, "Response: " + responseStr);

                    try {
                        JSONObject jsonObject = new JSONObject(responseStr);
                        // success is set before message is read. A reply with success true but no
                        // message still advances. A reply without success leaves it false.
                        success = jsonObject.getBoolean("success");
                        message = jsonObject.getString("message");
                    } catch (JSONException e) {
                        Log.e(TAG, "Json parsing error: " + e.getMessage());
                        // The reply arrived but was not the expected JSON, so the alert shows the
                        // parse error text from Utils.
                        message = Utils.PARSE_ERROR;
                    }
                }
            } catch (ClientProtocolException e) {
                // ClientProtocolException is a subclass of IOException, so this handler must come
                // first; both handlers set the same network-error message.
                e.printStackTrace();
                message = Utils.NETWORK_ERROR;
            } catch (IOException e) {
                e.printStackTrace();
                message = Utils.NETWORK_ERROR;
            }
            // The return value is unused; onPostExecute reads success and message instead.
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            // After a network error or an unparseable reply, success is still false, and the
            // alert says which went wrong.
            pDialog.dismiss();
            // Runs on the UI thread after doInBackground, with the dialog already dismissed
            // whichever branch follows.
            if (success) {
                // This activity stays on the back stack, so going back from step three returns
                // here with the text as typed.
                startActivity(new Intent(UpdateProfileStep2Activity.this, UpdateProfileStep3Activity.class));
            } else {
                // When the server answers with success false, this shows the server's own message
                // text, since message is read whatever success holds.
                Utils.showAlert(UpdateProfileStep2Activity.this, "Info", message);
            }
        }
    }
}
