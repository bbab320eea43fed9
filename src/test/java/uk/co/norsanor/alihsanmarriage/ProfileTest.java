package uk.co.norsanor.alihsanmarriage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.AlertDialog;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;

/** Complete Profile, steps 2 to 6, as Aisha (ID 1) after logging in. */
public class ProfileTest extends PortalTestCase {

    Map<String, String> aisha;

    @Before
    public void stored() {
        aisha = portal.user("1");
        aisha.put("FatherName", "Abdul Rahman");
        aisha.put("PartnerAgePreferance", "28-35");
        aisha.put("BreifDescriptionYourself", "Calm and kind");
        assertNotNull(login("aisha", "aisha123"));
    }

    /** Sets (null: drops) a field of the cached login reply, as a server could have sent it. */
    static void cache(String field, Object value) throws JSONException {
        JSONObject reply = new JSONObject(prefs("options").getString("user_data_json", null));
        reply.getJSONObject("user_data").put(field, value);
        prefs("options").edit().putString("user_data_json", reply.toString()).commit();
    }

    @Test
    public void step2PostsTheFamilyDetails() throws JSONException {
        cache("BrotherSisterEdu", JSONObject.NULL);
        UpdateProfileStep2Activity step = Robolectric.setupActivity(UpdateProfileStep2Activity.class);
        assertEquals("Abdul Rahman", text(step, R.id.father_edit));
        assertEquals("", text(step, R.id.siblings_details_edit));
        click(step, R.id.continue_btn);
        assertEquals("Please type Name of Guardian/Wali", alertMessage());

        int[] fields = {R.id.wali_name_edit, R.id.wali_relation_edit, R.id.wali_mobile_edit, R.id.wali_home_phone_edit,
                R.id.mother_edit, R.id.num_brothers_edit, R.id.num_sisters_edit, R.id.serial_edit,
                R.id.siblings_details_edit, R.id.extra_details_edit};
        for (int id : fields) type(step, id, "2");
        type(step, R.id.wali_name_edit, "Hamid Rahman");
        click(step, R.id.continue_btn);
        assertEquals("Hamid Rahman", aisha.get("ContactName"));
        assertEquals("Abdul Rahman", aisha.get("FatherName"));
        assertEquals("2", aisha.get("NoofSister"));
        assertStarted(UpdateProfileStep3Activity.class, nextStarted(step));
    }

    @Test
    public void step3PostsEducationAndStatus() throws JSONException {
        cache("MaritialStatus", JSONObject.NULL);
        UpdateProfileStep3Activity step = Robolectric.setupActivity(UpdateProfileStep3Activity.class);
        assertEquals("Teacher", text(step, R.id.occupation_edit));
        click(step, R.id.continue_btn);
        assertEquals("Please select Qualification", alertMessage());

        click(step, R.id.edu_degree);
        type(step, R.id.highest_edu, "Mathematics");
        type(step, R.id.edu_islamic, "Tajweed");
        type(step, R.id.employer_edit, "City School");
        click(step, R.id.child_no);
        click(step, R.id.parent_yes);
        click(step, R.id.continue_btn);
        assertEquals("Please select Maritial Status", alertMessage());
        click(step, R.id.married_no);
        click(step, R.id.continue_btn);
        assertEquals("Please select Islamic Practice Status", alertMessage());

        click(step, R.id.good);
        type(step, R.id.islamic_involve_edit, "Mosque volunteer");
        click(step, R.id.continue_btn);
        assertEquals("3", aisha.get("Qualification"));
        assertEquals("2", aisha.get("MaritialStatus"));
        assertEquals("1", aisha.get("IslamicPractice"));
        assertEquals("Mathematics", aisha.get("HeigstLevelSubject"));
        assertStarted(UpdateProfileStep4Activity.class, nextStarted(step));
    }

    @Test
    public void step4PostsThePartnerPreferences() throws JSONException {
        cache("PartnerWeight", JSONObject.NULL);
        cache("PartnerHightPreferance", JSONObject.NULL);
        UpdateProfileStep4Activity step = Robolectric.setupActivity(UpdateProfileStep4Activity.class);
        assertEquals("28-35", text(step, R.id.age_range_edit));
        assertEquals("", text(step, R.id.height_range_edit));
        click(step, R.id.continue_btn);
        assertEquals("Please select Partner Divorce Status", alertMessage());

        for (int id : new int[]{R.id.divorced_no, R.id.child_no, R.id.new_muslim_yes, R.id.non_british_yes,
                R.id.ethnicity_yes}) {
            click(step, id);
        }
        click(step, R.id.continue_btn);
        assertEquals("Please select Partner Build", alertMessage());
        click(step, R.id.build_above_average);
        click(step, R.id.continue_btn);
        assertEquals("Please type height range", alertMessage());

        type(step, R.id.height_range_edit, "66-74");
        click(step, R.id.continue_btn);
        assertEquals("2", aisha.get("PartnerDivorcedStatus"));
        assertEquals("1", aisha.get("PartnerReligiousStatus"));
        assertEquals("3", aisha.get("PartnerWeight"));
        assertEquals("66-74", aisha.get("PartnerHightPreferance"));
        assertStarted(UpdateProfileStep5Activity.class, nextStarted(step));

        cache("PartnerDivorcedStatus", null);
        click(Robolectric.setupActivity(UpdateProfileStep4Activity.class), R.id.continue_btn);
        assertEquals("Please select Partner Divorce Status", alertMessage());
    }

    @Test
    public void step5PostsTheDescriptions() {
        UpdateProfileStep5Activity step = Robolectric.setupActivity(UpdateProfileStep5Activity.class);
        assertEquals("Calm and kind", text(step, R.id.brief_desc_edit));
        click(step, R.id.continue_btn);
        assertEquals("All fields are required.", alertMessage());

        type(step, R.id.brief_interest_edit, "Reading");
        type(step, R.id.brief_quality_edit, "Honesty");
        click(step, R.id.continue_btn);
        assertEquals("Reading", aisha.get("BreifInterestYourself"));
        assertEquals("Honesty", aisha.get("BriefDescQuality"));
        assertStarted(UpdateProfileStep6Activity.class, nextStarted(step));
    }

    @Test
    public void step6ChangesThePasswordAndFinishes() {
        UpdateProfileStep6Activity step = Robolectric.setupActivity(UpdateProfileStep6Activity.class);
        assertEquals("aisha", text(step, R.id.user_name_edit));
        type(step, R.id.change_pass_edit, "newpass1");
        click(step, R.id.continue_btn);
        assertEquals("You must type new password in both password fields to change your password.", alertMessage());
        type(step, R.id.change_pass2_edit, "newpass2");
        click(step, R.id.continue_btn);
        assertEquals("Passwords you entered do not match.", alertMessage());
        assertEquals("aisha123", aisha.get("Password"));

        type(step, R.id.change_pass2_edit, "newpass1");
        click(step, R.id.fee500);
        click(step, R.id.continue_btn);
        assertEquals("Profile Updated Successfully!", alertMessage());
        assertEquals("3", aisha.get("AdditionalPayment"));
        pressDialogButton(AlertDialog.BUTTON_NEGATIVE);
        assertStarted(DashboardActivity.class, nextStarted(step));
        assertNotNull(login("aisha", "newpass1"));
    }
}
