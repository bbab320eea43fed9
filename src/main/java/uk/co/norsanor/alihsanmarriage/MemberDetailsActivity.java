/*
 * Takes a member ID from the starting intent and posts it as the "ID" form field from a worker
 * thread. When the reply's success flag is true, the task keeps the reply's "member" object.
 * onPostExecute then fills the title and five text views from that object on the UI thread, or
 * shows an info alert if no member was kept. The fetch starts at the end of onCreate, after every
 * view has been looked up, so onPostExecute always has them.
 */
package uk.co.norsanor.alihsanmarriage;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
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

/**
 * Shows one member's details, fetched by the "ID" extra.
 */
public class MemberDetailsActivity extends AppCompatActivity {

    private String TAG = "MemberDetailsActivity";
    String ID;
    TextView nameTv, genderTv, ageTv, heightTv, occupationTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_details);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The navigation icon is set before setSupportActionBar. Pressing it arrives as
        // android.R.id.home in onOptionsItemSelected.
        toolbar.setNavigationIcon(R.drawable.baseline_arrow_back_white_24);
        setSupportActionBar(toolbar);

        ID = getIntent().getStringExtra("ID");

        nameTv = (TextView) findViewById(R.id.name);
        genderTv = (TextView) findViewById(R.id.gender);
        ageTv = (TextView) findViewById(R.id.age);
        heightTv = (TextView) findViewById(R.id.height);
        occupationTv = (TextView) findViewById(R.id.occupation);

        new GetDetailsAsyncTask().execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up only closes this screen, going back to whichever screen started it; the call to
            // super still runs afterwards.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    public class GetDetailsAsyncTask extends AsyncTask<String, String, String> {

        /**
         * Stays null after a network error, an unreadable reply or a false success flag.
         * onPostExecute checks for this null case.
         */
        JSONObject member;

        @Override
        protected String doInBackground(String... strings) {
            try {
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost("https://members-portal.example/api/member-details.php");

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
                nameValuePairs.add(new BasicNameValuePair("ID", ID));
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

                HttpResponse response = httpClient.execute(httpPost);
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    String res = EntityUtils.toString(entity).trim();
                    Log.v(TAG, "Response: " + res);
                    try {
                        JSONObject jsonObject = new JSONObject(res);
                        // getBoolean throws if the key is missing. That is caught as a parse error
                        // and leaves member null.
                        if (jsonObject.getBoolean("success")) {
                            member = jsonObject.getJSONObject("member");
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
        protected void onPostExecute(String result) {
            // In this case the views keep their layout text.
            if (member == null) {
                Utils.showAlert(MemberDetailsActivity.this, "Info", "Member details could not be loaded.");
                return;
            }
            // optString returns "" for a missing key, so absent fields show blank instead of
            // failing.
            getSupportActionBar().setTitle(member.optString("FullName"));
            nameTv.setText(member.optString("FullName"));
            genderTv.setText(member.optString("Gender"));
            ageTv.setText(member.optString("Age"));
            // optInt yields 0 when Height is missing or not a number. Utils.calculateHeight turns
            // the number into feet-and-inches text, such as 5' 4".
            heightTv.setText(Utils.calculateHeight(member.optInt("Height")));
            occupationTv.setText(member.optString("CurrentOccupation"));
        }
    }
}
