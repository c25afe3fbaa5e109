/*
 * Pages horizontally through the listings of one search campaign, one detail fragment per page,
 * opening at the listing named in the launching intent. The campaign is looked up by id and shared
 * with the pager adapter, so the pager's page index and the campaign's listing index are treated
 * as the same number throughout. Detail fragments drive navigation through the ListingNavigator
 * methods, which move the pager and mark listings visited. A campaign observer, attached only
 * between onResume and onPause, keeps the pager on the same listing when the campaign's state
 * changes.
 */
package com.sytenor.csmobile.base.activities.listing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.billing.BillingActivity;
import app.listings.ListingPagerAdapter;
import app.resources.LayoutIds;
import app.resources.ColorIds;
import app.resources.ViewResIds;
import app.resources.CsMobileApp;

import com.sytenor.csmobile.base.activities.search.SearchActivity;
import com.sytenor.csmobile.base.core.Listing;
import com.sytenor.csmobile.base.core.SearchCampaign;

import events.CampaignEvent;
import events.CampaignListener;

public class ListingActivity extends BillingActivity implements ListingDetailFragment.ListingNavigator
{
   private ViewPager viewPager;
   private SearchCampaign campaign;
      
   public static void start(final Context context, final Listing listing)
      {
      Intent intent = new Intent(context, ListingActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      // The listing is identified by its URL, which onCreate resolves again through
      // getListingByKey; it is marked visited before the activity starts.
      intent.putExtra("campaignId", listing.getCampaignId());
      intent.putExtra("listingUrl", listing.getUrl());
      listing.setVisited(true);
      context.startActivity(intent);                  
      }
   
   @Override
   public Listing nextListing()
      {
      // With 5 pages and the pager on page 4, 4 + 1 equals 5, so there is no next page and null is
      // returned after the toast.
      if(viewPager.getCurrentItem() + 1 == viewPager.getAdapter().getCount()) 
         {
         Toast.makeText(this, "There is no next listing.", Toast.LENGTH_SHORT).show();
         return null;
         }
      else
         {
         int index = viewPager.getCurrentItem() + 1;
         viewPager.setCurrentItem(index);
         // The listing is read from the campaign at the same index the pager was moved to, which
         // relies on adapter pages and campaign listings sharing one order.
         Listing listing = (campaign.getListings().get(index));
         listing.setVisited(true);
         return listing;         
         }
      }

   @Override
   public Listing previousListing()
      {
      if(viewPager.getCurrentItem() == 0) 
         {
         Toast.makeText(this, "There is no previous listing.", Toast.LENGTH_SHORT).show();
         return null;
         }
      else
         {
         int index = viewPager.getCurrentItem() - 1;
         viewPager.setCurrentItem(index);
         Listing listing = (campaign.getListings().get(index));
         listing.setVisited(true);
         return listing;         
         }
      }
   
   @Override   
   public void removeListing(final Listing listing)
      {      
      int index = campaign.getListings().indexOf(listing);
      int count = campaign.getListings().size();
      // The position is taken before deletion, since it cannot be found afterwards; a listing
      // absent from a non-empty list gives -1 and is not counted as last.
      boolean lastWasRemoved = ((index == count - 1));
      // The page listener is dropped before the last listing is deleted, so no page selection is
      // handled while the activity closes.
      if(lastWasRemoved) { viewPager.setOnPageChangeListener(null); }
      
      campaign.deleteListing(listing);
      
      // With the last listing gone there is nothing left to page to, so return to the search.
      if(lastWasRemoved)
         {
         finish();
         SearchActivity.start(this, campaign, false);
         }
      }
   
   @Override
   public void onBackPressed()
      {
      // The adapter is asked for the current page's fragment, and back handling is left to it so
      // its web history is walked before the activity is left.
      ListingDetailFragment fragment = (ListingDetailFragment)viewPager.getAdapter().instantiateItem(viewPager, viewPager.getCurrentItem());
      fragment.onBackClick(null);      
      }
   
   private CampaignListener<SearchCampaign> campaignObserver = new CampaignListener<SearchCampaign>()
   {
   // A TRUE value triggers a campaign refresh that may reorder or hide listings; any other value
   // only redraws the pager.
   public void onCampaignEvent(final CampaignEvent<SearchCampaign> e, final Object value)
      {
      runOnUiThread(new Runnable()
         {
         public void run()
            {
            Listing listing = null;
            int index = 0;
            
            // After a refresh, keep the pager on the listing that was being shown.
            if(value.equals(Boolean.TRUE) == true)
               {
               index = viewPager.getCurrentItem();       
               // The last page's listing is gone: removeListing finishes the activity.
               if(index >= campaign.getListings().size()) { return; }
               listing = campaign.getListings().get(index);
                       
               campaign.refresh();                  
               
               // Example: the pager shows listing L at index 3 and the refresh puts two listings
               // ahead of it, so indexOf gives 5 and the pager follows L to page 5. If L is now
               // hidden, index stays 3 and whichever listing sits there is marked visited without
               // moving the pager.
               if(listing.isHidden() == false) { index = campaign.getListings().indexOf(listing); }
               else
                  {
                  Listing current = index < campaign.getListings().size() ? campaign.getListings().get(index) : null;
                  if(current != null)
                     {
                     current.setVisited(true);
                     }
                  }               
               }
            
            // The adapter is notified first so the pager knows the refreshed page count before it
            // is moved.
            viewPager.getAdapter().notifyDataSetChanged();
               
            if(value.equals(Boolean.TRUE) == true)
               {
               if((listing.isHidden() == false) && (index != -1))
                  {
                  viewPager.setCurrentItem(index);
                  }               
               }                
            }
         });
      }
   };

   @Override
   public void onCreate(final Bundle state)
      {
      super.onCreate(state);
      setContentView(LayoutIds.activity_listing);            
      
      Intent intent = getIntent();
      String campaignId = intent.getStringExtra("campaignId");      
      campaign = CsMobileApp.getInstance().getCampaignRepository().findById(campaignId);
      if(campaign == null) { finish(); return; }      
            
      String listingUrl = intent.getStringExtra("listingUrl");
      Listing listing = campaign.getListingByKey(listingUrl);      
      if(listing == null) { finish(); return; }
      
      int index = campaign.getListings().indexOf(listing);
            
      PagerAdapter pagerAdapter = new ListingPagerAdapter(getSupportFragmentManager(), campaign);
      
      viewPager = findViewById(ViewResIds.listing_pager);
      viewPager.setAdapter(pagerAdapter);
      
      // 30 dp are converted to pixels for the screen's density; at a density of 2.0 the margin is
      // 60 px.
      float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30.0f, getResources().getDisplayMetrics());
      viewPager.setPageMargin(Math.round(px));
      viewPager.setPageMarginDrawable(ColorIds.PAGE_MARGIN);
            
      viewPager.setCurrentItem(index);      
      viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
         {
         @Override
         public void onPageScrollStateChanged(final int state)
            {
            }

         @Override
         public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels)
            {
            }

         @Override
         public void onPageSelected(final int index)
            {
            // Indexes past the end of the listing list are skipped rather than read.
            if(index >= campaign.getListings().size()) { return; }
            campaign.getListings().get(index).setVisited(true);
            }
         });
      }

   @Override
   public void onPause()
      {
      super.onPause();
      // Removing the observer here pairs with onResume, so a paused activity's pager is not
      // reached by campaign updates.
      campaign.getSearchStateUpdates().removeListener(campaignObserver);
      }

   @Override
   public void onResume()
      {
      super.onResume();
      campaign.getSearchStateUpdates().addListener(campaignObserver);
      }
   }
