/*
 * Feeds fixed page text to ListingParser.parseListings and checks the Listing objects it builds
 * for three inputs: the current results markup, the older row markup, and an RSS feed. The parse
 * helper wraps each call in a SearchTask for place 11 of a new campaign, with the given page
 * number. assertListing checks the fields all three formats share. In the RSS case the URL also
 * carries format=rss.
 */
package app.craigslist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sytenor.csmobile.base.TestSupport;
import com.sytenor.csmobile.base.core.Listing;
import com.sytenor.csmobile.base.core.Place;
import com.sytenor.csmobile.base.core.SearchCampaign;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.resources.CsMobileApp;

/** The results page in the current (V2) and older (V1) layouts, and RSS. */
@RunWith(RobolectricTestRunner.class)
public class ListingParserTest
{
    /**
     * Relative links in the pages are expected to come back with this URL's scheme and host.
     */
    private static final String SEARCH = "https://sfbay.craigslist.org/search/sby/cto?sort=date&query=civic#search=1~thumb~0~0";

    /**
     * The header reports results 1 - 2 of 2. The first row has every field: a relative link, an
     * escaped ampersand in the title, a price with a thousands separator, an image id between host
     * and size suffix, a dated span title and a location. The second row has only an absolute link
     * and a title.
     */
    private static final String V2 = "<span class=\"cl-page-number\">1 - 2 of 2</span>\n<ol class=\"cl-static-search-results\">\n"
            + "<li class=\"cl-search-result cl-search-view-mode-gallery\" data-pid=\"7712345678\">\n"
            + " <img src=\"https://images.craigslist.org/00a0a_abcDEF123_0CI0t2_300x300.jpg\">\n"
            + " <div class=\"title-blob\"><a href=\"/sby/cto/d/san-jose-2015-honda-civic/7712345678.html\" class=\"titlestring\">2015 Honda Civic &amp; extras</a></div>\n"
            + " <div class=\"meta\"><span title=\"Mon Jan 15 2024 10:30:00 GMT-0800 (Pacific Standard Time)\">1/15</span></div>\n"
            + " <span class=\"priceinfo\">$12,500</span><div class=\"supertitle\">san jose</div></li>\n"
            + "<li class=\"cl-search-result\"><div class=\"title-blob\"><a href=\"https://sfbay.craigslist.org/eby/cto/d/oakland-bike/7712345679.html\">Bike</a></div></li>\n"
            + "</ol>\n";

    /**
     * Two rows sit before the nearby banner and one after it, and the count of two shows parsing
     * stops at the banner. The first row's image ids come from data-ids, and its category text
     * comes from the gc link.
     */
    private static final String V1 = "<html><body>\n<span class=\"rangeFrom\">1</span> - <span class=\"rangeTo\">2</span>\n<ul class=\"rows\">\n"
            + "<li class=\"result-row\" data-pid=\"7000000001\">\n"
            + "<a href=\"https://sfbay.craigslist.org/sby/cto/d/civic/7000000001.html\" class=\"result-image gallery\" data-ids=\"3:00a0a_xyz123,3:00b0b_abc456\"></a>\n"
            + "<p class=\"result-info\">\n<time class=\"result-date\" datetime=\"2024-01-15 10:30\" title=\"Mon 15 Jan 10:30:00 AM\">Jan 15</time>\n"
            + "<a href=\"https://sfbay.craigslist.org/sby/cto/d/civic/7000000001.html\" data-id=\"7000000001\" class=\"result-title hdrlnk\">2015 Civic &quot;clean&quot;</a>\n"
            + "<span class=\"result-meta\"><span class=\"result-price\">$9,800</span><span class=\"result-hood\"> (san jose)</span></span>\n"
            + "<a class=\"gc\" href=\"/search/cto\" data-cat=\"cto\">cars &amp; trucks - by owner</a>\n</p></li>\n"
            + "<li class=\"result-row\" data-pid=\"7000000002\">\n<p class=\"result-info\"><time class=\"result-date\" datetime=\"2024-01-14 09:00\">Jan 14</time>\n"
            + "<a href=\"/eby/cto/d/truck/7000000002.html\" class=\"result-title hdrlnk\">Truck</a></p></li>\n</ul>\n"
            + "<h4 class=\"ban nearby\">nearby</h4>\n<ul><li class=\"result-row\"><a href=\"/x/1.html\" class=\"hdrlnk\">Nearby one</a></li></ul>\n</body></html>\n";

