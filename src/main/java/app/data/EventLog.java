/*
 * Keeps an in-memory, newest-first list of application events behind a lazily created singleton,
 * and tells listeners of each new event through a CampaignEvent notifier. error and warning record
 * the event and also write it to the Android log under one tag.
 */
package app.data;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import events.CampaignEvent;

/**
 * A log for application events.
 */
public class EventLog {

    private static EventLog instance;

    private CampaignEvent<EventLog> notifier = new CampaignEvent<>(this);

    private List<ApplicationEvent> events = new ArrayList<>();

    private EventLog() {}

    public static synchronized EventLog getInstance() {
        if (instance == null) {
            instance = new EventLog();
        }
        return instance;
    }

    public void error(String message) {
        add(ApplicationEvent.Severity.ERROR, message);
        Log.e("ApplicationEvents", message);
    }

    public synchronized int size() {
        return events.size();
    }

    public synchronized List<ApplicationEvent> getEvents() {
        // Returns a snapshot, so callers can iterate while other threads keep adding.
        return new ArrayList<>(events);
    }

    public CampaignEvent<EventLog> getNotifier() {
        return notifier;
    }

    public synchronized void add(ApplicationEvent.Severity severity, String message) {
        try {
            ApplicationEvent item = new ApplicationEvent(severity, message);
            // Inserting at index 0 keeps the newest event first.
            events.add(0, item);
            notifier.notifyListeners(item);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void warning(String message) {
        add(ApplicationEvent.Severity.WARNING, message);
        Log.w("ApplicationEvents", message);
    }
}
