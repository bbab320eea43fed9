package uk.co.norsanor.alihsanmarriage;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Opens and finishes at once, so that the screen that started it runs its onResume again.
 */
public class EmptyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
