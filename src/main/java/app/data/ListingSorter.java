/*
 * Holds a private copy of a listing list, drops non-favorites when the favorites filter is on, and
 * keeps the rest sorted by the current SortOrder. setListings copies, filters and sorts, in that
 * order; setOrder only re-sorts; setFilterActive just stores the flag, which takes effect on the
 * next setListings. Each listing's pinned flag serves as its selection. Public methods are
 * synchronized on the instance, and setListings must run before any method that reads the list,
 * since the field starts null.
 */
package app.data;

import com.sytenor.csmobile.base.core.Listing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Class for filtering and sorting listings.
 */
public class ListingSorter {

    public enum SortField {
        DATE,
        PRICE,
        LOCATION
    }

    public enum SortOrder {
        DATE_DESC(SortField.DATE, false, "Sort by Date (new-old)"),
        DATE_ASC(SortField.DATE, true, "Sort by Date (old-new)"),
        PRICE_ASC(SortField.PRICE, true, "Sort by Price (cheap-pricy)"),
        PRICE_DESC(SortField.PRICE, false, "Sort by Price (pricy-cheap)"),
        LOCATION_ASC(SortField.LOCATION, true, "Sort by Location (ascending)"),
        LOCATION_DESC(SortField.LOCATION, false, "Sort by Location (descending)");

        private SortField field;
        private boolean ascending;
        private String label;

        SortOrder(SortField field, boolean ascending, String label) {
            this.field = field;
            this.ascending = ascending;
            this.label = label;
        }

        /**
         * Labels come out in declaration order, so the label at index i belongs to values()[i];
         * DATE_DESC is at index 0.
         */
        public static List<String> labels() {
            List<String> labels = new ArrayList<>();

            for (SortOrder order : values()) {
                labels.add(order.getLabel());
            }

            return labels;
        }

        public SortField getField() {
            return field;
        }

        public String getLabel() {
            return label;
        }

        public boolean isAscending() {
            return ascending;
        }
    }

    private List<Listing> listings;
    private boolean filterActive;
    private SortOrder order = SortOrder.DATE_DESC;
    /**
     * True when the last filtering pass removed at least one listing.
     */
    private boolean changed = false;

    /**
     * The comparators read order at compare time and flip the sign of the result for descending
     * orders.
     */
    private Comparator<Listing> buildComparator() {
        if (order.getField().equals(SortField.DATE)) {
            return new Comparator<Listing>() {
                @Override
                public int compare(Listing a, Listing b) {
                    try {
                        int result = 0;

                        // Dates are compared first, with getFoundAt breaking ties; a pair equal on
                        // both gives 0.
                        if (a.getDate().after(b.getDate())) {
                            result = 1;
                        }
                        else if (a.getDate().before(b.getDate())) {
                            result = -1;
                        }
                        else if (a.getFoundAt().after(b.getFoundAt())) {
                            result = 1;
                        }
                        else if (a.getFoundAt().before(b.getFoundAt())) {
                            result = -1;
                        }

                        if (!order.isAscending()) {
                            result = -result;
                        }

                        return result;
                    }
                    catch (Exception e) {
                        return 0;
                    }
                }
            };
        }
        else if (order.getField().equals(SortField.PRICE)) {
            return new Comparator<Listing>() {
                @Override
                public int compare(Listing a, Listing b) {
                    int aPrice = a.getPrice();
                    int bPrice = b.getPrice();

                    // In ascending order a price of zero becomes MAX_VALUE, so it sorts last; in
                    // descending order it stays zero, which also sorts last after the sign flip.
                    // Prices 0, 50 and 20 give 20, 50, 0 ascending and 50, 20, 0 descending.
                    if (order.isAscending()) {
                        if (aPrice == 0) {
                            aPrice = Integer.MAX_VALUE;
                        }

                        if (bPrice == 0) {
                            bPrice = Integer.MAX_VALUE;
                        }
                    }

                    int result = 0;

                    // Comparing with > and < rather than subtracting avoids overflow once a price
                    // is MAX_VALUE.
                    if (aPrice > bPrice) {
                        result = 1;
                    }
                    else if (aPrice < bPrice) {
                        result = -1;
                    }

                    if (!order.isAscending()) {
                        result = -result;
                    }

                    return result;
                }
            };
        }
        else if (order.getField().equals(SortField.LOCATION)) {
            return new Comparator<Listing>() {
                @Override
                public int compare(Listing a, Listing b) {
                    // Location labels are compared ignoring case.
                    int result = a.getLocationLabel().compareToIgnoreCase(b.getLocationLabel());

                    if (!order.isAscending()) {
                        result = -result;
                    }

                    return result;
                }
            };
        }
        else {
            throw new exceptions.AppException("Not suported compare by: " + order.getField());
        }
    }

    private void removeFiltered() {
        // Reset first, so the flag reflects only this pass.
        changed = false;

        // Walking from the end keeps the indexes of unvisited items valid as items are removed.
        for (int i = listings.size()-1; i >= 0; i--) {
            if (!matchesFilter(listings.get(i))) {
                listings.remove(i);
                changed = true;
            }
        }
    }

    private boolean matchesFilter(Listing listing) {
        // With the filter on, only favorites pass; otherwise every listing does.
        if (filterActive) {
            return listing.isFavorite();
        }
        else {
            return true;
        }
    }

    private void sort() {
        if (listings.size() > 0) {
            Collections.sort(listings, buildComparator());
        }
    }

    public synchronized void setAllSelected(boolean selected) {
        for (Listing listing : listings) {
            listing.setPinned(selected);
        }
    }

    public synchronized Listing findById(String listingId) {
        for (Listing listing : listings) {
            // Returns the first listing whose id equals listingId, or null if none does.
            if (listing.getId().equals(listingId)) {
                return listing;
            }
        }

        return null;
    }

    public synchronized Listing getListing(int row) {
        // Rows at or past the end give null.
        if (row < listings.size()) {
            return listings.get(row);
        }
        return null;
    }

    public synchronized int size() {
        return listings.size();
    }

    public synchronized int indexOf(Listing listing) {
        return listings.indexOf(listing);
    }

    public synchronized SortOrder getOrder() {
        return order;
    }

    public synchronized boolean hasSelected() {
        for (Listing listing : listings) {
            if (listing.isPinned()) {
                return true;
            }
        }

        return false;
    }

    public synchronized boolean isChanged() {
        return changed;
    }

    /**
     * Each listing's pinned flag is flipped on its own, so a mixed selection is inverted rather
     * than made uniform.
     */
    public synchronized void toggleAll() {
        for (Listing listing : listings) {
            listing.setPinned(!listing.isPinned());
        }
    }

    public synchronized boolean isFilterActive() {
        return filterActive;
    }

    public synchronized void setListings(List<Listing> listings) {
        // Copying keeps later filtering and sorting from touching the caller's list.
        this.listings = new ArrayList<>(listings);
        removeFiltered();
        sort();
    }

    public synchronized void setFilterActive(boolean filterActive) {
        // Stored only; the current listings are not refiltered until setListings is called again.
        this.filterActive = filterActive;
    }

    public synchronized void setOrder(SortOrder order) {
        this.order = order;
        // Re-sorts the current listings without refiltering them.
        sort();
    }
}
