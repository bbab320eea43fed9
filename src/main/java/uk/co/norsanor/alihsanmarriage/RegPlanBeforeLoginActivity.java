/*
 * Shows three contract plans as swipeable pages and lets the user move on to registration only
 * once a plan has been stored. On creation it removes any stored "pricing_plan" from the "options"
 * preferences; this activity only removes and reads that key and never writes it. A page-change
 * listener swaps the dot-indicator image and resets the select button on the page being scrolled.
 * Continue either alerts or starts RegisterStep1Activity with the stored plan.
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

public class RegPlanBeforeLoginActivity extends AppCompatActivity implements View.OnClickListener {

    ViewPager viewPager;
    PricingAdapter pricingAdapter;
    List<Model> models;
    ImageView dots;
    Integer[] colors = null;

    ArgbEvaluator argbEvaluator = new ArgbEvaluator();
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;
    String user_id;
    /**
     * Replaced on Continue by the stored "pricing_plan" value, or by "0" when none is stored.
     */
    String selected_plan="1";
    Boolean first_open = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reg_plan_before_login);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.baseline_arrow_back_white_24);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        sharedPreferences = getSharedPreferences("options", Context.MODE_PRIVATE);
        user_id = sharedPreferences.getString("user_id", null);

        // Removing the key on every creation means a plan chosen on an earlier visit cannot
        // satisfy the Continue check. apply() updates the in-memory preferences at once, so
        // onClick sees the removal even before it reaches disk.
        editor = sharedPreferences.edit();
        editor.remove("pricing_plan");
        editor.apply();


        dots = (ImageView) findViewById(R.id.dots);

        Button continue_btn = (Button) findViewById(R.id.continue_btn);
        continue_btn.setOnClickListener(this);




        // List order sets page order: page 0 is 1 month, page 1 is 12 months and page 2 is 6
        // months.
        models = new ArrayList<>();
        models.add(new Model(R.drawable.price_1,
                "1 Month Contract", "1"));
        models.add(new Model(R.drawable.price_3,
                "12 Months Contract", "12"));
        models.add(new Model(R.drawable.price_2,
                "6 Months Contract", "6"));

        pricingAdapter = new PricingAdapter(models, this);

        viewPager = (ViewPager)findViewById(R.id.viewPager);
        viewPager.setAdapter(pricingAdapter);
        // Padding is in raw pixels, so the inset per side varies with screen density.
        viewPager.setPadding(130, 0, 130, 0);
        // Opens on the middle page, the 12 Months Contract. The listener is attached only
        // afterwards, so this first selection does not update the dots; the first dots image comes
        // from the layout.
        viewPager.setCurrentItem(1);
        colors = new Integer[] {
                getResources().getColor(R.color.white),
                getResources().getColor(R.color.off_white),
                getResources().getColor(R.color.white),
                getResources().getColor(R.color.off_white)
        };



        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            /**
             * This method will be invoked when the current page is scrolled
             */
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Relies on each page view carrying the tag "pager" followed by its index.
                View child = viewPager.findViewWithTag("pager" + position);

                // position is the leftmost page in view, so while swiping from page 1 towards page
                // 2 it is 1 and page 1's button returns to the red "Select Plan" look. The stored
                // plan is left as it is.
                Button select_btn = (Button) child.findViewById(R.id.select_btn);
                select_btn.setText("Select Plan");
                select_btn.setBackground(getResources().getDrawable(R.drawable.rounded_button_red));
            }

            /**
             * This method will be invoked when a new page becomes selected.
             */
            @Override
            public void onPageSelected(int position) {
                // dots1 to dots3 match pages 0 to 2; any other position leaves the image
                // unchanged.
                if(position == 0){
                    dots.setImageDrawable(getResources().getDrawable(R.drawable.dots1));
                }
                else if(position == 1){
                    dots.setImageDrawable(getResources().getDrawable(R.drawable.dots2));
                }
                else if(position == 2){
                    dots.setImageDrawable(getResources().getDrawable(R.drawable.dots3));
                }

            }

            /**
             * Called when the scroll state changes:
             * SCROLL_STATE_IDLE, SCROLL_STATE_DRAGGING, SCROLL_STATE_SETTLING
             */
            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });


    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.continue_btn:
                // "0" means no plan was chosen. Because onCreate removed the key, this stays "0"
                // until a plan is stored during this visit.
                selected_plan = sharedPreferences.getString("pricing_plan", "0");
                if (selected_plan.equals("0")) {
                    Utils.showAlert(this, "Alert", "Please choose a Pricing Plan.");
                }
                else {
                    // Passes the stored string, for example "12", on as "pre_selected_plan". This
                    // activity is not finished, so back from registration returns here.
                    Intent i = new Intent(this, RegisterStep1Activity.class);
                    i.putExtra("pre_selected_plan", selected_plan);
                    startActivity(i);
                }

                break;
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

}
