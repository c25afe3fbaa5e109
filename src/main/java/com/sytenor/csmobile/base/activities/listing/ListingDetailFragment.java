/*
 * Shows one campaign listing in a WebView with a toolbar for starring, paging, removing and
 * further actions. The listing comes from the fragment arguments by campaign id and listing id;
 * paging and removal are handed to the host activity through ListingNavigator, which onAttach
 * obtains by casting the host. A repeating star updater keeps the star icon matched to the
 * listing's favorite flag while the fragment is resumed, and the listing is saved to storage
 * whenever it is swapped out or the fragment pauses. Mail, phone and text links in the page become
 * intents for other apps instead of being loaded.
 */
package com.sytenor.csmobile.base.activities.listing;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.Toast;

import app.billing.BillingFragment;
import app.listings.ListingEntry;
import app.resources.CsMobileApp;
import app.resources.LayoutIds;
import app.resources.MenuIds;
import app.resources.ViewResIds;
import app.storage.CampaignStorage;

import com.sytenor.csmobile.base.activities.search.SearchActivity;
import com.sytenor.csmobile.base.core.Listing;
import com.sytenor.csmobile.base.core.SearchCampaign;

import java.net.URLEncoder;

public class ListingDetailFragment extends BillingFragment
   {
   private ListingNavigator navigator;
   private SearchCampaign campaign;
   private Listing listing;
   private boolean loading;
   private ImageButton backButton;
   private WebView webView;
   private RelativeLayout progressLayout;
   private ImageButton starButton;
   private ImageButton previousButton;
   private ImageButton nextButton;
   private ImageButton replyButton;
   private ImageButton moreButton;
   private LinearLayout dropdownLayout;
   private PopupMenu moreMenu;
   private boolean paused;   
   /**
    * Bound to the looper of the thread that constructs the fragment, on which the star updater
    * reschedules itself.
    */
   private Handler handler = new Handler();

   // Polls the starred state so the star button stays in sync with the listing.
   private Runnable starUpdater = new Runnable()   
      {
      // The button's tag records the state being shown; a null tag counts as not starred, so for a
      // non-favorite listing the first pass changes nothing and the layout's own image stays.
      public void updateStar()
         {
         boolean starred = false;

         if(starButton.getTag() != null) { starred = (Boolean)starButton.getTag(); }         
         
         if(listing.isFavorite() != starred)
            {
            if(listing.isFavorite() == true) 
               {
               starButton.setTag(Boolean.TRUE);
               starButton.setImageResource(android.R.drawable.btn_star_big_on);
               }
            else
               {
               starButton.setTag(Boolean.FALSE);
               starButton.setImageResource(android.R.drawable.btn_star_big_off);            
               }            
            }         
         }
      
      public void run()
         {
         // Cancelling pending runs first keeps repeated calls from onResume and onStarClick from
         // starting parallel loops; each run then re-arms itself for 500 ms later.
         handler.removeCallbacks(this);
         updateStar();
         handler.postDelayed(this, 500);               
         }
      };
    
   private void loadListing(final Listing listing)   
      {      
      // The outgoing listing is saved before the field is replaced; when called from onResume the
      // same listing is saved and its page reloaded.
      CampaignStorage.save(this.listing);
      this.listing = listing;
      webView.loadUrl(listing.getUrl());
      }
   
   @Override
   public void onPause()
      {
      super.onPause();
      paused = true;
      // Stopping the poll pairs with the run in onResume, so the star is refreshed only while the
      // fragment is resumed.
      handler.removeCallbacks(starUpdater);
      CampaignStorage.save(listing);
      }
   
   @Override
   public void onResume()
      {
      super.onResume();
      paused = false;
      loadListing(listing);
      dropdownLayout.setVisibility(View.GONE);
      starUpdater.run();
      }

   public void onStarClick(final View view)   
      {
      // The flag is toggled and the updater run at once, so the icon changes without waiting for
      // the next poll.
      listing.setFavorite(listing.isFavorite() == false);
      starUpdater.run();
      }
   
   public void onBackClick(final View view)   
      {
      // Back steps inside the WebView only when it has a page and at least one earlier history
      // entry; otherwise the activity closes and SearchActivity is started for the campaign.
      if((webView != null) && (webView.getUrl() != null) && (webView.copyBackForwardList().getCurrentIndex() > 0))
         {
         webView.goBack();
         }
      else 
         {
         getActivity().finish();
         SearchActivity.start(getActivity(), campaign, false);         
         }
      }

   public void onReplyClick(final View view)   
      {
      // The host deletes the current listing from the campaign and closes itself if it was the
      // last page.
      navigator.removeListing(listing);      
      }
   
   /**
    * Both navigation handlers return whatever the host returns: null at either end of the pager,
    * otherwise the listing paged to.
    */
   public Listing onNextClick(final View view)   
      {
      return(navigator.nextListing());
      }

   public Listing onPreviousClick(final View view)
      {
      return(navigator.previousListing());
      }
   
   public void onTagClick(final View view)
      {
      // The clicked view's tag must hold a ListingEntry; the entry is marked selected and its
      // listing replaces the current one, which is saved first.
      ListingEntry entry = (ListingEntry)view.getTag();            
      entry.setSelected(true);      
      loadListing(entry.getListing());
      dropdownLayout.setVisibility(View.GONE);            
      }
   
   /**
    * Both attach overloads cast the host to ListingNavigator, so any activity holding this
    * fragment must implement it or the cast throws ClassCastException.
    */
   @Override
   public void onAttach(final Activity activity)
      {
      super.onAttach(activity);
      navigator = (ListingNavigator)activity;
      }
   
   @Override
   public void onAttach(final Context context)
      {
      super.onAttach(context);
      navigator = (ListingNavigator)context;
      }

   public void onShowMoreActionsClick(final View view)   
      {
      // A new menu is built on each click and kept in the field so onDetach can dismiss it.
      moreMenu = new PopupMenu(getActivity(), view);
      moreMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
         {
         public boolean onMenuItemClick(final MenuItem menuItem)
            {
            final int id = menuItem.getItemId();            

            // Menu actions reuse the button handlers with a null view, which none of those
            // handlers read.
            if(id == ViewResIds.action_previous) { onPreviousClick(null); return(true); }
            if(id == ViewResIds.action_next) { onNextClick(null); return(true); }            
            if(id == ViewResIds.action_reply) { onReplyClick(null); return(true); }
            if(id == ViewResIds.action_star) { onStarClick(null); return(true); }
            if(id == ViewResIds.action_copy_url)
               {
               ClipboardManager clipboard = (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
               ClipData clip = ClipData.newPlainText("URL", listing.getUrl());
               clipboard.setPrimaryClip(clip);               
               Toast.makeText(getActivity(), "URL copied.", Toast.LENGTH_LONG).show();
               return(true);
               }
            if(id == ViewResIds.action_copy_search_url)
               {
               ClipboardManager clipboard = (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
               ClipData clip = ClipData.newPlainText("URL", listing.getSearchUrl());
               clipboard.setPrimaryClip(clip);               
               Toast.makeText(getActivity(), "Search URL copied.", Toast.LENGTH_LONG).show();
               return(true);
               }
            // Close only finishes the activity, unlike onBackClick, which also starts
            // SearchActivity.
            if(id == ViewResIds.action_close) { getActivity().finish(); return(true); }
            
            // Unrecognised items return false so the click is left unhandled.
            return false;
            }
         });
      MenuInflater inflater = moreMenu.getMenuInflater();
      inflater.inflate(MenuIds.listing_actions, moreMenu.getMenu());
      getBillingActivity().getDialogManager().showPopup(moreMenu);
      }

   public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle state)   
      {
      Bundle extras = getArguments();      
      View v = inflater.inflate(LayoutIds.fragment_listing, container, false);

      // The arguments must carry both ids; the listing is found by id here, whereas the activity
      // finds its starting listing by URL.
      String campaignId = extras.getString("campaignId");
      String listingId = extras.getString("listingId");
      campaign = CsMobileApp.getInstance().getCampaignRepository().findById(campaignId);

      listing = campaign.getListingById(listingId);      
      // Without the listing the activity is closed and the unwired view returned, so none of the
      // view fields are set.
      if(listing == null) 
         {
         this.getActivity().finish();
         return(v); 
         }
      
      CookieManager cookieManager = CookieManager.getInstance();
      // Cookies must be accepted before the fixed cookie is set; the leading dot applies it to
      // every host under that domain.
      cookieManager.setAcceptCookie(true);
      cookieManager.setCookie(".craigslist.org", "cl_fmt=mobile");
      
      backButton  = v.findViewById(ViewResIds.back_button);
      backButton.setOnClickListener(new View.OnClickListener()
         {
         public void onClick(final View view)
            {
            onBackClick(view);
            }
         });
      
      webView = v.findViewById(ViewResIds.web_view);
      progressLayout = v.findViewById(ViewResIds.progress_layout);
      
      webView.setWebChromeClient(new WebChromeClient()
         {
         });
      
      webView.setWebViewClient(new WebViewClient()
         {
         @Override
         public void onPageStarted(final WebView view, final String url, final Bitmap favicon)
            {
            // While a page loads the WebView is hidden behind the progress layout; onPageFinished
            // swaps them back.
            loading = true;   
            webView.setVisibility(View.GONE);            
            progressLayout.setVisibility(View.VISIBLE);
            }
         
         @Override
         public void onPageFinished(final WebView view, final String url)
            {
            loading = false;   
            progressLayout.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);            
            }

         @Override
         public boolean shouldOverrideUrlLoading(final WebView view, String url)
            {
            // Returning true keeps the WebView from loading the URL; only mail, phone and text
            // links are taken over, and all others return false and load normally.
            if(url.startsWith("mailto:") == true)
               {
               listing.setEmailed(true);
               
               // Encode the listing link embedded in the mailto so that it parses cleanly.
               int start = url.indexOf("https://");
               if(start == -1) { start = url.indexOf("http://"); }
               int end = url.indexOf(".html", start);
               if((start > -1) && (end > -1))
                  {
                  end += 5;
                  String path = url.substring(start, end);
                  String encoded = URLEncoder.encode(path);
                  url = url.replace(path, encoded);
                  }
               
               // The parsed recipient, subject and body fill a send intent, and the chooser lets
               // the user pick the mail app.
               MailTo mailto = MailTo.parse(url);               
               Intent intent = new Intent(android.content.Intent.ACTION_SEND);
               intent.setType("message/rfc822");
               intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{mailto.getTo()});
               intent.putExtra(android.content.Intent.EXTRA_SUBJECT, mailto.getSubject());
               intent.putExtra(android.content.Intent.EXTRA_TEXT, mailto.getBody());
               getActivity().startActivity(Intent.createChooser(intent, "Reply by email..."));
               return true;
               }
            else if(url.startsWith("tel:") || url.startsWith("call:"))
               {
               // ACTION_DIAL only opens the dialer with the number filled in; the user still
               // places the call.
               Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
               getActivity().startActivity(intent);
               return true;               
               }
            else if(url.startsWith("sms:"))
               {
               Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
               getActivity().startActivity(intent);
               return true;               
               }

            return false;               
            }
         });
      
      webView.getSettings().setJavaScriptEnabled(true);               
      webView.getSettings().setDomStorageEnabled(true);
      
      webView.getSettings().setSupportZoom(false);
      // Wide viewport and overview mode are off, so pages are laid out at the WebView's own width
      // without zooming out.
      webView.getSettings().setUseWideViewPort(false);
      webView.getSettings().setLoadWithOverviewMode(false);

      starButton  = v.findViewById(ViewResIds.star_button);
      starButton.setOnClickListener(new View.OnClickListener()
         {
         public void onClick(final View view)
            {
            onStarClick(view);
            }
         });

      previousButton = v.findViewById(ViewResIds.previous_button);
      previousButton.setOnClickListener(new View.OnClickListener()
         {
         public void onClick(final View view)
            {
            onPreviousClick(view);
            }
         });

      nextButton = v.findViewById(ViewResIds.next_button);
      nextButton.setOnClickListener(new View.OnClickListener()
         {
         public void onClick(final View view)
            {
            onNextClick(view);
            }
         });

      replyButton = v.findViewById(ViewResIds.reply_button);
      replyButton.setOnClickListener(new View.OnClickListener()
         {
         public void onClick(final View view)
            {
            onReplyClick(view);
            }
         });

      moreButton = v.findViewById(ViewResIds.more_button);
      moreButton.setOnClickListener(new View.OnClickListener()
         {
         public void onClick(final View view)
            {
            onShowMoreActionsClick(view);
            }
         });

      dropdownLayout = v.findViewById(ViewResIds.dropdown_layout);
      dropdownLayout.setOnClickListener(new View.OnClickListener()
         {
         @Override
         public void onClick(View view) { onTagClick(view); }
         });

      loading = false;
      
      return v;
      }
   
   @Override
   public void onDetach()
      {
      // The popup is dismissed and dropped before detaching so it does not outlive the fragment's
      // host.
      if(moreMenu != null)
         {
         moreMenu.dismiss();
         moreMenu = null;
         }
      
      super.onDetach();
      }
   
   /**
    * Implemented by the host activity, which owns the pager; next and previous return null when
    * there is no page in that direction.
    */
   public interface ListingNavigator
      {
      Listing nextListing();
      Listing previousListing();
      void removeListing(Listing listing);
      }   
   }
