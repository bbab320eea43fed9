/*
 * Binds each member map in the list to a row view, colours the row by the member's gender, and
 * wires its buttons according to the integer mode passed in (0, 1 or 2). A click copies the tapped
 * member's ID (and, for the send-interest button, also the gender) into adapter fields, then
 * starts one of four AsyncTasks. Each task POSTs two form fields to a web API, reads a JSON reply
 * in the background, and reacts on the UI thread with alerts, preference flags or a new
 * EmptyActivity. All tasks share one ProgressDialog, the "options" SharedPreferences and the
 * viewer id read at construction. Sending interest takes two steps: GetInterestStatus runs first,
 * and only when it finds neither incoming nor outgoing interest does it offer the confirm dialog
 * that starts SendInterest.
 */
package uk.co.norsanor.alihsanmarriage;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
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

public class MemberListAdapter extends SimpleAdapter {


    /**
     * Used for resources and colours, for building dialogs, and for starting MemberDetailsActivity
     * and EmptyActivity.
     */
    Context context;

    /**
     * The same list handed to the super constructor, so a position in getView indexes both
     * consistently; rows are read by the keys "Gender", "ID", "Status" and "interest_sent".
     */
    ArrayList<HashMap<String, String>> arrayList;

    /**
     * One dialog is shared by every task: each onPreExecute sets its message and shows it, and the
     * matching onPostExecute dismisses it.
     */
    ProgressDialog progressDialog;
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;

    /**
     * Filled once in the constructor; the id falls back to "0" and the gender to an empty string
     * when nothing is stored.
     */
    String viewer_id;
    String viewer_gender;

    /**
     * Written by the click handlers and read by the tasks, so a task always sends whichever row
     * was clicked last before it runs.
     */
    String viewing_id;
    String viewing_gender;

    /**
     * Selects the row behaviour: 0 shows Send Interest or Interest Sent, 1 shows Remove Interest
     * with a cancel confirm, and 2 hides the send button and shows the decline button.
     */
    Integer type = 0;

    /**
     * Written by GetInterestStatus on its background thread and read in its onPostExecute.
     */
    String status;
    LayoutInflater inflater;


