/*
 * Edits one campaign's auto-search setting: a checkbox turns it on and a text field holds the
 * interval in minutes, while the campaign stores seconds. onCreate resolves the campaign first.
 * onResume copies its values into the views and starts a half-second poll that enables the
 * interval field only while the box is checked. onPause stops the poll and writes the views back
 * to the campaign and to CampaignStorage.
 */
package com.sytenor.csmobile.base.activities.search.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.widget.CheckBox;
import android.widget.EditText;

import com.sytenor.csmobile.base.core.SearchCampaign;

import java.util.concurrent.TimeUnit;

import app.resources.LayoutIds;
import app.resources.ViewResIds;
import app.resources.CsMobileApp;

import app.billing.BillingActivity;

import app.assertion.Preconditions;
import app.data.EventLog;
import app.storage.CampaignStorage;

public class AutoSearchActivity extends BillingActivity {

    public static void start(Context context, SearchCampaign campaign) {
        Intent intent = new Intent(context, AutoSearchActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("campaignId", campaign.getId());
        context.startActivity(intent);
    }

    private SearchCampaign campaign;
    private CheckBox checkBox;
    private EditText intervalEdit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.AUTO_SEARCH);

        String campaignId = getIntent().getStringExtra("campaignId");
        // The campaign field is assigned inside the argument, and an id missing from the
        // repository fails here before any view is touched.
        Preconditions.requireNonNull("Campaign can not be 'null' in the AutoSearchActivity.", campaign = CsMobileApp.getInstance().getCampaignRepository().findById(campaignId));

        checkBox = findViewById(ViewResIds.AUTO_SEARCH_CHECKBOX);
        intervalEdit = findViewById(ViewResIds.INTERVAL_EDIT);
    }

    /**
     * A Handler built without a Looper binds to the thread constructing the activity, so the poll
     * runs on that thread.
     */
    private Handler handler = new Handler();

    /**
     * Re-posts itself every 500 ms. Removing any pending copy first keeps only one queued, even
     * though onResume also calls run() directly.
     */
    private Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            if (checkBox.isChecked()) {
                intervalEdit.setEnabled(true);
            } else {
                intervalEdit.setEnabled(false);
            }

            handler.removeCallbacks(pollTask);
            handler.postDelayed(pollTask, 500);
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Polling stops before the views are read back.
        handler.removeCallbacks(pollTask);

        long intervalMinutes;
        // Empty or non-numeric text falls back to the stored interval in minutes. toMinutes
        // truncates, so 3600 s gives 60 and 90 s gives 1.
        try {
            intervalMinutes = Long.parseLong(intervalEdit.getText().toString());
        } catch (NumberFormatException ex) {
            intervalMinutes = TimeUnit.SECONDS.toMinutes(campaign.getAutoSearchIntervalSeconds());
        }

        // The flag is set on the in-memory campaign before the interval is checked, even when the
        // save below is skipped.
        campaign.setAutoSearchEnabled(checkBox.isChecked());

        if (checkBox.isChecked()) {
            // An interval of 0 or less with the box checked saves nothing and only logs a warning.
            if (intervalMinutes > 0) {
                // For example, 15 minutes is stored as 900 seconds.
                campaign.setAutoSearchIntervalSeconds(TimeUnit.MINUTES.toSeconds(intervalMinutes));
                CampaignStorage.save(campaign);
            } else {
                EventLog.getInstance().warning("Can not set auto-search interval less than 1 minute");
            }
        } else {
            // When unchecked, the interval is left as it was and only the disabled flag is saved.
            CampaignStorage.save(campaign);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        checkBox.setChecked(campaign.isAutoSearchEnabled());
        // A stored 900 seconds shows as "15".
        intervalEdit.setText(String.valueOf(TimeUnit.SECONDS.toMinutes(campaign.getAutoSearchIntervalSeconds())));

        // One direct run sets the field's enabled state at once, then keeps re-posting itself.
        pollTask.run();
    }
}
