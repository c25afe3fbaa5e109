package app.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.List;

import app.data.ApplicationEvent;
import app.data.EventLog;

/**
 * The application events, newest first: the message, then the severity and the time. The log is
 * read again each time the list is told to redraw, so the rows and their count always agree.
 */
public class EventListAdapter extends BaseAdapter
{
    private final LayoutInflater inflater;
    private List<ApplicationEvent> events;

    public EventListAdapter(Activity activity)
    {
        this.inflater = activity.getLayoutInflater();
        this.events = EventLog.getInstance().getEvents();
    }

    @Override
    public void notifyDataSetChanged()
    {
        events = EventLog.getInstance().getEvents();
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return events.size();
    }

    @Override
    public ApplicationEvent getItem(int position)
    {
        return events.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View row = convertView;
        if (row == null)
            row = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);

        ApplicationEvent event = getItem(position);
        ((TextView) row.findViewById(android.R.id.text1)).setText(event.getMessage());
        ((TextView) row.findViewById(android.R.id.text2)).setText(event.getSeverity() + "  "
                + DateFormat.getDateTimeInstance().format(event.getTimestamp().getTime()));

        return row;
    }
}
