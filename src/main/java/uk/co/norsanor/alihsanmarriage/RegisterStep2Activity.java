/*
 * Lets the user swipe through three contract plans and moves on to step 3 only once a plan is
 * stored under "pricing_plan" in the "options" preferences. onCreate clears that key, builds the
 * three page models, and opens the pager on the plan named in the "pre_selected_plan" extra, or on
 * the 12-month page when there is none. A page listener keeps the dots image in line with the
 * page, and the continue button reads the key back. Within this class, only set_pre_selected
 * writes the key, and onResume runs it on the resume after EmptyActivity returns, never on the
 * first one.
 */
package uk.co.norsanor.alihsanmarriage;

import android.animation.ArgbEvaluator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

public class RegisterStep2Activity extends AppCompatActivity implements View.OnClickListener {
    SharedPreferences sharedPreferencesReg, sharedPreferences;
    SharedPreferences.Editor editor;
    ViewPager viewPager;
    ImageView dots;
    List<Model> models;
    Integer [] colors = null;
    PricingAdapter pricingAdapter;
    ArgbEvaluator argbEvaluator = new ArgbEvaluator();
    /**
     * "0" is the sentinel for no plan chosen, matching the default read in onClick;
     * pre_selected_plan stays null unless the intent carries a plan.
     */
    String selected_plan="0", pre_selected_plan=null;
    /**
     * Stays true only until the first onResume, which is what sends the first resume to
     * EmptyActivity.
     */
    Boolean first_open=true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_step_2);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.baseline_arrow_back_white_24);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        sharedPreferencesReg = getSharedPreferences("register", Context.MODE_PRIVATE);
        sharedPreferences = getSharedPreferences("options", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        // Clearing the key on every creation means a plan stored on an earlier visit does not
        // count, so continue is refused until a plan is stored again.
        editor.remove("pricing_plan");
        editor.apply();

        if (getIntent().getExtras() != null){
            if (getIntent().getStringExtra("pre_selected_plan") != null)
                pre_selected_plan = getIntent().getStringExtra("pre_selected_plan");
        }

        dots = findViewById(R.id.dots);

        Button continue_btn = findViewById(R.id.continue_btn); continue_btn.setOnClickListener(this);

        // The order of the models fixes the page indexes: 0 is "1", 1 is "12" and 2 is "6". The
        // preselection branches and the dots images below rely on this order.
        models = new ArrayList<>();
        models.add(new Model(R.drawable.price_1, "1 Month Contract", "1"));
        models.add(new Model(R.drawable.price_3, "12 Months Contract", "12"));
        models.add(new Model(R.drawable.price_2, "6 Months Contract", "6"));

        pricingAdapter = new PricingAdapter(models, this);

        viewPager = findViewById(R.id.viewPager);
        viewPager.setAdapter(pricingAdapter);
        // With three pages, a limit of 3 keeps every page attached, so the lookups by the
        // "pager"+index tag are not limited to the visible page.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setPadding(130, 0, 130, 0);

        // For example, "6" moves the pager to page 2 and shows dots3. Any other non-null value
        // leaves the pager on its starting page and the dots image unset.
        if (pre_selected_plan != null) {
            if (pre_selected_plan.equals("12")) {
                viewPager.setCurrentItem(1);
                dots.setImageDrawable(getResources().getDrawable(R.drawable.dots2));
            }
            else if (pre_selected_plan.equals("1")) {
                viewPager.setCurrentItem(0);
                dots.setImageDrawable(getResources().getDrawable(R.drawable.dots1));
            }
            else if (pre_selected_plan.equals("6")) {
                viewPager.setCurrentItem(2);
                dots.setImageDrawable(getResources().getDrawable(R.drawable.dots3));
            }
        }
        else {
            viewPager.setCurrentItem(1);
            dots.setImageDrawable(getResources().getDrawable(R.drawable.dots2));
        }

        colors = new Integer[] {
                getResources().getColor(R.color.white),
                getResources().getColor(R.color.off_white),
                getResources().getColor(R.color.white),
                getResources().getColor(R.color.off_white),
        };

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // This runs repeatedly while scrolling, with position being the leftmost visible
                // page. It resets that page's button to the red "Select Plan" state, which also
                // undoes a "Selected" label set by set_pre_selected.
                View current = viewPager.findViewWithTag("pager" + position);
                Button select_btn = (Button) current.findViewById(R.id.select_btn);
                select_btn.setText("Select Plan");
                select_btn.setBackground(getResources().getDrawable(R.drawable.rounded_button_red));
            }

            @Override
            public void onPageSelected(int position) {
                if (position == 0)
                    dots.setImageDrawable(getResources().getDrawable(R.drawable.dots1));

                else if (position == 1)
                    dots.setImageDrawable(getResources().getDrawable(R.drawable.dots2));

                else if (position == 2)
                    dots.setImageDrawable(getResources().getDrawable(R.drawable.dots3));
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.continue_btn) {
            // This relabels the pager's second attached child, not the page found by the current
            // index, before the stored plan is checked.
            View current = viewPager.getChildAt(1);
            Button select_btn = (Button) current.findViewById(R.id.select_btn);
            select_btn.setText("Selected");
            select_btn.setBackground(getResources().getDrawable(R.drawable.rounded_button_red));

            // The key is missing after onCreate until something stores it, so the "0" default
            // triggers the alert and the screen stays put.
            selected_plan = sharedPreferences.getString("pricing_plan", "0");
            if (selected_plan.equals("0")){
                Utils.showAlert(this, "Alert", "Please choose a Pricing Plan.");
                return;
            }
            // This screen is not finished here, so pressing back in step 3 returns to it.
            Intent intent = new Intent(this, RegisterStep3Activity.class);
            startActivity(intent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first resume only opens EmptyActivity. The preselection is applied once, on the next
        // resume, when returning from that screen. The flag resets if this activity is recreated.
        if (first_open) {
            first_open = false;
            Intent intent = new Intent(this, EmptyActivity.class);
            startActivity(intent);
        }
        else {
            if (pre_selected_plan != null)
                set_pre_selected();
        }
    }

    /**
     * Stores the intent's plan as though the user chose it, then marks the button on the current
     * page as gray "Selected". This relies on onCreate having already moved the pager to that
     * plan's page. The caller must ensure pre_selected_plan is non-null.
     */
    public void set_pre_selected() {
        editor = sharedPreferences.edit();
        editor.putString("pricing_plan", pre_selected_plan);
        editor.apply();
        View current = viewPager.findViewWithTag("pager" + viewPager.getCurrentItem());
        Button select_btn = (Button) current.findViewById(R.id.select_btn);
        select_btn.setText("Selected");
        select_btn.setBackground(getResources().getDrawable(R.drawable.rounded_button_gray));
        Utils.showAlert(this, "Info", pre_selected_plan);
        // Applied once: a plan the user picks later is not overwritten on the next resume.
        pre_selected_plan = null;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
