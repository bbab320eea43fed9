package uk.co.norsanor.alihsanmarriage;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.SharedPreferences;


import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AccountTest extends PortalTestCase {

    @Test
    public void loginStoresTheReplyAndOpensTheDashboard() throws Exception {
        Intent next = login("yusuf", "yusuf123");
        assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
        SharedPreferences options = RuntimeEnvironment.getApplication().getSharedPreferences("options", 0);
        assertEquals("2", options.getString("user_id", null));
        assertEquals("Male", options.getString("user_gender", null));
        assertEquals("Engineer", new org.json.JSONObject(options.getString("user_data_json", null))
                .getJSONObject("user_data").getString("CurrentOccupation"));
    }
}
