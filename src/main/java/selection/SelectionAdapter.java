/*
 * Adapts a list of CheckableNode items to list rows. getView fills a recycled or newly inflated
 * row with the node's name and check state, and tags both the row and its checkbox with the node
 * so that click handlers can reach it. The list is held by reference and can be swapped with
 * setItems.
 */
package selection;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sytenor.csmobile.base.widgets.ThreeStateCheckbox;

import java.util.List;

import app.data.CheckableNode;
import app.resources.LayoutIds;
import app.resources.ViewResIds;

/**
 * Rows of checkable tree nodes (places, categories): the node's name and a three-state checkbox.
 * The row and the checkbox are tagged with their node; the layout sends row clicks to the
 * activity's onItemClick and checkbox clicks to its OnToggleCheckedState.
 */
public class SelectionAdapter<T extends CheckableNode> extends BaseAdapter
{
    private final LayoutInflater inflater;
    /**
     * This is the caller's own list, not a copy; an empty list gives no rows.
     */
    private List<T> items;

    public SelectionAdapter(Activity activity, List<T> items)
    {
        this.inflater = activity.getLayoutInflater();
        this.items = items;
    }

    /**
     * Replaces the rows; the caller notifies the list afterwards.
     */
    public void setItems(List<T> items)
    {
        this.items = items;
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public T getItem(int position)
    {
        return items.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The position serves as the id, so ids do not stay stable when setItems changes the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View row = convertView;
        // A recycled row still carries the tag, text and state of another node, so every one of
        // them is set again below on each call.
        if (row == null)
            row = inflater.inflate(LayoutIds.ITEM_SELECTION, parent, false);

        T node = getItem(position);
        row.setTag(node);

        ((TextView) row.findViewById(ViewResIds.SELECTION_NAME)).setText(node.getName());

        ThreeStateCheckbox checkbox = row.findViewById(ViewResIds.SELECTION_CHECKBOX);
        checkbox.setCheckedState(node.getCheckState());
        checkbox.setTag(node);

        return row;
    }
}
