/*
 * Collects a member's partner preferences through six groups of toggle buttons and two free-text
 * range boxes. It posts them as a form to the server and opens UpdateProfileStep5Activity when the
 * reply reports success. onCreate prefills the choice fields from the user_data object cached as
 * JSON in the "options" preferences, then highlights the matching buttons. Each button tap in
 * onClick updates both the highlight, through a select_ method, and the string code field that the
 * later post reads. A Continue tap validates the fields in order before starting
 * PostDataAsyncTask, which shares pDialog with the activity to show and dismiss a blocking
 * progress dialog.
 */
package uk.co.norsanor.alihsanmarriage;

import android.app.ProgressDialog;
import android.content.Context;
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
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateProfileStep4Activity extends AppCompatActivity implements View.OnClickListener {
    /**
     * One yes/no pair per partner question plus three build choices. Each button is wired to this
     * activity's onClick in onCreate, and its look is changed only through selectButton and
     * deselectButton.
     */
    Button divorced_yes, divorced_no, child_yes, child_no, new_muslim_yes, new_muslim_no, non_british_yes, non_british_no, ethnicity_yes, ethnicity_no, build_slim, build_average, build_above_average;
    EditText age_range_edit, height_range_edit;
    ProgressDialog pDialog;
    String TAG = "UpdateProfileStep4";
    /**
     * These hold the codes that get posted: "1" for a yes button, "2" for a no button, and "1",
     * "2" or "3" for the three builds. An empty string means nothing has been chosen yet and
     * blocks Continue. The two range fields hold free text copied from the edit boxes.
     */
    String PartnerDivorcedStatus = "", PartnerChildrenStatus = "", PartnerReligiousStatus = "", PartnerCitizenStatus = "", PartnerEthinicityStatus = "", PartnerWeight = "", PartnerAgePreferance = "", PartnerHightPreferance = "";
    SharedPreferences sharedPreferences;
    String user_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_profile_step_4);

        // The same "options" file supplies both the user id sent with the post and the cached
        // profile JSON read further down; a missing id comes back as null.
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

        divorced_yes = findViewById(R.id.divorced_yes);
        divorced_yes.setOnClickListener(this);
        divorced_no = findViewById(R.id.divorced_no);
        divorced_no.setOnClickListener(this);

        child_yes = findViewById(R.id.child_yes);
        child_yes.setOnClickListener(this);
        child_no = findViewById(R.id.child_no);
        child_no.setOnClickListener(this);

        new_muslim_yes = findViewById(R.id.new_muslim_yes);
        new_muslim_yes.setOnClickListener(this);
        new_muslim_no = findViewById(R.id.new_muslim_no);
        new_muslim_no.setOnClickListener(this);

        non_british_yes = findViewById(R.id.non_british_yes);
        non_british_yes.setOnClickListener(this);
        non_british_no = findViewById(R.id.non_british_no);
        non_british_no.setOnClickListener(this);

        ethnicity_yes = findViewById(R.id.ethnicity_yes);
        ethnicity_yes.setOnClickListener(this);
        ethnicity_no = findViewById(R.id.ethnicity_no);
        ethnicity_no.setOnClickListener(this);

        build_slim = findViewById(R.id.build_slim);
        build_slim.setOnClickListener(this);

        build_average = findViewById(R.id.build_average);
        build_average.setOnClickListener(this);

        build_above_average = findViewById(R.id.build_above_average);
        build_above_average.setOnClickListener(this);

        age_range_edit = findViewById(R.id.age_range_edit);
        height_range_edit = findViewById(R.id.height_range_edit);

        String user_data_json = sharedPreferences.getString("user_data_json", null);

        try {
            JSONObject jsonObject = new JSONObject(user_data_json);
            // Every key below is read from the nested user_data object, not from the top level of
            // the cached JSON.
            JSONObject user_data_object = jsonObject.getJSONObject("user_data");
            // getString throws when a key is missing, so parsing stops at that key. Fields read
            // before it keep their values, the rest stay empty, and no later button gets
            // highlighted. A JSON null comes back as the text "null"; the isNull checks make it "".
            PartnerAgePreferance = user_data_object.getString("PartnerAgePreferance");
            PartnerHightPreferance = user_data_object.getString("PartnerHightPreferance");
            PartnerDivorcedStatus = user_data_object.getString("PartnerDivorcedStatus");
            PartnerChildrenStatus = user_data_object.getString("PartnerChildrenStatus");
            PartnerReligiousStatus = user_data_object.getString("PartnerReligiousStatus");
            PartnerCitizenStatus = user_data_object.getString("PartnerCitizenStatus");
            PartnerEthinicityStatus = user_data_object.getString("PartnerEthinicityStatus");
            PartnerWeight = user_data_object.getString("PartnerWeight");
            if(user_data_object.isNull("PartnerAgePreferance")) PartnerAgePreferance = "";
            if(user_data_object.isNull("PartnerHightPreferance")) PartnerHightPreferance = "";
            if(user_data_object.isNull("PartnerDivorcedStatus")) PartnerDivorcedStatus = "";
            if(user_data_object.isNull("PartnerChildrenStatus")) PartnerChildrenStatus = "";
            if(user_data_object.isNull("PartnerReligiousStatus")) PartnerReligiousStatus = "";
            if(user_data_object.isNull("PartnerCitizenStatus")) PartnerCitizenStatus = "";
            if(user_data_object.isNull("PartnerEthinicityStatus")) PartnerEthinicityStatus = "";
            if(user_data_object.isNull("PartnerWeight")) PartnerWeight = "";

            // Only highlighting happens here, because the fields already hold the loaded codes. A
            // stored code other than the ones tested leaves every button in its group grey, yet
            // the field is non-empty, so Continue accepts it and posts it unchanged.
            if(PartnerDivorcedStatus.equals("1")) {
                select_divorced(divorced_yes);
            } else if(PartnerDivorcedStatus.equals("2")) {
                select_divorced(divorced_no);
            }

            if(PartnerChildrenStatus.equals("1")) {
                select_child(child_yes);
            } else if(PartnerChildrenStatus.equals("2")){
                select_child(child_no);
            }

            if(PartnerReligiousStatus.equals("1")) {
                select_new_muslim(new_muslim_yes);
            } else if(PartnerReligiousStatus.equals("2")){
                select_new_muslim(new_muslim_no);
            }

            if(PartnerCitizenStatus.equals("1")) {
                select_non_british(non_british_yes);
            } else if(PartnerCitizenStatus.equals("2")){
                select_non_british(non_british_no);
            }

            if(PartnerEthinicityStatus.equals("1")) {
                select_diff_ethnicity(ethnicity_yes);
            } else if(PartnerEthinicityStatus.equals("2")){
                select_diff_ethnicity(ethnicity_no);
            }

            if(PartnerWeight.equals("1")) {
                select_build(build_slim);
            } else if(PartnerWeight.equals("2")){
                select_build(build_average);
            } else if(PartnerWeight.equals("3")){
                select_build(build_above_average);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Json parsing error: " + e.getMessage());
        }

        // These calls sit outside the try so they run even after a parse error, which leaves the
        // fields empty.
        age_range_edit.setText(PartnerAgePreferance);
        height_range_edit.setText(PartnerHightPreferance);
    }

    /**
     * Greys out both buttons of the pair and then highlights the given one, so at most one button
     * per group looks chosen. It does not change the posted code; onClick sets that separately.
     */
    public void select_divorced(Button button) {
        deselectButton(divorced_yes);
        deselectButton(divorced_no);
        selectButton(button);
    }

    public void select_child(Button button) {
        deselectButton(child_yes);
        deselectButton(child_no);
        selectButton(button);
    }

    public void select_new_muslim(Button button) {
        deselectButton(new_muslim_yes);
        deselectButton(new_muslim_no);
        selectButton(button);
    }

    public void select_non_british(Button button) {
        deselectButton(non_british_yes);
        deselectButton(non_british_no);
        selectButton(button);
    }

    public void select_diff_ethnicity(Button button) {
        deselectButton(ethnicity_yes);
        deselectButton(ethnicity_no);
        selectButton(button);
    }

    /**
     * Same pattern as the pairs, applied across the three build buttons.
     */
    public void select_build(Button button) {
        deselectButton(build_slim);
        deselectButton(build_average);
        deselectButton(build_above_average);
        selectButton(button);
    }

    /**
     * An active_color background with white text marks the chosen button; deselectButton restores
     * the two inactive colours.
     */
    public void selectButton(Button button) {
        button.setBackgroundColor(getResources().getColor(R.color.active_color));
        button.setTextColor(Color.WHITE);
    }

    public void deselectButton(Button button) {
        button.setBackgroundColor(getResources().getColor(R.color.inactive_color2));
        button.setTextColor(getResources().getColor(R.color.text_color_inactive));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Checks run in a fixed order and stop at the first gap, so the user sees one alert at a
        // time. For example, with no divorce answer and an empty age box, only the divorce alert
        // appears until a divorce answer is chosen. The range boxes are checked directly because
        // their fields are refreshed from the boxes only when the post runs.
        if(id == R.id.continue_btn) {
            if(PartnerDivorcedStatus.equals("")) {
                Utils.showAlert(UpdateProfileStep4Activity.this, "Info", "Please select Partner Divorce Status");
                return;
            }
            if(PartnerChildrenStatus.equals("")) {
                Utils.showAlert(UpdateProfileStep4Activity.this, "Info", "Please select Partner Children Status");
                return;
            }
            if(PartnerReligiousStatus.equals("")) {
                Utils.showAlert(UpdateProfileStep4Activity.this, "Info", "Please select Partner Religious Status");
                return;
            }
            if(PartnerCitizenStatus.equals("")) {
                Utils.showAlert(UpdateProfileStep4Activity.this, "Info", "Please select Partner Citizen Status");
                return;
            }
            if(PartnerEthinicityStatus.equals("")) {
                Utils.showAlert(UpdateProfileStep4Activity.this, "Info", "Please select Partner Ethinicity Status");
                return;
            }
            if(PartnerWeight.equals("")) {
                Utils.showAlert(UpdateProfileStep4Activity.this, "Info", "Please select Partner Build");
                return;
            }
            if(TextUtils.isEmpty(age_range_edit.getText())) {
                Utils.showAlert(UpdateProfileStep4Activity.this, "Info", "Please type age range");
                return;
            }
            if(TextUtils.isEmpty(height_range_edit.getText())) {
                Utils.showAlert(UpdateProfileStep4Activity.this, "Info", "Please type height range");
                return;
            }
            // Each tap creates a new task because an AsyncTask instance can be executed only once.
            // The non-cancelable dialog shown in onPreExecute covers the screen while the request
            // runs.
            new PostDataAsyncTask().execute();
        } else if(id == R.id.divorced_yes) {
            // The highlight and the code are set together, so what is shown matches what will be
            // posted.
            select_divorced(divorced_yes);
            PartnerDivorcedStatus = "1";
        } else if(id == R.id.divorced_no) {
            select_divorced(divorced_no);
            PartnerDivorcedStatus = "2";
        } else if(id == R.id.child_yes) {
            select_child(child_yes);
            PartnerChildrenStatus = "1";
        } else if(id == R.id.child_no) {
            select_child(child_no);
            PartnerChildrenStatus = "2";
        } else if(id == R.id.new_muslim_yes) {
            select_new_muslim(new_muslim_yes);
            PartnerReligiousStatus = "1";
        } else if(id == R.id.new_muslim_no) {
            select_new_muslim(new_muslim_no);
            PartnerReligiousStatus = "2";
        } else if(id == R.id.non_british_yes) {
            select_non_british(non_british_yes);
            PartnerCitizenStatus = "1";
        } else if(id == R.id.non_british_no) {
            select_non_british(non_british_no);
            PartnerCitizenStatus = "2";
        } else if(id == R.id.ethnicity_yes) {
            select_diff_ethnicity(ethnicity_yes);
            PartnerEthinicityStatus = "1";
        } else if(id == R.id.ethnicity_no) {
            select_diff_ethnicity(ethnicity_no);
            PartnerEthinicityStatus = "2";
        } else if(id == R.id.build_slim) {
            select_build(build_slim);
            PartnerWeight = "1";
        } else if(id == R.id.build_average) {
            select_build(build_average);
            PartnerWeight = "2";
        } else if(id == R.id.build_above_average) {
            select_build(build_above_average);
            PartnerWeight = "3";
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Finishing closes this step and returns to the screen below it in the back stack.
                finish();
                break;
        }
        // The super call still runs after home is handled, so its result, not true, is what gets
        // returned.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Posts all step 4 fields. The result is passed through success and message, not the return
     * value. If the request fails or the reply is not JSON, success stays false and the alert
     * says which went wrong.
     */
    public class PostDataAsyncTask extends AsyncTask<String, String, String> {
        /**
         * Written in doInBackground and read in onPostExecute. AsyncTask makes the background
         * writes visible to onPostExecute on the main thread.
         */
        Boolean success = false;
        String message = "";
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Stored in the activity field so that onPostExecute can dismiss this same dialog.
            // setCancelable(false) stops the back key from closing it while the request is in
            // flight.
            pDialog = new ProgressDialog(UpdateProfileStep4Activity.this, R.style.DialogTheme);
            pDialog.setMessage("Please wait...");
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... urls) {
            try {
                HttpClient client = new DefaultHttpClient();

                HttpPost post = new HttpPost("https://profiles.example/api/update_profile_step4.php");
                // The range boxes are copied into the fields at post time, so the server gets what
                // is currently typed rather than the values loaded in onCreate.
                PartnerAgePreferance = age_range_edit.getText().toString();
                PartnerHightPreferance = height_range_edit.getText().toString();

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(7);
                // Nine pairs in all: the user id and the eight preference codes or ranges, named
                // with the same keys that onCreate reads from user_data.
                nameValuePairs.add(new BasicNameValuePair("user_id", user_id));
                nameValuePairs.add(new BasicNameValuePair("PartnerDivorcedStatus", PartnerDivorcedStatus));
                nameValuePairs.add(new BasicNameValuePair("PartnerChildrenStatus", PartnerChildrenStatus));
                nameValuePairs.add(new BasicNameValuePair("PartnerReligiousStatus", PartnerReligiousStatus));
                nameValuePairs.add(new BasicNameValuePair("PartnerCitizenStatus", PartnerCitizenStatus));
                nameValuePairs.add(new BasicNameValuePair("PartnerEthinicityStatus", PartnerEthinicityStatus));
                nameValuePairs.add(new BasicNameValuePair("PartnerWeight", PartnerWeight));
                nameValuePairs.add(new BasicNameValuePair("PartnerAgePreferance", PartnerAgePreferance));
                nameValuePairs.add(new BasicNameValuePair("PartnerHightPreferance", PartnerHightPreferance));

                // Form-encoded as UTF-8 so that typed text outside ASCII reaches the server
                // intact.
                post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

                HttpResponse response = client.execute(post);
                HttpEntity httpEntity = response.getEntity();
                // With no response body, neither the flag nor the message changes, so success
                // stays false and the alert shows an empty message.
                if (httpEntity != null) {
                    String result = EntityUtils.toString(httpEntity).trim();
                    Log.v(TAG, "Response: " + result);
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // success is assigned before message is read. A reply with "success": true
                        // but no message key therefore still counts as success and opens the next
                        // step, even though message becomes PARSE_ERROR.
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
            // The return value is unused; onPostExecute reads the task's fields instead.
            return null;
        }

        @Override
        protected void onPostExecute(String response) {
            // Runs on the main thread after doInBackground, so it can dismiss the dialog and start
            // the next activity. This activity is not finished, so going back from step 5 returns
            // here.
            pDialog.dismiss();
            if(success) {
                startActivity(new Intent(UpdateProfileStep4Activity.this, UpdateProfileStep5Activity.class));
            } else {
                Utils.showAlert(UpdateProfileStep4Activity.this, "Info", message);
            }
        }
    }
}
