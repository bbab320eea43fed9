/*
 * Shows three free-text boxes prefilled from the user_data object cached as JSON in the "options"
 * preferences. A watcher on each box switches its alignment and text size depending on whether it
 * holds text. Continue requires all three boxes to be non-empty. PostDataAsyncTask then posts them
 * with the stored user id and opens UpdateProfileStep6Activity when the server reports success.
 */
package uk.co.norsanor.alihsanmarriage;

import android.app.ProgressDialog;
import android.content.Context;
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
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateProfileStep5Activity extends AppCompatActivity implements View.OnClickListener {
    /**
     * The three boxes whose text is both prefilled and posted; their values are not kept in
     * separate activity fields.
     */
    EditText brief_desc_edit, brief_interest_edit, brief_quality_edit;
    ProgressDialog pDialog;
    String TAG = "UpdateProfileStep5";
    SharedPreferences sharedPreferences;
    String user_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_profile_step_5);

        sharedPreferences = getSharedPreferences("options", Context.MODE_PRIVATE);
        user_id = sharedPreferences.getString("user_id", null);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.baseline_arrow_back_white_24);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        TextView toolbarTitle = findViewById(R.id.custom_title);
        toolbarTitle.setText("Complete Profile");

        Button complete_btn = findViewById(R.id.continue_btn);
        complete_btn.setOnClickListener(this);

        brief_desc_edit = findViewById(R.id.brief_desc_edit);
        brief_interest_edit = findViewById(R.id.brief_interest_edit);
        brief_quality_edit = findViewById(R.id.brief_quality_edit);

        // The watchers are added before the saved text is set below, so loading non-empty text
        // already switches a box to its typed-text look.
        centerEditText(brief_desc_edit);
        centerEditText(brief_interest_edit);
        centerEditText(brief_quality_edit);

        String user_data_json = sharedPreferences.getString("user_data_json", null);

        // If parsing throws a JSONException, for example because a key is missing, every box is
        // left as the layout defines it. All three setText calls come after the reads inside the
        // try.
        try {
            JSONObject jsonObject = new JSONObject(user_data_json);
            JSONObject user_data_object = jsonObject.getJSONObject("user_data");
            String BreifDescriptionYourself = user_data_object.getString("BreifDescriptionYourself");
            String BreifInterestYourself = user_data_object.getString("BreifInterestYourself");
            String BriefDescQuality = user_data_object.getString("BriefDescQuality");
            // Null values become empty boxes instead of showing the word null.
            if(user_data_object.isNull("BreifDescriptionYourself")) {
                BreifDescriptionYourself = "";
            }

            if(user_data_object.isNull("BreifInterestYourself")) {
                BreifInterestYourself = "";
            }

            if(user_data_object.isNull("BriefDescQuality")) {
                BriefDescQuality = "";
            }
            brief_desc_edit.setText(BreifDescriptionYourself);
            brief_interest_edit.setText(BreifInterestYourself);
            brief_quality_edit.setText(BriefDescQuality);

        } catch (JSONException e) {
            Log.e(TAG, "Json parsing error: " + e.getMessage());
        }
    }

    /**
     * An empty box shows its content centred at 12sp, and once it holds text the content moves to
     * the top-start corner at 16sp. One-argument setTextSize uses scaled pixels. The check runs on
     * every edit, so clearing a box switches it back.
     */
    public void centerEditText(final EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    editText.setGravity(Gravity.TOP | Gravity.START);
                    editText.setTextSize(16);
                } else {
                    editText.setGravity(Gravity.CENTER);
                    editText.setTextSize(12);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.continue_btn) {
            // One combined check gives a single alert for any empty box rather than naming which
            // one is empty.
            if(TextUtils.isEmpty(brief_desc_edit.getText()) || TextUtils.isEmpty(brief_interest_edit.getText()) || TextUtils.isEmpty(brief_quality_edit.getText())) {
                Utils.showAlert(UpdateProfileStep5Activity.this, "Info", "All fields are required.");
                return;
            }
            // A fresh task is built on each tap, and its fields capture the box texts right here,
            // at construction on the main thread.
            new PostDataAsyncTask().execute();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    public class PostDataAsyncTask extends AsyncTask<String, String, String> {
        Boolean success = false;
        String message = "";
        /**
         * Initialized when onClick creates the task, so the post carries the text as it was at the
         * moment Continue passed validation.
         */
        String BreifDescriptionYourself = brief_desc_edit.getText().toString();
        String BreifInterestYourself = brief_interest_edit.getText().toString();
        String BriefDescQuality = brief_quality_edit.getText().toString();
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Kept in the activity field so onPostExecute dismisses this exact dialog; the back
            // key cannot cancel it.
            pDialog = new ProgressDialog(UpdateProfileStep5Activity.this, R.style.DialogTheme);
            pDialog.setMessage("Please wait...");
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... urls) {
            try {
                HttpClient client = new DefaultHttpClient();

                // The reply is handled as in the step 4 post: success and message come from the
                // JSON body, and parse or network failures leave success false with an error
                // message.
                HttpPost post = new HttpPost("https://profiles.example/api/update_profile_step5.php");

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(7);
                nameValuePairs.add(new BasicNameValuePair("user_id", user_id));
                nameValuePairs.add(new BasicNameValuePair("BreifDescriptionYourself", BreifDescriptionYourself));
                nameValuePairs.add(new BasicNameValuePair("BreifInterestYourself", BreifInterestYourself));
                nameValuePairs.add(new BasicNameValuePair("BriefDescQuality", BriefDescQuality));

                post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

                HttpResponse response = client.execute(post);
                HttpEntity httpEntity = response.getEntity();
                // With no body, success stays false and the alert below shows an empty message.
                if (httpEntity != null) {
                    String result = EntityUtils.toString(httpEntity).trim();
                    Log.v(TAG, "Response: " + result);
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // success is set before message is read, so a success reply that lacks a
                        // message still proceeds to step 6.
                        success = jsonObject.getBoolean("success");
                        message = jsonObject.getString("message");
                    } catch (JSONException e) {
                        Log.e(TAG, "Json parsing error: " + e.getMessage());
                        message = Utils.PARSE_ERROR;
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
        protected void onPostExecute(String response) {
            pDialog.dismiss();
            // Opens the step 6 screen without finishing this one, so going back returns here with
            // the boxes as typed.
            if(success) {
                startActivity(new Intent(UpdateProfileStep5Activity.this, UpdateProfileStep6Activity.class));
            } else {
                Utils.showAlert(UpdateProfileStep5Activity.this, "Info", message);
            }
        }
    }
}
