/*
 * Shows the event log in a list that redraws whenever the log's notifier reports a change. The
 * observer is registered in onResume and removed in onPause, so updates reach the screen only
 * while the activity is in the foreground. Each notification is posted to the UI thread before the
 * adapter is told to refresh.
 */
package com.sytenor.csmobile.base.activities.events;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import app.adapters.EventListAdapter;
import app.billing.BillingActivity;
import app.data.EventLog;
import app.resources.LayoutIds;
import app.resources.ViewResIds;
import events.CampaignEvent;
import events.CampaignListener;

public class EventsActivity extends BillingActivity
{
   private ListView listView;
   private EventListAdapter adapter;

   public static void start(final Context context)
      {
      Intent intent = new Intent(context, EventsActivity.class);
      // With these flags an instance already on top is reused instead of stacking a second copy,
      // and activities above an existing instance are cleared.
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      context.startActivity(intent);
      }

   public void onBackClick(final View v)
      {
      finish();      
      }
   
   /**
    * The notifier's thread is not assumed, so the refresh is posted to the UI thread; the value
    * passed in is ignored because the adapter reads the log itself.
    */
   private CampaignListener<EventLog> eventsObserver = new CampaignListener<EventLog>()
   {
   public void onCampaignEvent(final CampaignEvent<EventLog> e, final Object value)
      {
      runOnUiThread(new Runnable()
         {
         public void run()
            {
            adapter.notifyDataSetChanged();               
            }
         });
      }      
   };
   
   @Override
   public void onCreate(final Bundle state)
      {
      super.onCreate(state);
      setContentView(LayoutIds.activity_events);            
      
      adapter = new EventListAdapter(this);      
            
      listView = findViewById(ViewResIds.events_list);
      listView.setAdapter(adapter);      
      }
   
   @Override
   public void onPause()
      {
      super.onPause();
      EventLog.getInstance().getNotifier().removeListener(eventsObserver);
      }

   @Override
   public void onResume()
      {
      super.onResume();
      EventLog.getInstance().getNotifier().addListener(eventsObserver);
      // Events logged while paused were not heard.
      adapter.notifyDataSetChanged();
      }
   }
