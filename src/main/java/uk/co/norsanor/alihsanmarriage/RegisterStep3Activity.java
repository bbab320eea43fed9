/*
 * Shows the terms step of registration. itemClicked mirrors the checkbox into agree_checked, and
 * the continue button opens step 4 only while that flag is true; otherwise it shows a modal
 * notice. Continuing finishes this screen, so back from step 4 skips it.
 */
package uk.co.norsanor.alihsanmarriage;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class RegisterStep3Activity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Starts false, so continue is refused until a checkbox click sets it.
     */
    Boolean agree_checked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_step_3);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.baseline_arrow_back_white_24);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        Button continue_btn = findViewById(R.id.continue_btn); continue_btn.setOnClickListener(this);
    }

    /**
     * The flag follows the checkbox both ways, so unticking blocks continue again. v must be a
     * CheckBox or the cast throws.
     */
    public void itemClicked(View v) {
        boolean checked = ((CheckBox) v).isChecked();
        if (checked) {
            agree_checked = true;
        }
        else {
            agree_checked = false;
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.continue_btn) {
            if (agree_checked) {
                Intent intent = new Intent(this, RegisterStep4Activity.class);
                startActivity(intent);
                // Finishing here removes the terms screen from the back stack.
                finish();
            }
            else
                showAlertDialog("You must Agree with our Terms & Conditions.");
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

    /**
     * Because the dialog is not cancelable, only the OK button closes it. The empty listener adds
     * nothing beyond the button's own dismissal.
     */
    public void showAlertDialog(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);
        builder.setMessage(msg)
                .setCancelable(false)
                .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onBackPressed() {
        // Back only finishes this screen, without calling the superclass handler.
        finish();
    }
}
