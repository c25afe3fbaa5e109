package app.listings;

import com.sytenor.csmobile.base.core.Listing;

/**
 * A listing offered in the listing screen's dropdown, with whether it was picked.
 */
public class ListingEntry
{
    private final Listing listing;
    private boolean selected;

    public ListingEntry(Listing listing)
    {
        this.listing = listing;
    }

    public Listing getListing()
    {
        return listing;
    }

    public void setSelected(boolean selected)
    {
        this.selected = selected;
    }
}
