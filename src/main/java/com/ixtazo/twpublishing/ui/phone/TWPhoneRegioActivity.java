package com.ixtazo.twpublishing.ui.phone;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;

/**
 * Hosts TWPhoneRegioFragment under the tag "regio", with an up button that closes the screen.
 */
public class TWPhoneRegioActivity extends AppCompatActivity {

    public TWPhoneRegioActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);

        /*
         * savedInstanceState is non-null when there is fragment state saved
		 * from previous configurations of this activity (e.g. when rotating
		 * the screen from portrait to landscape). In this case, the fragment
		 * will automatically be re-added to its container so we don't need to
		 * manually add it.
		 */
        if (savedInstanceState == null) {

            TWPhoneRegioFragment rf = new TWPhoneRegioFragment();

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, rf, "regio").commit();

        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.region_title);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            case android.R.id.home:
                finish();
                // Called right after finish so that closing plays no animation.
                overridePendingTransition(0, 0);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Start the timer
        ((TWApplication) getApplication()).startActivityTransitionTimer();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Stop the timer
        ((TWApplication) getApplication()).stopActivityTransitionTimer();
    }

}
