/*
 * Collects and edits the education, work, family and religious-practice step of a user profile,
 * prefilled from a JSON copy of the user kept in shared preferences, and then posts it to a
 * server. onCreate copies the stored JSON into the string fields, fills the EditTexts and
 * highlights each choice button whose code matches. A click on a choice button recolors its group
 * and sets the matching code field, so Continue validates and sends the code fields, not the
 * button colors. Continue checks the inputs in a fixed order, and then PostDataAsyncTask posts
 * them and opens UpdateProfileStep4Activity when the server reports success.
 */
package uk.co.norsanor.alihsanmarriage;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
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

/**
 * The activity is the click listener for all fifteen choice buttons and the continue button, and
 * onClick tells them apart by view id.
 */
public class UpdateProfileStep3Activity extends AppCompatActivity implements View.OnClickListener {

    String TAG = "UpdateProfileStep3";
    /**
     * Each line of buttons is one choice group, and the select_ helpers keep at most one button
     * per group highlighted.
     */
    Button edu_gcse, edu_under_gcse, edu_additional,
            edu_a_levels, edu_degree, edu_masters,
            married_yes, married_no,
            child_yes, child_no,
            parent_yes, parent_no,
            good, fair, poor;

    /**
     * Qualification, MaritialStatus, ChildrenStatus, LiveStatus and IslamicPractice hold the
     * chosen option code as a string, with "" meaning nothing is chosen yet. The other fields here
     * are only read in onCreate to prefill the EditTexts, because the task sends the current
     * EditText text instead.
     */
    String Qualification = "",
        HeigstLevelSubject = "",
        OtherEducation="",
        QualificationOther="",
        IslamicEducation="",
        CurrentOccupation="",
        CurrentEmployer="",
        MaritialStatus = "",
        MaritalDetails="",
        ChildrenStatus="",
        ChildrenDetails="",
        LiveStatus="",
        IslamicPractice="",
        InvolveIslamicWork="";

    EditText edu_other_edit, edu_other2_edit,
            highest_edu, edu_islamic,
            occupation_edit, employer_edit,
            married_edit, child_edit,
            islamic_involve_edit;

