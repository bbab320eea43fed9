/*
 * Checks the dashboard's three member lists, and the interest actions on their rows, against the
 * portal server while logged in as member 2. Each test reads rows through the list's adapter,
 * presses their buttons, confirms the dialogs and checks the alert shown. Pausing and resuming the
 * dashboard then reloads the list, which shows how the server's state changed. Stopping the server
 * checks that each action reports its own failure message.
 */
package uk.co.norsanor.alihsanmarriage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

import portal.PortalServer;

/** The member lists as Yusuf (ID 2) sees them: Maryam (3) is interested in him, he in Fatima (5). */
public class MembersTest extends PortalTestCase {

    ActivityController<DashboardActivity> controller;
    DashboardActivity dashboard;

    @Before
    public void openDashboard() {
        // login returns the dashboard intent. setup runs onResume, which starts the first load,
        // and idle waits for it, so every test begins with list 0 shown.
        controller = Robolectric.buildActivity(DashboardActivity.class, login("yusuf", "yusuf123")).setup();
        idle();
        dashboard = controller.get();
    }

    /** The row that the shown list gives the member, or null when the member is not listed. */
    View row(String id) {
        // The items are the maps built from the server reply, so "ID" is read from each one.
        // getView builds the row afresh, which is enough to press its buttons.
        ListView list = dashboard.findViewById(R.id.members_list);
        ListAdapter adapter = list.getAdapter();
        for (int position = 0; position < adapter.getCount(); position++) {
            if (id.equals(((Map<?, ?>) adapter.getItem(position)).get("ID"))) return adapter.getView(position, null, list);
        }
        return null;
    }

    void showList(int menuItem) {
        // Clicking the menu item calls showList, which starts a new load; idle waits for its rows.
        shadowOf(dashboard).clickMenuItem(menuItem);
        idle();
    }

    /** What the adapter's EmptyActivity round trip does: the dashboard resumes and reloads. */
    void comeBack() {
        controller.pause().resume();
        idle();
    }

    static void press(View row, int id) {
        // performClick runs the row's handler directly. idle lets any request it starts finish
        // before the test checks the alert.
        row.findViewById(id).performClick();
        idle();
    }

    @Test
    public void sendInterestAfterConfirming() {
        press(row("1"), R.id.send_interest);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please Confirm", shadowOf(confirm).getTitle().toString());
        // Only the confirm dialog's positive button sends the interest. Success then starts
        // EmptyActivity, which makes the dashboard reload.
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Your interest to the profile submitted successfully!", alertMessage());
        assertStarted(EmptyActivity.class, nextStarted(dashboard));

        // After the reload the row shows the sent state, and sending again is refused with its own
        // message.
        comeBack();
        View aisha = row("1");
        assertEquals("Interest Sent", ((Button) aisha.findViewById(R.id.send_interest)).getText().toString());
        press(aisha, R.id.send_interest);
        assertEquals("You already sent interest to this user!", alertMessage());
    }

    @Test
    public void sendInterestIsRefusedToTheSameGenderAndToWhoAlreadySentOne() {
        // Member 4 has the same gender as member 2, and member 3 has already sent an interest to
        // member 2, so both attempts are refused.
        press(row("4"), R.id.send_interest);
        assertEquals("You can't send interest to same gender!", alertMessage());
        press(row("3"), R.id.send_interest);
        assertEquals("This profile is interested about you. Click on 'View Details' to Accept/Decline interest.", alertMessage());
    }

    @Test
    public void removeMyInterest() {
        // In the my-interests list the same button reads Remove Interest. Once the interest is
        // cancelled and the list reloads, the member is gone from it.
        showList(R.id.menu_my_interests);
        View fatima = row("5");
        assertEquals("Remove Interest", ((Button) fatima.findViewById(R.id.send_interest)).getText().toString());
        press(fatima, R.id.send_interest);
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Your interest to the profile cancelled successfully!", alertMessage());

        comeBack();
        assertNull(row("5"));
    }

    @Test
    public void declineAnInterestInMe() {
        showList(R.id.menu_interested_in_me);
        // The decline button is shown and enabled in the interested-in-me list. After declining
        // and reloading, it is still there but disabled.
        Button decline = row("3").findViewById(R.id.decline_interest);
        assertEquals(View.VISIBLE, decline.getVisibility());
        assertTrue(decline.isEnabled());
        decline.performClick();
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("The Interest declined successfully!", alertMessage());

        comeBack();
        assertFalse(row("3").findViewById(R.id.decline_interest).isEnabled());
    }

    @Test
    public void failedRequestsAreReported() {
        // A row is taken from each list before the server stops. Each row keeps the action of the
        // list it came from even after the shown list changes, so the three failure messages can
        // be checked one after another.
        View aisha = row("1");
        showList(R.id.menu_my_interests);
        View fatima = row("5");
        showList(R.id.menu_interested_in_me);
        View maryam = row("3");
        PortalServer.stop();

        press(aisha, R.id.send_interest);
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Your interest to the profile could not be sent. Please try again.", alertMessage());
        press(fatima, R.id.send_interest);
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Your interest to the profile could not be cancelled. Please try again.", alertMessage());
        press(maryam, R.id.decline_interest);
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("The Interest could not be declined. Please try again.", alertMessage());
    }

    @Test
    public void viewDetailsShowsTheMember() {
        View aisha = row("1");
        press(aisha, R.id.item_body);
        // Tapping the row body also starts a screen carrying the member's ID, and the View Details
        // button starts MemberDetailsActivity.
        assertEquals("1", nextStarted(dashboard).getStringExtra("ID"));
        press(aisha, R.id.view_details);
        Intent details = nextStarted(dashboard);
        assertStarted(MemberDetailsActivity.class, details);

        // The details screen is built from the same intent, and idle waits for its fetch before
        // the text views are read.
        MemberDetailsActivity activity = Robolectric.buildActivity(MemberDetailsActivity.class, details).setup().get();
        idle();
        assertEquals("Aisha Rahman", text(activity, R.id.name));
        assertEquals("Female", text(activity, R.id.gender));
        assertEquals("27", text(activity, R.id.age));
        assertEquals("5' 4\"", text(activity, R.id.height));
        assertEquals("Teacher", text(activity, R.id.occupation));
    }
}
