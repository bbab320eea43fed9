/*
 * Each page's view is also the key object the ViewPager tracks. instantiateItem inflates the view,
 * adds it to the container and returns it; isViewFromObject compares by equals; and destroyItem
 * removes that same view. Each select handler holds its own page's Model, so it always stores that
 * page's value.
 */
package uk.co.norsanor.alihsanmarriage;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

/**
 * Pages of the plan screens. Each page is tagged "pager" + position, so a screen can find it,
 * and its select button stores the plan's value as "pricing_plan" in "options".
 */
public class PricingAdapter extends PagerAdapter {

    private List<Model> models;
    private Context context;

    public PricingAdapter(List<Model> models, Context context) {
        this.models = models;
        this.context = context;
    }

    @Override
    public int getCount() {
        return models.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view.equals(object);
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        final Model model = models.get(position);
        View view = LayoutInflater.from(context).inflate(R.layout.pricing_item, container, false);
        // The tag carries the position, so page N can be found with findViewWithTag("pager" + N).
        view.setTag("pager" + position);

        ImageView image = view.findViewById(R.id.image);
        image.setImageResource(model.getImage());
        TextView title = view.findViewById(R.id.title);
        title.setText(model.getTitle());

        final Button select_btn = view.findViewById(R.id.select_btn);
        select_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Writes to the same "options" file that the plan screen reads with the default
                // "0". Each click overwrites the previous choice, but only the clicked button
                // turns grey; buttons on other pages keep their look.
                SharedPreferences.Editor editor = context.getSharedPreferences("options", Context.MODE_PRIVATE).edit();
                editor.putString("pricing_plan", model.getValue());
                editor.apply();
                select_btn.setText("Selected");
                select_btn.setBackground(context.getResources().getDrawable(R.drawable.rounded_button_gray));
            }
        });

        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }
}