    public MemberListAdapter(Context context, int type, ArrayList<HashMap<String, String>> arrayList, int resource, String[] from, int[] to) {
        super(context, arrayList, resource, from, to);

        this.context = context;
        this.arrayList = arrayList;
        this.type = type;

        LayoutInflater.from(context);

        // Preferences named "options" in private mode; the tasks later edit this same object to
        // record their results.
        sharedPreferences = context.getSharedPreferences("options", Context.MODE_PRIVATE);
        viewer_id = sharedPreferences.getString("user_id", "0");
        viewer_gender = sharedPreferences.getString("user_gender", "");

        // Created once here and reused by every task.
        progressDialog = new ProgressDialog(context, R.style.DialogTheme);
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The super call binds the from/to columns and may hand back a recycled convertView, so
        // the gender block below sets all six coloured elements on every call.
        View view = super.getView(position, convertView, parent);

        // Precondition: each map must hold "Gender", because gender.equals below throws on null;
        // in mode 2 it must also hold "Status".
        final HashMap<String, String> member = arrayList.get(position);
        final String gender = member.get("Gender");
        final String ID = member.get("ID");
        final String interest_status = member.get("Status");
        final String interest_sent = member.get("interest_sent");

        // The tag takes the form gender#id, e.g. "Female#42", the same format SendInterest writes
        // to the "interest_sent_to" preference.
        view.setTag(gender+"#"+ID);

        ImageView user_icon = view.findViewById(R.id.user_icon);
        Button view_details = view.findViewById(R.id.view_details);
        final Button send_interest = view.findViewById(R.id.send_interest);
        final Button decline_interest = view.findViewById(R.id.decline_interest);
        ImageView view_details_icon = view.findViewById(R.id.view_details_icon);
        final ImageView send_interest_icon = view.findViewById(R.id.send_interest_icon);

        send_interest.setTag(ID);

        // Any value other than "Female", including an empty string, takes the male colours and
        // blue icons.
        if(gender.equals("Female")){
            user_icon.setImageResource(R.drawable.female_icon);
            view_details.setTextColor(context.getResources().getColor(R.color.female));
            send_interest.setTextColor(context.getResources().getColor(R.color.female));
            decline_interest.setTextColor(context.getResources().getColor(R.color.female));
            view_details_icon.setImageDrawable(context.getResources().getDrawable(R.drawable.view_details_icon_red));
            send_interest_icon.setImageDrawable(context.getResources().getDrawable(R.drawable.send_interest_icon_red));
        } else {
            user_icon.setImageResource(R.drawable.male_icon);
            view_details.setTextColor(context.getResources().getColor(R.color.male));
            send_interest.setTextColor(context.getResources().getColor(R.color.male));
            decline_interest.setTextColor(context.getResources().getColor(R.color.male));
            view_details_icon.setImageDrawable(context.getResources().getDrawable(R.drawable.view_details_icon_blue));
            send_interest_icon.setImageDrawable(context.getResources().getDrawable(R.drawable.send_interest_icon_blue));
        }

        // The button and the row body below both open the details screen, passing the member ID as
        // the "ID" extra.
        view_details.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent i = new Intent(context, MemberDetailsActivity.class);
                i.putExtra("ID", ID);
                context.startActivity(i);

            }

        });

        view.findViewById(R.id.item_body).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent i = new Intent(context, MemberDetailsActivity.class);
                i.putExtra("ID", ID);
                context.startActivity(i);

            }

        });

        // Only mode 0 sets the label here; interest_sent is compared as the text "true", so a
        // missing key counts as not sent.
        if(type.equals(0)) {

            if (interest_sent != null && interest_sent.equals("true")) {

                send_interest.setText("Interest Sent");

                // This test is on "Male", so any gender value other than "Male" gets the red
                // filled icon.
                if (gender.equals("Male")) {
                    send_interest_icon.setImageDrawable(context.getResources().getDrawable(R.drawable.send_interest_icon_blue_fill));
                } else {
                    send_interest_icon.setImageDrawable(context.getResources().getDrawable(R.drawable.send_interest_icon_red_fill));
                }

            } else {
                send_interest.setText("Send Interest");
            }
        }

        send_interest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The handlers and tasks read these adapter fields rather than the row's final
                // locals, so they are set before any task starts.
                viewing_id = ID;
                viewing_gender = gender;

                if(type.equals(0)){

                    // Checks run in order: already sent, then same gender, and only then a server
                    // round trip; with the default empty viewer gender the same-gender check never
                    // matches a "Male" or "Female" row.
                    if(interest_sent != null && interest_sent.equals("true")) {

                        Utils.showAlert(context, "Info", "You already sent interest to this user!");

                    } else if(viewer_gender.equals(viewing_gender)) {

                        Utils.showAlert(context, "Info", "You can't send interest to same gender!");

                    } else {

                        // Queries the server first; SendInterest starts only from that task's
                        // confirm dialog.
                        new GetInterestStatus().execute();
                    }

                } else if(type.equals(1)) {

                    // Mode 1: because the dialog cannot be cancelled, the user must pick YES,
                    // which starts CancelInterest, or NO, which does nothing.
                    AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);

                    builder.setTitle("Please Confirm").setMessage("Are you sure that you want to cancel the interest?").setCancelable(false).setPositiveButton("YES", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            new CancelInterest().execute();

                        }

                    }).setNegativeButton("NO", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                        }

                    });

                    AlertDialog alert = builder.create();
                    alert.show();

                }

            }

        });

        // Only the ID is stored here; DeclineInterest sends just viewing_id and viewer_id.
        decline_interest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                viewing_id = ID;

                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);

                builder.setTitle("Please Confirm").setMessage("Are you sure that you want to decline the interest?").setCancelable(false).setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        new DeclineInterest().execute();

                    }
                }).setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

                AlertDialog alert = builder.create();
                alert.show();


            }
        });

        // Runs after the listeners are set; in mode 1 the label is replaced on every bind.
        if(type.equals(1)) {

            send_interest.setText("Remove Interest");

        } else if(type.equals(2)) {

            // Mode 2 swaps the send button for the decline button, though the icon it updates is
            // send_interest_icon.
            send_interest.setVisibility(View.GONE);
            decline_interest.setVisibility(View.VISIBLE);

            // A status of "1" enables declining with a gender-coloured icon; any other value
            // disables the button and shows the gray icon.
            if (interest_status.equals("1")) {

                decline_interest.setEnabled(true);

                if(gender.equals("Female")){
                    send_interest_icon.setImageDrawable(context.getResources().getDrawable(R.drawable.decline_icon_red));
                } else {
                    send_interest_icon.setImageDrawable(context.getResources().getDrawable(R.drawable.decline_icon_blue));
                }

            } else {

                decline_interest.setEnabled(false);
                send_interest_icon.setImageDrawable(context.getResources().getDrawable(R.drawable.decline_icon_gray));

            }

        }

        return view;

    }


    /**
     * Posts a new interest from the viewer to the clicked member and records success in a
     * preference.
     */
    private class SendInterest extends AsyncTask<String, String, JSONObject> {

        /**
         * Stays false unless the reply parses and its "success" field is true, so a network error,
         * an empty entity or a bad JSON reply all end in the failure alert.
         */
        Boolean interest_success = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setMessage("Sending interest...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected JSONObject doInBackground(String... strings) {

            String url = "https://members-portal.example/api/send-interest.php";

            try {

                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(url);

                // Two form fields: with viewer 10 tapping member 42, the body is
                // interest_to=42&interest_from=10, encoded as UTF-8.
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("interest_to", viewing_id));
                nameValuePairs.add(new BasicNameValuePair("interest_from", viewer_id));

                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

                HttpResponse response = httpClient.execute(httpPost);

                HttpEntity responseEntity = response.getEntity();

                if(responseEntity != null) {

                    // Whitespace is trimmed before parsing so padding around the JSON body does
                    // not break the parse.
                    String res = EntityUtils.toString(responseEntity).trim();

                    try {

                        JSONObject jsonObject = new JSONObject(res);
                        // getBoolean throws JSONException when the key is absent or not a boolean;
                        // that is caught below, leaving the flag false.
                        interest_success = jsonObject.getBoolean("success");

                    } catch (JSONException exc) {

                    }

                }

            } catch (ClientProtocolException e) {

                    e.printStackTrace();

            } catch (IOException e) {

                e.printStackTrace();

            }

            // The result always goes back through the interest_success field, never through the
            // return value.
            return null;
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            super.onPostExecute(response);

            progressDialog.dismiss();

            if(interest_success) {

                editor = sharedPreferences.edit();
                // Stores the member as gender#id, e.g. "Male#42", using the values captured at
                // click time.
                editor.putString("interest_sent_to", viewing_gender+"#"+viewing_id);
                editor.apply();

                Utils.showAlert(context, "Info", "Your interest to the profile submitted successfully!");

                // Opened right after the success alert is shown.
                Intent i = new Intent(context, EmptyActivity.class);
                context.startActivity(i);

            } else {

                Utils.showAlert(context, "Info", "Your interest to the profile could not be sent. Please try again.");

            }

        }

    }


    /**
     * Asks the server whether interest already exists in either direction between the viewer and
     * the clicked member, before any send is offered.
     */
    private class GetInterestStatus extends AsyncTask<String, String, JSONObject> {

        Boolean incoming_interest = false;
        Boolean outgoing_interest = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setMessage("Checking status...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected JSONObject doInBackground(String... strings) {

            String url = "https://members-portal.example/api/member-details-interest-check.php";

            try {

                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(url);

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                // This endpoint names its fields viewing_id and viewer_id, unlike the to/from
                // names used by the other three tasks.
                nameValuePairs.add(new BasicNameValuePair("viewing_id", viewing_id));
                nameValuePairs.add(new BasicNameValuePair("viewer_id", viewer_id));

                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

                HttpResponse response = httpClient.execute(httpPost);

                HttpEntity responseEntity = response.getEntity();

                if(responseEntity != null) {

                    String res = EntityUtils.toString(responseEntity).trim();

                    try {

                        JSONObject jsonObject = new JSONObject(res);
                        incoming_interest = jsonObject.getBoolean("incoming");
                        outgoing_interest = jsonObject.getBoolean("outgoing");
                        // The status is kept in the adapter field so onPostExecute can read it.
                        status = jsonObject.getString("status");

                    } catch (JSONException exc) {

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
        protected void onPostExecute(JSONObject response) {

            super.onPostExecute(response);
            progressDialog.dismiss();

            // Incoming interest is checked first, so if both flags are true only the incoming
            // message shows; for either flag a status other than "1", "2", "3" or "7" shows no
            // alert. If the request or parse fails, both flags stay false and the flow reaches the
            // confirm dialog below, just as when no interest exists.
            if(incoming_interest) {

                if(status.equals("1")) {

                    Utils.showAlert(context, "Info", "This profile is interested about you. Click on 'View Details' to Accept/Decline interest.");

                } else if(status.equals("2")) {

                    Utils.showAlert(context, "Info", "You already accepted this profile's interest.");

                } else if(status.equals("3")) {

                    Utils.showAlert(context, "Info", "You already declined this profile's interest.");

                } else if(status.equals("7")) {

                    Utils.showAlert(context, "Info", "Interest cancelled.");

                }

            } else if(outgoing_interest) {

                if(status.equals("1")) {

                    Utils.showAlert(context, "Info", "Your already shown interest to this user.");

                } else if(status.equals("2")) {

                    Utils.showAlert(context, "Info", "This profile has already accepted your interest.");

                } else if(status.equals("3")) {

                    Utils.showAlert(context, "Info", "This profile has already declined your interest.");

                } else if(status.equals("7")) {

                    Utils.showAlert(context, "Info", "Interest cancelled.");

                }

            } else {

                // Neither direction has interest, so the user confirms before SendInterest runs;
                // NO does nothing.
                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);

                builder.setTitle("Please Confirm").setMessage("Are you sure that you want to send interest to this profile?").setCancelable(false).setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {


                        new SendInterest().execute();



                    }

                }).setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }

                });

                AlertDialog alert = builder.create();
                alert.show();





            }

        }

    }


    /**
     * Removes the viewer's interest in the clicked member by posting cancel_to = viewing_id and
     * cancel_from = viewer_id.
     */
    private class CancelInterest extends AsyncTask<String, String, JSONObject> {

        /**
         * Follows the same rule as SendInterest: false unless the JSON reply holds "success" as
         * true.
         */
        Boolean interest_success = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setMessage("Please wait...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected JSONObject doInBackground(String... strings) {

            String url = "https://members-portal.example/api/remove-interest.php";

            try {

                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(url);

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("cancel_to", viewing_id));
                nameValuePairs.add(new BasicNameValuePair("cancel_from", viewer_id));

                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

                HttpResponse response = httpClient.execute(httpPost);

                HttpEntity responseEntity = response.getEntity();

                if(responseEntity != null) {

                    String res = EntityUtils.toString(responseEntity).trim();

                    try {

                        JSONObject jsonObject = new JSONObject(res);
                        interest_success = jsonObject.getBoolean("success");

                    } catch (JSONException exc) {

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
        protected void onPostExecute(JSONObject response) {
            super.onPostExecute(response);

            progressDialog.dismiss();

            if(interest_success) {

                editor = sharedPreferences.edit();
                // A flag for other screens, set only when the server reports success.
                editor.putBoolean("my_interest_updated", true);
                editor.apply();

                // Here the activity starts before the alert is shown, the reverse of the order in
                // SendInterest.
                Intent i = new Intent(context, EmptyActivity.class);
                context.startActivity(i);

                Utils.showAlert(context, "Info", "Your interest to the profile cancelled successfully!");
            } else {

                Utils.showAlert(context, "Info", "Your interest to the profile could not be cancelled. Please try again.");

            }

        }

    }


    /**
     * Declines interest the clicked member sent to the viewer by posting decline_to = viewing_id
     * and decline_from = viewer_id.
     */
    private class DeclineInterest extends AsyncTask<String, String, JSONObject> {

        /**
         * Any failure to reach the server or parse "success" leaves this false and shows the
         * failure alert.
         */
        Boolean interest_success = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setMessage("Please wait...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected JSONObject doInBackground(String... strings) {

            String url = "https://members-portal.example/api/decline-interest.php";

            try {

                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(url);

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("decline_to", viewing_id));
                nameValuePairs.add(new BasicNameValuePair("decline_from", viewer_id));

                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

                HttpResponse response = httpClient.execute(httpPost);

                HttpEntity responseEntity = response.getEntity();

                if(responseEntity != null) {

                    String res = EntityUtils.toString(responseEntity).trim();

                    try {

                        JSONObject jsonObject = new JSONObject(res);
                        interest_success = jsonObject.getBoolean("success");

                    } catch (JSONException exc) {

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
        protected void onPostExecute(JSONObject response) {
            super.onPostExecute(response);

            progressDialog.dismiss();

            if(interest_success) {

                editor = sharedPreferences.edit();
                // Set only on success, as in CancelInterest but under the key
                // "interested_in_me_updated".
                editor.putBoolean("interested_in_me_updated", true);
                editor.apply();

                Intent i = new Intent(context, EmptyActivity.class);
                context.startActivity(i);

                Utils.showAlert(context, "Info", "The Interest declined successfully!");
            } else {

                Utils.showAlert(context, "Info", "The Interest could not be declined. Please try again.");

            }

        }

    }

}
