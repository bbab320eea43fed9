/*
 * Shows one of three member lists fetched from the server, and lets the options menu switch lists,
 * open profile completion or renewal, or log out. onCreate reads the logged-in user_id from the
 * "options" preferences, which the login screen writes before it starts this screen. Each load is
 * a new LoadMembersAsyncTask. It posts user_id and the list type from a worker thread, turns the
 * reply's "members" array into string maps, and hands them to a MemberListAdapter on the UI
 * thread. onResume starts a load, so the first list appears after onCreate and again whenever the
 * screen comes back.
 */
package uk.co.norsanor.alihsanmarriage;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The member's home: a list of members (type 0), of my interests (1) or of those interested in
 * me (2), chosen from the options menu. The shown list is loaded again on every resume.
 */
public class DashboardActivity extends AppCompatActivity {

    private String TAG = "DashboardActivity";
    SharedPreferences sharedPreferences;
    /**
     * Read once in onCreate. It is null when nothing is stored under "user_id", and it is sent as
     * is with every load.
     */
    String user_id;
    /**
     * Set by showList and read whenever a task is created. Because onResume reloads from it,
     * returning to this screen shows the list chosen last rather than list 0.
     */
    int type = 0;
    ListView members_list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        sharedPreferences = getSharedPreferences("options", Context.MODE_PRIVATE);
        user_id = sharedPreferences.getString("user_id", null);

        members_list = (ListView) findViewById(R.id.members_list);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs right after onCreate as well, so the first load of the screen starts here.
        new LoadMembersAsyncTask().execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_dashboard, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_members:
                showList(0);
                return true;
            case R.id.menu_my_interests:
                showList(1);
                return true;
            case R.id.menu_interested_in_me:
                showList(2);
                return true;
            case R.id.menu_complete_profile:
                startActivity(new Intent(this, UpdateProfileStep2Activity.class));
                return true;
            case R.id.menu_renew:
                Utils.showRenewDialog(this, "Renew", "Do you want to renew your plan?");
                return true;
            case R.id.menu_logout:
                Utils.logout(this);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The type must be stored before the task is created, because the new task copies it at
     * construction.
     */
    public void showList(int type) {
        this.type = type;
        new LoadMembersAsyncTask().execute();
    }

    public class LoadMembersAsyncTask extends AsyncTask<String, String, String> {

        /**
         * Copied at construction on the UI thread. A later showList call that starts another task
         * does not change what this task requests or the type it passes to the adapter.
         */
        int list_type = type;
        /**
         * Filled on the worker thread and read only in onPostExecute. It stays empty when the
         * request throws or the response has no entity, and the list then shows no rows.
         */
        ArrayList<HashMap<String, String>> list = new ArrayList<>();

        @Override
        protected String doInBackground(String... strings) {
            try {
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost("https://members-portal.example/api/members.php");

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("user_id", user_id));
                nameValuePairs.add(new BasicNameValuePair("type", String.valueOf(list_type)));
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

                HttpResponse response = httpClient.execute(httpPost);
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    String res = EntityUtils.toString(entity).trim();
                    Log.v(TAG, "Response: " + res);
                    try {
                        JSONArray members = new JSONObject(res).getJSONArray("members");
                        for (int i = 0; i < members.length(); i++) {
                            JSONObject node = members.getJSONObject(i);
                            HashMap<String, String> member = new HashMap<>();
                            // Every key of the member object is copied, not only FullName and Age.
                            // Other fields, such as "ID", therefore stay available from the
                            // adapter's items.
                            Iterator<String> keys = node.keys();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                member.put(key, node.getString(key));
                            }
                            list.add(member);
                        }
                    } catch (JSONException e) {
                        // A parse error ends the loop, and members added before it stay in the
                        // list.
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
            // Only two keys are bound: FullName to the name view and Age to the age view.
            // list_type is passed to the adapter along with the rows.
            String[] from = {"FullName", "Age"};
            int[] to = {R.id.name, R.id.age};
            members_list.setAdapter(new MemberListAdapter(DashboardActivity.this, list_type, list, R.layout.member_list_item, from, to));
        }
    }
}