    /**
     * RSS 1.0 with two items. The first has its price only inside the title, a dc:date with an
     * offset and an enclosure image; the second has no date at all.
     */
    private static final String RSS = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" "
            + "xmlns=\"http://purl.org/rss/1.0/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:enc=\"http://purl.oclc.org/net/rss_2.0/enc#\">\n"
            + "<channel><title>x</title></channel>\n<item><title>2015 Civic $9,800</title><link>https://sfbay.craigslist.org/sby/cto/d/civic/7000000001.html</link>"
            + "<dc:date>2024-01-15T10:30:00-0800</dc:date><enc:enclosure resource=\"https://images.craigslist.org/00a0a_xyz123_300x300.jpg\" type=\"image/jpeg\"/></item>\n"
            + "<item><title>No date</title><link>https://sfbay.craigslist.org/sby/cto/d/x/7000000003.html</link></item>\n</rdf:RDF>\n";

    @After
    public void tearDown() throws Exception
    {
        TestSupport.resetApp();
    }

    @Test
    public void currentLayoutGivesEachRowsFieldsAndNothingPastTheLastPage()
    {
        List<Listing> found = parse(SEARCH, V2, 1);
        assertEquals(2, found.size());
        // 12500 comes from $12,500, and the &amp; in the title comes back as a plain ampersand.
        assertListing(found.get(0), "https://sfbay.craigslist.org/sby/cto/d/san-jose-2015-honda-civic/7712345678.html", "2015 Honda Civic & extras", 12500,
                "00a0a_abcDEF123_0CI0t2", "2024-01-15 10:30");
        assertEquals("san jose", found.get(0).getSpecificLocation());
        assertEquals("Bike", found.get(1).getTitle());
        // The first row's foundAt is later than the second's, so rows on one page get found times
        // that fall in page order.
        assertTrue(found.get(0).getFoundAt().after(found.get(1).getFoundAt()));
        // Page 2 starting at offset 120 gives nothing, because this page's header says the results
        // end at 2.
        assertEquals(0, parse(SEARCH.replace("?", "?s=120&"), V2, 2).size());
        // A page with no result markup gives an empty list rather than an error.
        assertEquals(0, parse(SEARCH, "<div>Nothing found for that search.</div>", 1).size());
    }

    @Test
    public void olderLayoutStopsAtNearbyResultsAndCompletesRelativeLinks()
    {
        List<Listing> found = parse(SEARCH, V1, 1);
        assertEquals(2, found.size());
        // The &quot; entities come back as plain quotes.
        assertListing(found.get(0), "https://sfbay.craigslist.org/sby/cto/d/civic/7000000001.html", "2015 Civic \"clean\"", 9800, "00a0a_xyz123", "2024-01-15 10:30");
        assertEquals("cars & trucks - by owner", found.get(0).getSpecificCategory());
        // The relative link on the second row gains the search's scheme and host.
        assertEquals("https://sfbay.craigslist.org/eby/cto/d/truck/7000000002.html", found.get(1).getUrl());
    }

    @Test
    public void rssGivesPriceFromTitleAndImageFromEnclosureAndAFallbackDateOf1900()
    {
        // Inserting format=rss before the fragment changes only the query, and the URL is still
        // the same search.
        List<Listing> found = parse(SEARCH.replace("#", "&format=rss#"), RSS, 1);
        assertEquals(2, found.size());
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        // The dc:date carries -0800, so formatting in a fixed GMT-8 zone reads 10:30 on any
        // machine.
        format.setTimeZone(TimeZone.getTimeZone("GMT-08:00"));
        assertEquals("2024-01-15 10:30", format.format(found.get(0).getDate()));
        // The price 9800 is read from the $9,800 in the title. A null date skips assertListing's
        // default-zone check, which the fixed-zone check above already covers.
        assertListing(found.get(0), "https://sfbay.craigslist.org/sby/cto/d/civic/7000000001.html", "2015 Civic $9,800", 9800, "00a0a_xyz123", null);
        // Date.getYear counts from 1900, so this asserts that an item with no dc:date gets a date
        // in the year 1900.
        assertEquals(1900, 1900 + found.get(1).getDate().getYear());
    }

    private static List<Listing> parse(String url, String page, int pageNumber)
    {
        SearchCampaign campaign = CsMobileApp.getInstance().getCampaignRepository().createCampaign();
        Place place = CsMobileApp.getInstance().getPlaceRepository().getPlace(11);
        // The same URL goes both to the parser and into the task, together with the page number.
        return ListingParser.parseListings(url, page, new SearchTask(campaign, place, pageNumber, url, false, new Date()));
    }

    private static void assertListing(Listing listing, String url, String title, int price, String imageId, String date)
    {
        assertEquals(url, listing.getUrl());
        assertEquals(title, listing.getTitle());
        assertEquals(price, listing.getPrice());
        // Every format in these tests yields a dollar currency.
        assertEquals("$", listing.getCurrency());
        // The built thumbnail URL is the failure message, so a mismatch shows what was produced.
        assertTrue(listing.getThumbnailUrl(), listing.getThumbnailUrl().contains(imageId));
        if (date != null)
        {
            assertEquals(date, new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(listing.getDate()));
        }
    }
}
