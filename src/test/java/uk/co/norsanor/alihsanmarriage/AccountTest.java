/*
 * Runs the account screens against a running portal server: login, the first registration step,
 * the payment step that activates an account, and logout. Each test drives the real activities
 * with Robolectric. It then checks what they wrote to the "options" or "register" preferences, the
 * alert they showed, the next activity they started, and the user record the server holds.
 * Stopping the server checks that a lost connection is reported with Utils.NETWORK_ERROR.
 */
package uk.co.norsanor.alihsanmarriage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import portal.PortalServer;

public class AccountTest extends PortalTestCase {

    /** Fills and sends the registration form; returns the screen, its reply dialog shown. */
    static RegisterStep1Activity register(String userName, String password2) {
        // Plan 6 is passed in as if it had been chosen before registering. The success path
        // expects step 2 to receive the same value.
        Intent intent = intent(RegisterStep1Activity.class).putExtra("pre_selected_plan", "6");
        RegisterStep1Activity step1 = Robolectric.buildActivity(RegisterStep1Activity.class, intent).setup().get();
        type(step1, R.id.full_name_edit, "Zainab Ahmed");
        type(step1, R.id.user_name_edit, userName);
        type(step1, R.id.email_edit, "zainab@mail.example");
        type(step1, R.id.pass1_edit, "secret1");
        // If the second password differs from the first, the server refuses with "Passwords do not
        // match.".
        type(step1, R.id.pass2_edit, password2);
        type(step1, R.id.phone_edit, "07700900123");
        click(step1, R.id.continue_btn);
        return step1;
    }

    @Test
    public void loginStoresTheReplyAndOpensTheDashboard() throws Exception {
        // login returns the intent the login screen started next, or null when it started none.
        Intent next = login("yusuf", "yusuf123");
        assertStarted(DashboardActivity.class, next);
        SharedPreferences options = prefs("options");
        assertEquals("2", options.getString("user_id", null));
        assertEquals("Male", options.getString("user_gender", null));
        // user_data_json holds the whole login reply, so its nested "user_data" object can be read
        // back. A blank field comes back as an empty string.
        JSONObject userData = new JSONObject(options.getString("user_data_json", null)).getJSONObject("user_data");
        assertEquals("Engineer", userData.getString("CurrentOccupation"));
        assertEquals("", userData.getString("FatherName"));
    }

    @Test
    public void loginRefusesAWrongPasswordAndEmptyFields() {
        assertNull(login("yusuf", "wrong"));
        assertEquals("Wrong user name or password.", alertMessage());
        // A refused login must leave no user_id behind.
        assertNull(prefs("options").getString("user_id", null));

        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        // The first click has both fields empty and flags only the user name. After a user name is
        // typed, the second click flags the password, and neither click starts another screen.
        click(login, R.id.login_btn);
        assertEquals("This field is required!", ((EditText) login.findViewById(R.id.user_name_edit)).getError().toString());
        type(login, R.id.user_name_edit, "yusuf");
        click(login, R.id.login_btn);
        assertEquals("This field is required!", ((EditText) login.findViewById(R.id.password_edit)).getError().toString());
        assertNull(nextStarted(login));
    }

    @Test
    public void registerKeepsTheNewIdAndGoesOnToStep2() {
        RegisterStep1Activity step1 = register("zainab", "secret1");
        assertEquals("Registration first step complete!", alertMessage());
        // The new account's ID is kept in the "register" preferences, not in "options", and is
        // then looked up on the server to check the stored fields.
        String id = prefs("register").getString("user_id", null);
        Map<String, String> user = portal.user(id);
        assertEquals("Zainab Ahmed", user.get("FullName"));
        assertEquals("zainab@mail.example", user.get("Email"));
        assertEquals("07700900123", user.get("ContactPhone"));
        assertEquals("secret1", user.get("Password"));

        // The next screen starts only once the success dialog is confirmed.
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        Intent next = nextStarted(step1);
        assertStarted(RegisterStep2Activity.class, next);
        assertEquals("6", next.getStringExtra("pre_selected_plan"));
    }

    @Test
    public void registerShowsTheServersRefusal() {
        // This user name already exists on the server, so the attempt is refused.
        register("aisha", "secret1");
        assertEquals("This user name is already taken.", alertMessage());
        register("zainab", "other");
        assertEquals("Passwords do not match.", alertMessage());
        // Refusals appear only as alerts, with no toast, and no registration ID is kept.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(prefs("register").getString("user_id", null));
    }

    @Test
    public void payThenActivateTheAccount() {
        register("zainab", "secret1");
        String id = prefs("register").getString("user_id", null);
        // The plan value is written directly, as the plan page's select button would write it.
        prefs("options").edit().putString("pricing_plan", "12").commit();

        ActivityController<RegisterStep4Activity> controller = Robolectric.buildActivity(RegisterStep4Activity.class).setup();
        RegisterStep4Activity step4 = controller.get();
        // Continuing before any payment method is chosen is refused.
        click(step4, R.id.continue_btn);
        assertEquals("Please select a payment method.", alertMessage());

        click(step4, R.id.card_btn);
        click(step4, R.id.continue_btn);
        assertEquals("12", portal.user(id).get("RegistrationPlan"));
        assertEquals("card", portal.user(id).get("PaymentMethod"));
        Intent web = nextStarted(step4);
        assertStarted(WebViewActivity.class, web);
        // Card payment maps to method=2 in the payment page's query, next to the user ID and plan
        // 12. The account stays inactive until the payment is confirmed.
        assertEquals("https://portal.example/api/make-payment.php?user=" + id + "&method=2&plan=12", web.getStringExtra("url"));
        assertNull(portal.user(id).get("Active"));

        // the payment page stand-in answers unpaid: the test itself marks the payment complete
        prefs("options").edit().putBoolean("payment_complete", true).commit();
        // Pausing and resuming runs step 4's onResume. With payment_complete set, the test expects
        // that resume to activate the account on the server, start the login screen and finish
        // step 4. idle lets the request complete before the checks.
        controller.pause().resume();
        idle();
        assertEquals("1", portal.user(id).get("Active"));
        assertStarted(LoginActivity.class, nextStarted(step4));
        assertTrue(step4.isFinishing());
    }

    @Test
    public void registrationReportsALostConnection() {
        register("zainab", "secret1");
        ActivityController<RegisterStep4Activity> controller = Robolectric.buildActivity(RegisterStep4Activity.class).setup();
        RegisterStep4Activity step4 = controller.get();
        click(step4, R.id.paypal_btn);
        click(step4, R.id.continue_btn);
        assertStarted(WebViewActivity.class, nextStarted(step4));

        // With the server stopped, both the activation on resume and a fresh registration report
        // Utils.NETWORK_ERROR, and step 4 starts no further screen.
        PortalServer.stop();
        prefs("options").edit().putBoolean("payment_complete", true).commit();
        controller.pause().resume();
        idle();
        assertEquals(Utils.NETWORK_ERROR, alertMessage());
        assertNull(nextStarted(step4));
        register("zainab", "secret1");
        assertEquals(Utils.NETWORK_ERROR, alertMessage());
    }

    @Test
    public void logoutForgetsTheMember() {
        Intent dashboard = login("yusuf", "yusuf123");
        // Logging out from the dashboard menu must clear user_id, start the login screen and
        // finish the dashboard.
        DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class, dashboard).setup().get();
        shadowOf(activity).clickMenuItem(R.id.menu_logout);
        assertNull(prefs("options").getString("user_id", null));
        assertStarted(LoginActivity.class, nextStarted(activity));
        assertTrue(activity.isFinishing());
    }
}
