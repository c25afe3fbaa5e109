/*
 * Turns a search-results response into Listing objects. parseListings is the entry point: URLs
 * marked as RSS go to an XPath reader, and everything else goes to HTML parsing. HTML parsing
 * tries the V2 markup first and falls back to V1 when V2 yields nothing. Each HTML branch decodes
 * quoted-printable text if present, returns early on empty-result or past-the-last-page responses,
 * cuts out the block of result rows and hands each row to a regex row parser. Afterwards every
 * listing gets a distinct foundAt stamp plus the task's place and the campaign's search id. The
 * XPath and DocumentBuilder are static instances shared by every call.
 */
package app.craigslist;

import android.util.Log;

import com.sytenor.csmobile.base.core.Listing;

import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.net.QuotedPrintableCodec;
import escaping.HtmlEscaper;

public class ListingParser {
    /**
     * Used for every evaluate call in parseListingsRssXml.
     */
    private static final XPath xPath = XPathFactory.newInstance().newXPath();
    private static final DocumentBuilder documentBuilder;

    static {
        // A ParserConfigurationException is rethrown unchecked, so a builder that cannot be
        // created makes the class fail to initialise rather than leaving the field null.
        try {
            documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A plain substring test on the literal "&format=rss", so the parameter only counts when
     * another parameter precedes it.
     */
    public static boolean isRssUrl(String url) {
        return url.contains("&format=rss");
    }

    /**
     * Parses one V1 result row, given as the whole matched li element. Returns null when no title
     * link is found; every other field is optional and stays unset when its pattern misses. A
     * relative link combined with an unparsable searchUrl throws a RuntimeException, which the row
     * loop catches.
     */
    private static Listing parseListingHtmlV1(String searchUrl, String listingHtml) {
        Log.d("Parser","parseListingHtmlV1");

        Listing listing = new Listing();
        listing.setSearchUrl(searchUrl);

        // DATE
        Pattern patternTime = Pattern.compile("<time\\s+[^>]*datetime=\"((\\d+?)-(\\d+?)-(\\d+?) (\\d+?):(\\d+?))\"", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        // Group 1 is the whole "yyyy-MM-dd HH:mm" value of the time tag's datetime attribute. It
        // is read in the device's default time zone.
        Matcher matcherTime = patternTime.matcher(listingHtml);
        if (matcherTime.find()) {
            Log.d("Parser","parseListingHtmlV1: Date parsed");
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm", new DateFormatSymbols(Locale.US));
            sdf.setTimeZone(TimeZone.getDefault());
            // If parsing throws, the listing still gets this placeholder, which the deprecated
            // constructor places in the year 1900.
            Date date = new Date(0, 0, 1);
            try {
                date = sdf.parse(matcherTime.group(1));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            listing.setDate(date);
        }

        // TITLE and URL
        Pattern patternTitle = Pattern.compile("<a\\s+href=\"([^\"]*?\\d+\\.html[^\"]*?)\"[^>]*?hdrlnk[^>]*?>\\s*(.+?)\\s*</a>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        // Takes the first anchor whose href contains digits followed by ".html" and whose tag
        // contains "hdrlnk". Group 1 is the href and group 2 is the trimmed inner HTML.
        Matcher matcherTitle = patternTitle.matcher(listingHtml);

        if (matcherTitle.find()) {
            Log.d("Parser","parseListingHtmlV1: URL parsed");
            String url = HtmlEscaper.unescape(matcherTitle.group(1));
            try {
                if (!url.contains("http://") && !url.contains("https://")) {
                    URI uri = new URI(searchUrl);
                    url = "https://" + uri.getHost() + url;
                }
            } catch (URISyntaxException e) {
                throw new RuntimeException(e);
            }
            listing.setUrl(url);

            // Tags are stripped before entities are unescaped, so escaped angle brackets in the
            // title text survive as literal characters.
            listing.setTitle(HtmlEscaper.unescape(stripTags(matcherTitle.group(2))));
        } else {
            // A row without a title link is dropped; parseListingsHtmlV1 skips null results.
            return null;
        }

        // PRICE
        Pattern patternPrice = Pattern.compile("<span class=\"result-price\">\\s*([^<]+?)\\s*</span>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        Matcher matcherPrice = patternPrice.matcher(listingHtml);
        if (matcherPrice.find()) {
            Log.d("Parser","parseListingHtmlV1: Price parsed");
            String rawPrice = HtmlEscaper.unescape(matcherPrice.group(1));
            // Keeps everything from the first digit onward, then removes every comma and dot. For
            // example "$1,250" becomes "1,250" and then 1250. Any other trailing non-digit text
            // makes parseInt fail; the error is logged and the price is left unset.
            Pattern prepPattern = Pattern.compile("\\d.*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
            Matcher prepMatch = prepPattern.matcher(rawPrice);
            if (prepMatch.find()) {
                try {
                    // Remove thousand separator ($10,000 or $10.000)
                    listing.setPrice(Integer.parseInt(prepMatch.group().replaceAll("(\\,|\\.)","")));
                } catch (NumberFormatException e) {
                    Log.e("Parser", "Error parsing listing price", e);
                }
            }
            // The currency is set whenever the price span exists, even if the number could not be
            // parsed.
            if (rawPrice.contains("$")) {
                listing.setCurrency("$");
            } else {
                listing.setCurrency("");
            }
        }

        // SPECIFIC LOCATION
        Pattern patternLocation = Pattern.compile("<span\\s+class=\"result-hood\">.*?\\((.+?)\\).*?</span>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        // Takes the text inside the first parentheses within the result-hood span, so "(downtown)"
        // gives "downtown".
        Matcher matcherLocation = patternLocation.matcher(listingHtml);
        if (matcherLocation.find()) {
            Log.d("Parser","parseListingHtmlV1: Specific location parsed");
            listing.setSpecificLocation(HtmlEscaper.unescape(matcherLocation.group(1)));
        }

        // SPECIFIC CATEGORY
        Pattern patternCategory = Pattern.compile("<a\\s+class=\"gc\".*?\\s+data-cat=\".*?\"\\s*>(.+?)</a>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        Matcher matcherCategory = patternCategory.matcher(listingHtml);
        if (matcherCategory.find()) {
            Log.d("Parser","parseListingHtmlV1: Specific category parsed");
            listing.setSpecificCategory(HtmlEscaper.unescape(matcherCategory.group(1)));
        }

        // IMAGE ID
        Pattern patternImageId = Pattern.compile("<a[^>]+class=\"result-image(\\s+[^\"]*)?\"[^>]+data-ids?=\"[^\"]+?:(.*?)(\\,|\")", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        // Reads a data-id or data-ids attribute and keeps the text after its first colon, up to
        // the next comma or closing quote. A value of "1:abc,1:def" gives "abc".
        Matcher matcherImageId = patternImageId.matcher(listingHtml);
        if (matcherImageId.find()) {
            Log.d("Parser","parseListingHtmlV1: Image parsed");
            listing.setImageId(HtmlEscaper.unescape(matcherImageId.group(2)));
        }

        return listing;
    }

    /**
     * Parses one V2 result row with the same contract as the V1 parser: it returns null without a
     * title link, and V2 rows never get a specific category.
     */
    private static Listing parseListingHtmlV2(String searchUrl, String listingHtml) {
        Log.d("Parser","parseListingHtmlV2");

        Listing listing = new Listing();
        listing.setSearchUrl(searchUrl);

        // DATE
        Pattern patternMeta = Pattern.compile("<div\\s+class=\"meta\">\\s*<span\\s+title=\"([^\"]*?)\"", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        // The date comes from the title attribute of the first span inside div.meta.
        Matcher matcherMeta = patternMeta.matcher(listingHtml);
        if (matcherMeta.find()) {
            Log.d("Parser","parseListingHtmlV2: Date title parsed");
            // Skips the first word, then captures month name, day, year, hour and minute; seconds
            // and anything after them are ignored.
            Pattern patternTime = Pattern.compile("\\w+\\s+(\\w+)\\s+(\\d+)\\s+(\\d+)\\s+(\\d+):(\\d+):", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
            Matcher matcherTime = patternTime.matcher(matcherMeta.group(1));
            if (matcherTime.find()) {
                Log.d("Parser","parseListingHtmlV2: Date parsed");
                SimpleDateFormat sdf = new SimpleDateFormat("MMM dd yyyy HH:mm", new DateFormatSymbols(Locale.US));
                sdf.setTimeZone(TimeZone.getDefault());
                Date date = new Date(0, 0, 1);
                try {
                    // Rebuilds the captures as "month day year HH:mm" to fit the pattern above,
                    // using the same placeholder-on-failure rule as V1.
                    date = sdf.parse(matcherTime.group(1) + " " + matcherTime.group(2) + " " + matcherTime.group(3) + " " + matcherTime.group(4) + ":" + matcherTime.group(5));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                listing.setDate(date);
            }
        }

        // TITLE and URL
        Pattern patternTitle = Pattern.compile("<div[^>]*class=\"[^\"]*title-blob[^\"]*\">.*?<a\\s+[^>]*href=\"([^\"]*?\\d+\\.html[^\"]*?)\"[^>]*?>\\s*(.+?)\\s*</a>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        Matcher matcherTitle = patternTitle.matcher(listingHtml);

        if (matcherTitle.find()) {
            Log.d("Parser","parseListingHtmlV2: URL parsed");
            String url = HtmlEscaper.unescape(matcherTitle.group(1));
            try {
                if (!url.contains("http://") && !url.contains("https://")) {
                    URI uri = new URI(searchUrl);
                    url = "https://" + uri.getHost() + url;
                }
            } catch (URISyntaxException e) {
                throw new RuntimeException(e);
            }
            listing.setUrl(url);

            listing.setTitle(HtmlEscaper.unescape(stripTags(matcherTitle.group(2))));
        } else {
            return null;
        }

        // PRICE
        Pattern patternPrice = Pattern.compile("<span class=\"priceinfo\">\\s*([^<]+?)\\s*</span>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        Matcher matcherPrice = patternPrice.matcher(listingHtml);
        if (matcherPrice.find()) {
            Log.d("Parser","parseListingHtmlV2: Price parsed");
            String rawPrice = HtmlEscaper.unescape(matcherPrice.group(1));
            Pattern prepPattern = Pattern.compile("\\d.*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
            Matcher prepMatch = prepPattern.matcher(rawPrice);
            if (prepMatch.find()) {
                try {
                    // Remove thousand separator ($10,000 or $10.000)
                    listing.setPrice(Integer.parseInt(prepMatch.group().replaceAll("(\\,|\\.)","")));
                } catch (NumberFormatException e) {
                    Log.e("Parser", "Error parsing listing price", e);
                }
            }
            if (rawPrice.contains("$")) {
                listing.setCurrency("$");
            } else {
                listing.setCurrency("");
            }
        }

        // SPECIFIC LOCATION
        Pattern patternLocation = Pattern.compile("<div\\s+class=\"supertitle\">\\s*([^<]+?)\\s*</div>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        Matcher matcherLocation = patternLocation.matcher(listingHtml);
        if (matcherLocation.find()) {
            Log.d("Parser","parseListingHtmlV2: Specific location parsed");
            listing.setSpecificLocation(HtmlEscaper.unescape(matcherLocation.group(1)));
        }

        // IMAGE ID
        Pattern patternImage = Pattern.compile("<img\\s+[^>]*?src=\"([^\"]+)\"", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        Matcher matcherImage = patternImage.matcher(listingHtml);
        if (matcherImage.find()) {
            Log.d("Parser","parseListingHtmlV2: Image parsed");
            // Both greedy parts pick the text between the last slash and the last underscore. A
            // file "abc_def_300x300.jpg" gives "abc_def". The src was already unescaped, so the id
            // is not unescaped again.
            Pattern patternImageId = Pattern.compile(".*/(.*)_", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
            String imageSrc = HtmlEscaper.unescape(matcherImage.group(1));
            Matcher matcherImageId = patternImageId.matcher(imageSrc);
            if (matcherImageId.find()) {
                listing.setImageId(matcherImageId.group(1));
            }
        }

        return listing;
    }

    /**
     * Never returns null. The task supplies the page limit for HTML parsing and the place and
     * search id stamped on every result.
     */
    public static List<Listing> parseListings(String searchUrl, String response, SearchTask task) {
        Log.d("Parser","parseListings");

        List<Listing> listings;
        if (!isRssUrl(searchUrl)) {
            listings = parseListingsHtml(searchUrl, response, task);
        } else {
            listings = parseListingsRssXml(searchUrl, response);
        }

        Log.d("Parser","parseListings: listings.size() == " + listings.size());

        // Distinct, increasing timestamps so the first listing is the newest
        Date foundAt = new Date();
        // Walks backwards, adding one millisecond per listing. With three listings, index 2 gets
        // now+1, index 1 now+2 and index 0 now+3, so the first listing has the latest stamp. The
        // clone is needed because foundAt keeps changing; without it every listing would share one
        // Date holding the final value.
        for (int i = listings.size() - 1; i >= 0; i--) {
            foundAt.setTime(foundAt.getTime() + 1);
            listings.get(i).setFoundAt((Date) foundAt.clone());
        }
        for (Listing listing : listings) {
            listing.setPlace(task.getPlace());
            listing.setMemo(task.getCampaign().getSearchId());
        }

        return listings;
    }

    private static List<Listing> parseListingsHtml(String searchUrl, String response, SearchTask task) {
        // Any empty V2 result, including a real no-results page, falls back to a full V1 parse of
        // the same response.
        List<Listing> listings = parseListingsHtmlV2(searchUrl, response, task);
        if (listings.size() > 0) {
            return listings;
        }

        return parseListingsHtmlV1(searchUrl, response);
    }

    private static List<Listing> parseListingsHtmlV1(String searchUrl, String response) {
        Log.d("Parser","parseListingsHtmlV1");

        // An encoded `class="` is taken as the sign of quoted-printable text. If decoding fails,
        // only the "=3D" sequences are restored.
        if (response.contains("class=3D\"")) {
            Log.d("Parser","parseListingsHtmlV1: quoted-printable");
            QuotedPrintableCodec qp = new QuotedPrintableCodec();
            try {
                response = qp.decode(response);
            } catch (DecoderException e) {
                response = response.replace("=3D", "=");
            }
        }
        List<Listing> listings = new ArrayList<>();

        if (response.contains("Nothing found for that search")) {
            return listings;
        }

        if (response.contains(">no results</span>")) {
            return listings;
        }

        Log.d("Parser","parseListingsHtmlV1: There should be results");

        // A start index above the end index means the requested page lies past the last result, so
        // the list stays empty.
        Pattern patternOverflow = Pattern.compile("<span\\s+class=\"rangeFrom\"\\s*>(\\d+)</span>.*?<span\\s+class=\"rangeTo\"\\s*>(\\d+)</span>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        Matcher matcherOverflow = patternOverflow.matcher(response);

        if (matcherOverflow.find()) {
            int rangeFrom = Integer.parseInt(matcherOverflow.group(1));
            int rangeTo = Integer.parseInt(matcherOverflow.group(2));
            if (rangeFrom > rangeTo) {
                return listings;
            }
        }

        Log.d("Parser","parseListingsHtmlV1: No pages overflow");

        // Keeps everything before the first nearby-results marker, floater div, footer or end of
        // input, so rows from nearby areas are never parsed. An empty response cannot match,
        // because at least one character is required.
        Pattern patternBlock = Pattern.compile("(.+?)(<h4\\s+class=\"ban\\s+nearby\">|more from nearby areas|LOCAL results found\\.|<div[^>]*?\\s+id=\"floater\"|<footer>|$)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        Matcher matcherBlock = patternBlock.matcher(response);

        if (matcherBlock.find()) {
            Log.d("Parser","parseListingsHtmlV1: Listings block found");
            String listingsBlock = matcherBlock.group(1);

            // The whole li element, with its opening tag, is passed on, not just group 1.
            Pattern patternListing = Pattern.compile("<li\\s+class=\"[^\"]*\\s?result-row\\s?[^\"]*\"[^>]*?>(.*?)</li>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
            Matcher matcherListing = patternListing.matcher(listingsBlock);
            while (matcherListing.find()) {
                try {
                    Listing listing = parseListingHtmlV1(searchUrl, matcherListing.group());
                    if (listing != null) {
                        Log.d("Parser","parseListingsHtmlV1: Adding listing to result");
                        listings.add(listing);
                    }
                } catch (Throwable e) {
                    Log.e("Parser","parseListingsHtmlV1 Error parsing listing",e);
                }
            }
        }
        return listings;
    }

    private static List<Listing> parseListingsHtmlV2(String searchUrl, String response, SearchTask task) {
        Log.d("Parser","parseListingsHtmlV2");

        if (response.contains("class=3D\"")) {
            Log.d("Parser","parseListingsHtmlV2: quoted-printable");
            QuotedPrintableCodec qp = new QuotedPrintableCodec();
            try {
                response = qp.decode(response);
            } catch (DecoderException e) {
                response = response.replace("=3D", "=");
            }
        }
        List<Listing> listings = new ArrayList<>();

        if (response.contains("Nothing found for that search")) {
            return listings;
        }

        Log.d("Parser","parseListingsHtmlV2: There should be results");

        // Takes the number after "of" in the page-number span, with commas and dots removed. "1 -
        // 120 of 1,234" gives 1234, and 1234/120+1 is 11, so page 12 or higher returns nothing.
        // Text that is not a plain number makes valueOf throw, and that exception leaves
        // parseListings.
        Pattern patternOverflow = Pattern.compile("<span\\s+class=\"cl-page-number\">[^<]+?of.*?(\\d+.*?)\\s*</span>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        Matcher matcherOverflow = patternOverflow.matcher(response);

        if (matcherOverflow.find()) {
            int count = Integer.valueOf(matcherOverflow.group(1).replaceAll("(\\,|\\.)",""));
            // 120 results per page
            if (task.getPage() > count/120+1) {
                return listings;
            }
        }

        Log.d("Parser","parseListingsHtmlV2: No pages overflow");

        // Limits the scan to the first ordered list, ending at its close or at the nearby
        // separator; without a match the whole response is scanned.
        Pattern patternBlock = Pattern.compile("<ol(.*?)(</ol|<li\\s+class=\"nearby-separator\")", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        Matcher matcherBlock = patternBlock.matcher(response);

        String responseProcessed;
        if (matcherBlock.find()) {
            responseProcessed = matcherBlock.group();
        } else {
            responseProcessed = response;
        }

        Pattern patternListing = Pattern.compile("<li[^>]+class=\"[^\"]*\\s?cl-search-result?[^\"]*\"[^>]*?>(.*?)</li>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        Matcher matcherListing = patternListing.matcher(responseProcessed);
        while (matcherListing.find()) {
            try {
                Listing listing = parseListingHtmlV2(searchUrl, matcherListing.group());
                if (listing != null) {
                    Log.d("Parser","parseListingsHtmlV2: Adding listing to result");
                    listings.add(listing);
                }
            } catch (Throwable e) {
                Log.e("Parser","parseListingsHtmlV2 Error parsing listing",e);
            }
        }

        return listings;
    }

    /**
     * Items must be direct children of the root element. A document that fails to parse yields an
     * empty list. A failure inside one item is caught within the loop, so that item is still added
     * with whatever fields were set before the failure.
     */
    private static List<Listing> parseListingsRssXml(String searchUrl, String response) {
        Log.d("Parser","parseListingsRssXml");

        List<Listing> listings = new ArrayList<>();

        try {
            Document document = documentBuilder.parse(new InputSource(new StringReader(response)));
            document.normalize();

            NodeList items = (NodeList) xPath.evaluate("item", document.getDocumentElement(), XPathConstants.NODESET);

            for (int i = 0; i < items.getLength(); i++) {
                Node node = items.item(i);

                Listing listing = new Listing();
                listing.setSearchUrl(searchUrl);

                // DATE
                try {
                    // A missing date element evaluates to an empty string, which fails to parse
                    // and leaves the placeholder date.
                    String dateStr = xPath.evaluate("date", node);
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", new DateFormatSymbols(Locale.US));
                    sdf.setTimeZone(TimeZone.getDefault());
                    Date date = new Date(0, 0, 1);
                    try {
                        date = sdf.parse(dateStr);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    listing.setDate(date);

                    // TITLE
                    String title = HtmlEscaper.unescape(xPath.evaluate("title", node));
                    listing.setTitle(title);
                    // The price is the first "$" followed by digits after commas are removed from
                    // the title. "bike $1,200" gives 1200 with currency "$"; with no match, price
                    // and currency stay unset.
                    Pattern patternPrice = Pattern.compile("\\$\\s*([\\d]+)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
                    Matcher matcherPrice = patternPrice.matcher(title.replace(",", ""));
                    if (matcherPrice.find()) {
                        listing.setPrice(Integer.parseInt(matcherPrice.group(1)));
                        listing.setCurrency("$");
                    }

                    // Unlike the HTML path, the link text is stored as-is, without joining a host.
                    listing.setUrl(xPath.evaluate("link", node));

                    // IMAGE ID
                    Node enclosure = (Node) xPath.evaluate("enclosure", node, XPathConstants.NODE);
                    if (enclosure != null) {
                        Attr imgResource = (Attr) enclosure.getAttributes().getNamedItem("resource");
                        Pattern patternImg = Pattern.compile(".*?/([^/]+?)_\\d+x\\d+\\.jpg", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
                        Matcher matcherImg = patternImg.matcher(imgResource.getValue());
                        if (matcherImg.find()) {
                            listing.setImageId(HtmlEscaper.unescape(matcherImg.group(1)));
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                listings.add(listing);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return listings;
    }

    /**
     * Removes everything from each "<" to the next ">", across line breaks.
     */
    private static String stripTags(String string) {
        Pattern patternTag = Pattern.compile("<.*?>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        Matcher matcherTag = patternTag.matcher(string);
        return matcherTag.replaceAll("");
    }

}
