package uk.co.norsanor.alihsanmarriage;

import android.content.Intent;
import android.view.View;

/**
 * The renewal plan screen: the same pages as before login, but Continue goes on to the payment.
 */
public class RegPlanActivity extends RegPlanBeforeLoginActivity {

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.continue_btn) {
            selected_plan = sharedPreferences.getString("pricing_plan", "0");
            if (selected_plan.equals("0")) {
                Utils.showAlert(this, "Alert", "Please choose a Pricing Plan.");
            }
            else {
                Intent i = new Intent(this, RegPlanPaymentActivity.class);
                i.putExtra("selected_plan", selected_plan);
                startActivity(i);
            }
        }
    }
}
