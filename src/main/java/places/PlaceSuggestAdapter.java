/*
 * All filtering and the one-line dropdown rows come from ArrayAdapter itself; the constructor only
 * copies the list, so later changes to the caller's list never show up here.
 */
package places;

import android.app.Activity;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Type-ahead suggestions for an AutoCompleteTextView: the items whose name (toString) starts
 * with, or has a word starting with, the typed text.
 */
public class PlaceSuggestAdapter<T> extends ArrayAdapter<T>
{
    public PlaceSuggestAdapter(Activity activity, List<T> items)
    {
        // A copy, so that filtering never touches the caller's list.
        super(activity, android.R.layout.simple_dropdown_item_1line, new ArrayList<T>(items));
    }
}
