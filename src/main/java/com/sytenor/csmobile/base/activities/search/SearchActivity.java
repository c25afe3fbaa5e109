/*
 * Shows search results for every campaign in a swipeable pager and opens it at the campaign whose
 * id arrives in the "campaignId" extra. The pager adapter and the position lookup both use the
 * shared campaign repository, so the index found for the id is the page that shows it. Each
 * listing row carries its Listing as the view tag, and a tap opens the listing screen.
 */
package com.sytenor.csmobile.base.activities.search;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.sytenor.csmobile.base.activities.listing.ListingActivity;
import com.sytenor.csmobile.base.core.Listing;
import com.sytenor.csmobile.base.core.SearchCampaign;

import app.resources.LayoutIds;
import app.resources.ColorIds;
import app.resources.CsMobileApp;
import app.resources.ViewResIds;

import app.billing.BillingActivity;

import results.ResultsPagerAdapter;

public class SearchActivity extends BillingActivity {

    private ViewPager pager;

    /**
     * Only the campaign id travels in the intent. SINGLE_TOP with CLEAR_TOP clears activities
     * above an existing instance and reuses it instead of stacking a new one.
     */
    public static void start(Context context, SearchCampaign campaign, boolean fromHistory) {
        Intent intent = new Intent(context, SearchActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("campaignId", campaign.getId());
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.SEARCH);

        String campaignId = getIntent().getStringExtra("campaignId");
        // Adapter and lookup share one repository, so this index is the matching page number.
        int position = CsMobileApp.getInstance().getCampaignRepository().indexOf(campaignId);

        ResultsPagerAdapter adapter = new ResultsPagerAdapter(getSupportFragmentManager(), CsMobileApp.getInstance().getCampaignRepository());
        pager = findViewById(ViewResIds.PAGER);
        pager.setAdapter(adapter);

        // Converts 30 dp to pixels for the screen density, e.g. 60 px at density 2.0, then rounds.
        float pageMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30,
                getResources().getDisplayMetrics());
        pager.setPageMargin(Math.round(pageMargin));
        pager.setPageMarginDrawable(ColorIds.PAGE_MARGIN);

        // Scroll to the correct campaign
        pager.setCurrentItem(position);
    }

    public void onListingClick(View view) {
        // The tapped view's tag must hold a Listing, or the cast throws ClassCastException.
        Listing listing = (Listing) view.getTag();
        ListingActivity.start(this, listing);
    }
}
