package uk.co.norsanor.alihsanmarriage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.widget.Button;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import googlepay.GooglePaySheet;

public class PlansTest extends PortalTestCase {

    static Button planButton(Activity activity, int page) {
        return activity.findViewById(R.id.viewPager).findViewWithTag("pager" + page).findViewById(R.id.select_btn);
    }

    @Test
    public void choosePlanBeforeRegistering() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        click(login, R.id.register_btn);
        Intent plans = nextStarted(login);
        assertStarted(RegPlanBeforeLoginActivity.class, plans);

        RegPlanBeforeLoginActivity activity = Robolectric.buildActivity(RegPlanBeforeLoginActivity.class, plans).setup().get();
        idle();
        click(activity, R.id.continue_btn);
        assertEquals("Please choose a Pricing Plan.", alertMessage());
        assertNull(nextStarted(activity));

        planButton(activity, 1).performClick();
        ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(0, false);
        assertEquals("Selected", planButton(activity, 1).getText().toString());
        Button sixMonths = planButton(activity, 2);
        sixMonths.performClick();
        assertEquals("6", prefs("options").getString("pricing_plan", null));
        assertEquals("Selected", sixMonths.getText().toString());
        click(activity, R.id.continue_btn);
        Intent step1 = nextStarted(activity);
        assertStarted(RegisterStep1Activity.class, step1);
        assertEquals("6", step1.getStringExtra("pre_selected_plan"));
    }

    @Test
    public void step2AppliesThePreselectedPlanAfterTheRoundTrip() {
        Intent intent = intent(RegisterStep2Activity.class).putExtra("pre_selected_plan", "1");
        ActivityController<RegisterStep2Activity> controller = Robolectric.buildActivity(RegisterStep2Activity.class, intent).setup();
        idle();
        RegisterStep2Activity step2 = controller.get();
        assertStarted(EmptyActivity.class, nextStarted(step2));
        assertNull(prefs("options").getString("pricing_plan", null));

        controller.pause().resume();
        assertEquals("1", prefs("options").getString("pricing_plan", null));
        assertEquals("Selected", planButton(step2, 0).getText().toString());
        planButton(step2, 2).performClick();
        click(step2, R.id.continue_btn);
        assertStarted(RegisterStep3Activity.class, nextStarted(step2));
        controller.pause().resume();
        assertEquals("6", prefs("options").getString("pricing_plan", null));
    }

    @Test
    public void step3NeedsTheTermsAccepted() {
        RegisterStep3Activity step3 = Robolectric.setupActivity(RegisterStep3Activity.class);
        click(step3, R.id.continue_btn);
        assertEquals("You must Agree with our Terms & Conditions.", alertMessage());
        assertNull(nextStarted(step3));

        click(step3, R.id.checkbox_agree);
        click(step3, R.id.continue_btn);
        assertStarted(RegisterStep4Activity.class, nextStarted(step3));
    }

    @Test
    public void renewOpensThePaymentPageForThePlanAndMethod() {
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class, login("yusuf", "yusuf123")).setup().get();
        idle();
        shadowOf(dashboard).clickMenuItem(R.id.menu_renew);
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        Intent renew = nextStarted(dashboard);
        assertStarted(RegPlanActivity.class, renew);

        RegPlanActivity plans = Robolectric.buildActivity(RegPlanActivity.class, renew).setup().get();
        idle();
        planButton(plans, 1).performClick();
        click(plans, R.id.continue_btn);
        Intent payment = nextStarted(plans);
        assertStarted(RegPlanPaymentActivity.class, payment);
        assertEquals("12", payment.getStringExtra("selected_plan"));

        RegPlanPaymentActivity pay = Robolectric.buildActivity(RegPlanPaymentActivity.class, payment).setup().get();
        click(pay, R.id.continue_btn);
        assertEquals("Please select a payment method.", alertMessage());
        click(pay, R.id.paypal_btn);
        click(pay, R.id.continue_btn);
        Intent web = nextStarted(pay);
        assertStarted(WebViewActivity.class, web);
        assertEquals("https://app-portal.example/api/make-payment.php?os=android&user=2&method=3&plan=12", web.getStringExtra("url"));
        assertTrue(web.getBooleanExtra("openExternalLinks", false));

        pay = Robolectric.buildActivity(RegPlanPaymentActivity.class, payment).setup().get();
        click(pay, R.id.bank_btn);
        click(pay, R.id.continue_btn);
        assertEquals("https://app-portal.example/bank-payment-app-page/", nextStarted(pay).getStringExtra("url"));
    }

    static WebViewActivity webView(boolean openExternalLinks) {
        Intent intent = intent(WebViewActivity.class)
                .putExtra("url", "https://portal.example/api/make-payment.php?user=2&method=4&plan=12")
                .putExtra("openExternalLinks", openExternalLinks);
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    @Test
    public void webPageFollowsPaymentOutcomesAndLinks() {
        WebViewActivity page = webView(true);
        WebView web = page.findViewById(R.id.webView);
        ShadowWebView shadow = shadowOf(web);
        assertEquals("https://portal.example/api/make-payment.php?user=2&method=4&plan=12", shadow.getLastLoadedUrl());

        shadow.getWebViewClient().shouldOverrideUrlLoading(web, "https://portal.example/terms");
        assertEquals("https://portal.example/terms", shadow.getLastLoadedUrl());
        ((WebViewActivity.WebAppInterface) shadow.getJavascriptInterface("Android")).GooglePay("pi_secret");
        Intent gpay = nextStarted(page);
        assertStarted(GooglePayActivity.class, gpay);
        assertEquals("pi_secret", gpay.getStringExtra("clientSecret"));
        shadow.getWebViewClient().shouldOverrideUrlLoading(web, "https://portal.example/payment-complete");
        assertTrue(prefs("options").getBoolean("payment_complete", false));
        assertTrue(page.isFinishing());

        page = webView(false);
        web = page.findViewById(R.id.webView);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://portal.example/terms");
        assertEquals(Intent.ACTION_VIEW, nextStarted(page).getAction());
        assertFalse(page.isFinishing());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://portal.example/payment-cancelled");
        assertTrue(page.isFinishing());
    }

    static void payWithGoogle() {
        Intent intent = intent(GooglePayActivity.class).putExtra("clientSecret", "pi_secret");
        assertTrue(Robolectric.buildActivity(GooglePayActivity.class, intent).setup().get().isFinishing());
    }

    @Test
    public void googlePayAnswersUnpaidUnlessATestPays() {
        payWithGoogle();
        assertEquals("unavailable", prefs("options").getString("gpay_status", null));
        WebViewActivity page = webView(true);
        assertTrue(page.isFinishing());
        assertNull(prefs("options").getString("gpay_status", null));
        assertFalse(prefs("options").getBoolean("payment_complete", false));

        GooglePaySheet.setAnswer("completed");
        try {
            payWithGoogle();
        } finally {
            GooglePaySheet.setAnswer("unavailable");
        }
        assertTrue(webView(true).isFinishing());
        assertTrue(prefs("options").getBoolean("payment_complete", false));
    }

    @Test
    public void utilsScaleFindMeasureAndPermission() {
        Bitmap scaled = Utils.scale(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888), 50, 50);
        assertEquals(50, scaled.getWidth());
        assertEquals(25, scaled.getHeight());
        String[] plans = {"1", "12", "6"};
        assertEquals(2, Utils.findIndex(plans, "6"));
        assertEquals(0, Utils.findIndex(plans, "3"));
        assertEquals(0, Utils.findIndex(null, "6"));
        assertEquals("5' 10\"", Utils.calculateHeight(70));
        assertFalse(Utils.has_notification_permission(RuntimeEnvironment.getApplication()));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(Utils.has_notification_permission(RuntimeEnvironment.getApplication()));
    }
}