    /**
     * Created in the task's onPreExecute and dismissed in its onPostExecute, so it is only shown
     * while a post is running.
     */
    ProgressDialog pDialog;
    SharedPreferences sharedPreferences;
    String user_id;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_update_profile_step_3);


        sharedPreferences =
                getSharedPreferences("options", Context.MODE_PRIVATE);
        // Stays null if no user_id was ever stored, and is then sent as it is.
        user_id =
                sharedPreferences.getString("user_id", null);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.baseline_arrow_back_white_24);
        setSupportActionBar(toolbar);

        // The toolbar's own title is hidden so that the custom_title TextView is the only title
        // shown.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        TextView title = (TextView) findViewById(R.id.custom_title);
        title.setText("Complete Profile");

        Button continue_btn = (Button) findViewById(R.id.continue_btn);
        continue_btn.setOnClickListener(this);

        edu_gcse = (Button) findViewById(R.id.edu_gcse);
        edu_gcse.setOnClickListener(this);
        edu_under_gcse = (Button) findViewById(R.id.edu_under_gcse);
        edu_under_gcse.setOnClickListener(this);
        edu_additional = (Button) findViewById(R.id.edu_additional);
        edu_additional.setOnClickListener(this);
        edu_a_levels = (Button) findViewById(R.id.edu_a_levels);
        edu_a_levels.setOnClickListener(this);
        edu_degree = (Button) findViewById(R.id.edu_degree);
        edu_degree.setOnClickListener(this);
        edu_masters = (Button) findViewById(R.id.edu_masters);
        edu_masters.setOnClickListener(this);

        married_yes = (Button) findViewById(R.id.married_yes);
        married_yes.setOnClickListener(this);
        married_no = (Button) findViewById(R.id.married_no);
        married_no.setOnClickListener(this);

        child_yes = (Button) findViewById(R.id.child_yes);
        child_yes.setOnClickListener(this);
        child_no = (Button) findViewById(R.id.child_no);
        child_no.setOnClickListener(this);

        parent_yes = (Button) findViewById(R.id.parent_yes);
        parent_yes.setOnClickListener(this);
        parent_no = (Button) findViewById(R.id.parent_no);
        parent_no.setOnClickListener(this);

        good = (Button) findViewById(R.id.good);
        good.setOnClickListener(this);
        fair = (Button) findViewById(R.id.fair);
        fair.setOnClickListener(this);
        poor = (Button) findViewById(R.id.poor);
        poor.setOnClickListener(this);

        edu_other_edit = (EditText) findViewById(R.id.edu_other_edit);
        highest_edu = (EditText) findViewById(R.id.highest_edu);
        edu_other2_edit = (EditText) findViewById(R.id.edu_other2_edit);
        edu_islamic = (EditText) findViewById(R.id.edu_islamic);
        occupation_edit = (EditText) findViewById(R.id.occupation_edit);
        employer_edit = (EditText) findViewById(R.id.employer_edit);
        married_edit = (EditText) findViewById(R.id.married_edit);
        child_edit = (EditText) findViewById(R.id.child_edit);
        islamic_involve_edit = (EditText) findViewById(R.id.islamic_involve_edit);
        // The setText call during prefill also fires this watcher, so saved text appears
        // top-aligned at size 16 and not as a centered hint.
        islamic_involve_edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Top-aligned larger text once typed, centered small hint when empty
                if(s.length() > 0) {
                    islamic_involve_edit.setGravity(Gravity.TOP | Gravity.START);
                    islamic_involve_edit.setTextSize(16);
                }
                else {
                    islamic_involve_edit.setGravity(Gravity.CENTER);
                    islamic_involve_edit.setTextSize(10);
                }
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Prefill uses the user JSON that an earlier screen stored under user_data_json, with the
        // fields nested inside a user_data object.
        String jsonStr = sharedPreferences.getString("user_data_json", null);

        try {
            JSONObject obj = new JSONObject(jsonStr);
            JSONObject user = obj.getJSONObject("user_data");
            // Any missing key makes getString throw before the setText calls below run, so no
            // widget is prefilled and no button is highlighted. Fields that were read before the
            // missing key keep their values.
            Qualification = user.getString("Qualification");
            HeigstLevelSubject = user.getString("HeigstLevelSubject");
            OtherEducation = user.getString("OtherEducation");
            QualificationOther = user.getString("QualificationOther");
            IslamicEducation = user.getString("IslamicEducation");
            CurrentOccupation = user.getString("CurrentOccupation");
            CurrentEmployer = user.getString("CurrentEmployer");
            MaritialStatus = user.getString("MaritialStatus");
            MaritalDetails = user.getString("MaritalDetails");
            ChildrenStatus = user.getString("ChildrenStatus");
            ChildrenDetails = user.getString("ChildrenDetails");
            LiveStatus = user.getString("LiveStatus");
            IslamicPractice = user.getString("IslamicPractice");
            InvolveIslamicWork = user.getString("InvolveIslamicWork");

            // For a JSON null, org.json's getString returns the text "null". These checks turn
            // that text back into "", so the EditTexts stay empty and the code comparisons below
            // match nothing.
            if (user.isNull("Qualification"))
                Qualification = "";
            if (user.isNull("HeigstLevelSubject"))
                HeigstLevelSubject = "";
            if (user.isNull("OtherEducation"))
                OtherEducation = "";
            if (user.isNull("QualificationOther"))
                QualificationOther = "";
            if (user.isNull("IslamicEducation"))
                IslamicEducation = "";
            if (user.isNull("CurrentOccupation"))
                CurrentOccupation = "";
            if (user.isNull("CurrentEmployer"))
                CurrentEmployer = "";
            if (user.isNull("MaritialStatus"))
                MaritialStatus = "";
            if (user.isNull("MaritalDetails"))
                MaritalDetails = "";
            if (user.isNull("ChildrenStatus"))
                ChildrenStatus = "";
            if (user.isNull("ChildrenDetails"))
                ChildrenDetails = "";
            if (user.isNull("LiveStatus"))
                LiveStatus = "";
            if (user.isNull("IslamicPractice"))
                IslamicPractice = "";
            if (user.isNull("InvolveIslamicWork"))
                InvolveIslamicWork = "";

            edu_other_edit.setText(OtherEducation);
            highest_edu.setText(HeigstLevelSubject);
            edu_other2_edit.setText(QualificationOther);
            edu_islamic.setText(IslamicEducation);
            occupation_edit.setText(CurrentOccupation);
            employer_edit.setText(CurrentEmployer);
            married_edit.setText(MaritalDetails);
            child_edit.setText(ChildrenDetails);
            islamic_involve_edit.setText(InvolveIslamicWork);

            // This code-to-button mapping must match the one in onClick: 1 GCSE, 2 A-levels, 3
            // degree, 4 masters, 5 additional, 7 under GCSE. Any other non-empty code, such as
            // "6", highlights no button but still passes the Qualification check on Continue.
            if (Qualification.equals("1"))
            {
                select_edu(edu_gcse);
            }
            else if (Qualification.equals("2"))
            {
                select_edu(edu_a_levels);
            }
            else if (Qualification.equals("3"))
            {
                select_edu(edu_degree);
            }
            else if (Qualification.equals("4"))
            {
                select_edu(edu_masters);
            }
            else if (Qualification.equals("5"))
            {
                select_edu(edu_additional);
            }
            else if (Qualification.equals("7"))
            {
                select_edu(edu_under_gcse);
            }
            // For marital, children and living status, 1 selects the yes button and 2 selects the
            // no button. For Islamic practice, 1, 2 and 3 select good, fair and poor.
            if(MaritialStatus.equals("1"))
                select_marital_status(married_yes);
            else if(MaritialStatus.equals("2"))
                select_marital_status(married_no);
            if(ChildrenStatus.equals("1"))
                select_child_status(child_yes);
            else if(ChildrenStatus.equals("2"))
                select_child_status(child_no);
            if(LiveStatus.equals("1"))
                select_parent_status(parent_yes);
            else if(LiveStatus.equals("2"))
                select_parent_status(parent_no);
            if (IslamicPractice.equals("1"))
                select_islamic_status(good);
            else if (IslamicPractice.equals("2"))
                select_islamic_status(fair);
            else if (IslamicPractice.equals("3"))
                select_islamic_status(poor);
        }
        catch (JSONException e) {
            Log.e(TAG, "Json parsing error: " + e.getMessage());
        }
    }

    /**
     * Resets all six education buttons and then highlights sel, so a new choice clears the earlier
     * one. sel should be one of the six buttons.
     */
    public void select_edu(Button sel)
    {
        deselectButton(edu_under_gcse);
        deselectButton(edu_gcse);
        deselectButton(edu_a_levels);
        deselectButton(edu_degree);
        deselectButton(edu_masters);
        deselectButton(edu_additional);

        selectButton(sel);
    }
    /**
     * Works like select_edu, but only for the married yes and no pair.
     */
    public void select_marital_status(Button sel)
    {
        deselectButton(married_yes);
        deselectButton(married_no);

        selectButton(sel);
    }
    /**
     * Works like select_edu, but only for the children yes and no pair.
     */
    public void select_child_status(Button sel)
    {
        deselectButton(child_yes);
        deselectButton(child_no);

        selectButton(sel);
    }
    /**
     * Works like select_edu, but only for the parent yes and no pair, whose code is stored in
     * LiveStatus.
     */
    public void select_parent_status(Button sel)
    {
        deselectButton(parent_yes);
        deselectButton(parent_no);

        selectButton(sel);
    }
    /**
     * Works like select_edu, but for the three-way good, fair and poor group.
     */
    public void select_islamic_status(Button sel)
    {
        deselectButton(good);
        deselectButton(fair);
        deselectButton(poor);

        selectButton(sel);
    }
    /**
     * A selected button is shown as white text on active_color. These two colors are the only
     * visible sign of a selection.
     */
    public void selectButton(Button sel)
    {
        sel.setBackgroundColor(getResources().getColor(R.color.active_color));
        sel.setTextColor(Color.WHITE);
    }
    /**
     * Restores the inactive background and text colors. Every select_ helper calls this on each
     * button of its group before selecting one.
     */
    public void deselectButton(Button des)
    {
        des.setBackgroundColor(getResources().getColor(R.color.inactive_color2));
        des.setTextColor(getResources().getColor(R.color.text_color_inactive));
    }
    @Override
    public void onClick(View v) {
        // Continue runs validation and the post. Every other id is a choice button that recolors
        // its group and records the code for that group.
        int id = v.getId();
        if (id == R.id.continue_btn) {

            // The checks run in the order the form is laid out. The first one that fails shows an
            // alert and returns, so only one problem is reported per tap. OtherEducation,
            // QualificationOther, MaritalDetails and ChildrenDetails are never checked and may be
            // sent empty.
            if(Qualification.equals(""))
            {
                Utils.showAlert(this, "Info", "Please select Qualification");
                return;
            }
            // Text checks also mark the EditText with setError, while choice checks only show the
            // alert because a button group has no error slot.
            if (TextUtils.isEmpty(highest_edu.getText())) {
                highest_edu.setError("This field is required!");
                Utils.showAlert(this, "Info", "Please type highest level of study");
                return;
            }
            if (TextUtils.isEmpty(edu_islamic.getText())) {
                edu_islamic.setError("This field is required!");
                Utils.showAlert(this, "Info", "Please type islamic education");
                return;
            }
            if (TextUtils.isEmpty(occupation_edit.getText())) {
                occupation_edit.setError("This field is required!");
                Utils.showAlert(this, "Info", "Please type Current Occupation");
                return;
            }
            if (TextUtils.isEmpty(employer_edit.getText())) {
                employer_edit.setError("This field is required!");
                Utils.showAlert(this, "Info", "Please type Current Employer");
                return;
            }
            if(MaritialStatus.equals(""))
            {
                Utils.showAlert(this, "Info", "Please select Maritial Status");
                return;
            }
            if(ChildrenStatus.equals(""))
            {
                Utils.showAlert(this, "Info", "Please select Children Status");
                return;
            }
            if(LiveStatus.equals(""))
            {
                Utils.showAlert(this, "Info", "Please select Live Status");
                return;
            }
            if(IslamicPractice.equals(""))
            {
                Utils.showAlert(this, "Info", "Please select Islamic Practice Status");
                return;
            }
            if (TextUtils.isEmpty(islamic_involve_edit.getText())) {
                islamic_involve_edit.setError("This field is required!");
                Utils.showAlert(this, "Info", "Please type something about your involvement in any islamic organisation");
                return;
            }
            // The task is constructed here on the UI thread, and its field initializers copy the
            // EditText text at the moment of this tap.
            new PostDataAsyncTask().execute();

        }
        else if (id == R.id.edu_under_gcse) {
            // Each branch recolors the group first and then stores the code. The codes must stay
            // in step with the prefill mapping in onCreate.
            select_edu(edu_under_gcse);
            Qualification = "7";
        } else if (id == R.id.edu_gcse) {
            select_edu(edu_gcse);
            Qualification = "1";
        } else if (id == R.id.edu_a_levels) {
            select_edu(edu_a_levels);
            Qualification = "2";
        } else if (id == R.id.edu_degree) {
            select_edu(edu_degree);
            Qualification = "3";
        } else if (id == R.id.edu_masters) {
            select_edu(edu_masters);
            Qualification = "4";
        } else if (id == R.id.edu_additional) {
            select_edu(edu_additional);
            Qualification = "5";
        } else if (id == R.id.married_yes) {
            select_marital_status(married_yes);
            MaritialStatus = "1";
        } else if (id == R.id.married_no) {
            select_marital_status(married_no);
            MaritialStatus = "2";
        } else if (id == R.id.child_yes) {
            select_child_status(child_yes);
            ChildrenStatus = "1";
        } else if (id == R.id.child_no) {
            select_child_status(child_no);
            ChildrenStatus = "2";
        } else if (id == R.id.parent_yes) {
            select_parent_status(parent_yes);
            LiveStatus = "1";
        } else if (id == R.id.parent_no) {
            select_parent_status(parent_no);
            LiveStatus = "2";
        }
        else if (id == R.id.good) {
            select_islamic_status(good);
            IslamicPractice = "1";
        }
        else if (id == R.id.fair) {
            select_islamic_status(fair);
            IslamicPractice = "2";
        }
        else if (id == R.id.poor) {
            select_islamic_status(poor);
            IslamicPractice = "3";
        }

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar back arrow closes this screen and returns to the previous one. Other items
        // go straight to the superclass.
        if (item.getItemId() == android.R.id.home) finish();
        return super.onOptionsItemSelected(item);
    }
    /**
     * The results pass from doInBackground to onPostExecute through the success and message
     * fields, not through the String result, which is always null.
     */
    public class PostDataAsyncTask extends AsyncTask<String, String, String> {
        /**
         * success stays false if the request throws, returns no body or returns non-JSON. A failed
         * request or a non-JSON reply puts its reason in message for the alert.
         */
        Boolean success = false;
        String message = "";
        /**
         * These initializers run when the task is constructed in onClick, on the UI thread, so the
         * background thread reads plain strings and never touches views. They shadow the outer
         * fields of the same names, so those keys send the typed text. The choice codes and
         * user_id are read from the outer activity.
         */
        String HeigstLevelSubject = highest_edu.getText().toString();
        String OtherEducation = edu_other_edit.getText().toString();
        String QualificationOther = edu_other2_edit.getText().toString();
        String IslamicEducation = edu_islamic.getText().toString();
        String CurrentOccupation = occupation_edit.getText().toString();
        String CurrentEmployer = employer_edit.getText().toString();
        String MaritalDetails = married_edit.getText().toString();
        String ChildrenDetails = child_edit.getText().toString();
        String InvolveIslamicWork = islamic_involve_edit.getText().toString();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Not cancelable, so the user cannot tap Continue again or change choices while the
            // post is running.
            pDialog = new ProgressDialog(UpdateProfileStep3Activity.this, R.style.DialogTheme);
            pDialog.setMessage("Please wait...");
            pDialog.setCancelable(false);

            pDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {

            try {
                HttpClient httpclient = new DefaultHttpClient();

                // The request is a form POST built from the user id, the five choice codes and the
                // nine text inputs.
                HttpPost httppost = new HttpPost("https://matchapp.example/api/update_profile_step3.php");

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(10);

                nameValuePairs.add(new BasicNameValuePair("user_id", user_id));
                nameValuePairs.add(new BasicNameValuePair("Qualification", Qualification));
                nameValuePairs.add(new BasicNameValuePair("HeigstLevelSubject", HeigstLevelSubject));
                nameValuePairs.add(new BasicNameValuePair("OtherEducation", OtherEducation));
                nameValuePairs.add(new BasicNameValuePair("QualificationOther", QualificationOther));
                nameValuePairs.add(new BasicNameValuePair("IslamicEducation", IslamicEducation));
                nameValuePairs.add(new BasicNameValuePair("CurrentOccupation", CurrentOccupation));
                nameValuePairs.add(new BasicNameValuePair("CurrentEmployer", CurrentEmployer));
                nameValuePairs.add(new BasicNameValuePair("MaritialStatus", MaritialStatus));
                nameValuePairs.add(new BasicNameValuePair("MaritalDetails", MaritalDetails));
                nameValuePairs.add(new BasicNameValuePair("ChildrenStatus", ChildrenStatus));
                nameValuePairs.add(new BasicNameValuePair("ChildrenDetails", ChildrenDetails));
                nameValuePairs.add(new BasicNameValuePair("LiveStatus", LiveStatus));
                nameValuePairs.add(new BasicNameValuePair("IslamicPractice", IslamicPractice));
                nameValuePairs.add(new BasicNameValuePair("InvolveIslamicWork", InvolveIslamicWork));




                // The fifteen pairs are URL-encoded as UTF-8, so non-ASCII text in the free-text
                // fields keeps its characters.
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

                // This blocks until the server replies or the connection fails, which is why it
                // runs in doInBackground and not on the UI thread.
                HttpResponse response = httpclient.execute(httppost);
                HttpEntity entity = response.getEntity();

                if (entity != null) {
                    // trim removes surrounding whitespace, such as a trailing newline, from the
                    // body before it is parsed as JSON.
                    String responseStr = EntityUtils.toString(entity).trim();
                    Log.v(TAG, "Response: " +  responseStr);

                    try {
                        JSONObject jsonObject = new JSONObject(responseStr);

                        // success is assigned before message is read. A reply such as
                        // {"success":true} with no message still sets success to true, and message
                        // becomes PARSE_ERROR, so onPostExecute still opens step 4.
                        success = jsonObject.getBoolean("success");
                        message = jsonObject.getString("message");

                    } catch (JSONException e) {
                        Log.e(TAG, "Json parsing error: " + e.getMessage());
                        message = Utils.PARSE_ERROR;
                    }
                }

            } catch (ClientProtocolException e) {
                // ClientProtocolException is an IOException, so both catches set the same
                // NETWORK_ERROR message, and success stays false.
                e.printStackTrace();
                message = Utils.NETWORK_ERROR;
            } catch (IOException e) {
                e.printStackTrace();
                message = Utils.NETWORK_ERROR;
            }

            // The return value is not used, because onPostExecute reads the task fields instead.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {

            // Runs on the UI thread after doInBackground has finished, so it can safely dismiss
            // the dialog and start the next activity.
            pDialog.dismiss();
            if(success)
            {
                // Step 4 is started without finishing this activity, so going back from step 4
                // returns to this filled-in form.
                Intent intent = new Intent(UpdateProfileStep3Activity.this, UpdateProfileStep4Activity.class);
                startActivity(intent);
            }
            else
            {
                // This alert shows the server's message, PARSE_ERROR or NETWORK_ERROR, depending
                // on where the post stopped.
                Utils.showAlert(UpdateProfileStep3Activity.this, "Info", message);
            }
        }
    }
}
