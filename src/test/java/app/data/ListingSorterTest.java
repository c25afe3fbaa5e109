/*
 * Builds three listings with chosen dates, found times, prices, places and locations, hands them
 * to a ListingSorter, and reads the order back as a string of titles after each SortOrder is
 * applied. The expected strings are indexed by the enum's ordinal, so reordering the SortOrder
 * constants changes what each index must hold.
 */
package app.data;

import static org.junit.Assert.assertEquals;

import com.sytenor.csmobile.base.TestSupport;
import com.sytenor.csmobile.base.core.Listing;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.resources.CsMobileApp;

/** The results screen's six orders: unpriced listings last both ways, a date tie broken by when found, locations by place then case-blind. */
@RunWith(RobolectricTestRunner.class)
public class ListingSorterTest
{
    @After
    public void tearDown() throws Exception
    {
        TestSupport.resetApp();
    }

    @Test
    public void eachOrderSortsAsItsLabelSays()
    {
        List<Listing> listings = new ArrayList<>();
        listings.add(listing("a", 2, 0, 500, 11, "Campbell"));
        listings.add(listing("b", 1, 5, 0, 12, "berkeley"));
        listings.add(listing("c", 1, 9, 90, 11, "alviso"));
        ListingSorter sorter = new ListingSorter();
        sorter.setListings(listings);
        // Before any setOrder call the sorter already yields acb, the same as the first order.
        assertEquals("acb", titles(sorter));
        // In cab, c (price 90) precedes a (500) and b, priced 0, is last. Listings b and c share
        // day 1, so their relative order in the date-based strings comes from found times 5 and 9.
        String[] expected = {"acb", "bca", "cab", "acb", "bca", "acb"};
        for (ListingSorter.SortOrder order : ListingSorter.SortOrder.values())
        {
            sorter.setOrder(order);
            assertEquals(order.getLabel(), expected[order.ordinal()], titles(sorter));
        }
    }

    private static Listing listing(String title, long day, long found, int price, int place, String location)
    {
        Listing listing = new Listing();
        listing.setTitle(title);
        // Days are converted to milliseconds since the epoch, so day 2 is later than day 1; found
        // times are raw milliseconds.
        listing.setDate(new Date(day * 86400000L));
        listing.setFoundAt(new Date(found));
        listing.setPrice(price);
        listing.setPlace(CsMobileApp.getInstance().getPlaceRepository().getPlace(place));
        listing.setSpecificLocation(location);
        return listing;
    }

    private static String titles(ListingSorter sorter)
    {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < sorter.size(); i++)
        {
            s.append(sorter.getListing(i).getTitle());
        }
        return s.toString();
    }
}
