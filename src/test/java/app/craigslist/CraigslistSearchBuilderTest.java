/*
 * Drives CraigslistSearchBuilder.createSearchRequests with campaign settings and compares the URLs
 * on the SearchTasks it returns. The first test sets one property of each kind and checks the
 * encoded query for every category on every page. The second loads extra category values into a
 * static database and checks which of them a place selects. Labels are sorted before comparing, so
 * the builder's own task order is never part of what is checked.
 */
package app.craigslist;

import static org.junit.Assert.assertEquals;

import com.j256.ormlite.android.AndroidConnectionSource;
import com.sytenor.csmobile.base.TestSupport;
import com.sytenor.csmobile.base.core.SearchCampaign;
import com.sytenor.csmobile.base.core.SearchSettings;
import com.sytenor.csmobile.base.core.db.StaticDataDbHelper;
import com.sytenor.csmobile.base.core.properties.PropertyGroupList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.data.CategoryRepository;
import app.resources.CsMobileApp;
import app.resources.RawResIds;

/** The search URLs for each option type: number (with a reversed range), text, multi choice, yes/no and single choice. */
@RunWith(RobolectricTestRunner.class)
public class CraigslistSearchBuilderTest
{
    @After
    public void tearDown() throws Exception
    {
        TestSupport.resetApp();
    }

    @Test
    public void eachOptionTypeGoesIntoItsCategorysUrlOnEveryPage() throws Exception
    {
        SearchCampaign campaign = CsMobileApp.getInstance().getCampaignRepository().createCampaign();
        SearchSettings settings = campaign.getSettings();
        settings.setKeywords("honda civic");
        settings.setPagesToSearch(2);
        settings.addPlace(CsMobileApp.getInstance().getPlaceRepository().getPlace(11));
        settings.addCategory(CsMobileApp.getInstance().getCategoryRepository().getCategory(102));
        settings.addCategory(CsMobileApp.getInstance().getCategoryRepository().getCategory(201));
        // Builds the property groups for the categories just added; the findProperty lookups below
        // rely on them.
        settings.syncProperties();
        PropertyGroupList props = settings.getProperties();
        // The minimum is set above the maximum, and the expected URL shows them swapped into
        // min_price=2000 and max_price=5000.
        props.findProperty("forSalePriceMin").setRawValue(5000);
        props.findProperty("forSalePriceMax").setRawValue(2000);
        // The space must reach the query as + and the ampersand as %26. The template writes %%26
        // so that String.format leaves a literal %26.
        props.findProperty("autoMakeModel").setRawValue("honda & co");
        // Seven colour choices with indices 1 and 5 checked; the expected URL carries them as
        // auto_paint=1 and auto_paint=6.
        props.findProperty("autoPaintColor").setRawValue(new boolean[] {false, true, false, false, false, true, false});
        // Only the true yes/no choice reaches the URL, as pets_cat=1; the false dog choice adds no
        // parameter.
        props.findProperty("housingCatsAllowed").setRawValue(true);
        props.findProperty("housingDogsAllowed").setRawValue(false);
        // Appears as bedrooms=2 in the flats URL only, since it belongs to the housing category.
        props.findProperty("housingBedroomsCount").setRawValue(2);

        List<String> urls = new ArrayList<>();
        // The test reads only each task's page number and label; the false flag and the date are
        // just passed in.
        for (SearchTask task : CraigslistSearchBuilder.createSearchRequests(settings, false, new Date()))
        {
            urls.add(task.getPage() + " " + task.getLabel());
        }
        Collections.sort(urls);
        // Each template has two slots: the start offset (empty on page 1, s=120& on page 2) and
        // the index after thumb~ (0, then 1). Cars use cto; flats use apa, which also carries
        // availabilityMode=0.
        String cars = "https://sfbay.craigslist.org/search/sby/cto?%ssort=date&query=honda+civic"
                + "&min_price=2000&max_price=5000&auto_make_model=honda+%%26+co&auto_paint=1&auto_paint=6#search=1~thumb~%d~0";
        String flats = "https://sfbay.craigslist.org/search/sby/apa?%savailabilityMode=0&sort=date&query=honda+civic"
                + "&pets_cat=1&bedrooms=2#search=1~thumb~%d~0";
        // Sorting the strings puts apa before cto within each page number, which is why the flats
        // URL comes first.
        assertEquals(List.of("1 " + String.format(flats, "", 0), "1 " + String.format(cars, "", 0),
                "2 " + String.format(flats, "s=120&", 1), "2 " + String.format(cars, "s=120&", 1)), urls);
    }

    @Test
    public void aPlaceTakesTheCategoryValuesNamingItOrAnAncestorEachInItsOwnUrl() throws Exception
    {
        // Cars by owner: the bundled value names no place; two more name the SF bay area, one New York.
        StaticDataDbHelper data = new StaticDataDbHelper(RuntimeEnvironment.getApplication(), "data.cur", RawResIds.STATIC_DATA);
        // Value 901 names place id 10, 902 names 10 and 16 and carries its own params, and 903
        // names only 16. Place 11 is expected to pick up the first two.
        data.getWritableDatabase().execSQL("insert into categoryValues (categoryId, _id, params, placeIds, value) values "
                + "(102, 901, '', '10', 'cta'), (102, 902, 'bundleDuplicates=1', '10;16', 'ctd'), (102, 903, '', '16', 'cty')");
        // A separate repository loads from this modified database, so the app's own category data
        // is not changed; the database is closed once load has read it.
        CategoryRepository categories = new CategoryRepository();
        categories.load(new AndroidConnectionSource(data));
        data.close();
        SearchSettings settings = CsMobileApp.getInstance().getCampaignRepository().createCampaign().getSettings();
        settings.addPlace(CsMobileApp.getInstance().getPlaceRepository().getPlace(11));
        settings.addCategory(categories.getCategory(102));

        List<String> urls = new ArrayList<>();
        for (SearchTask task : CraigslistSearchBuilder.createSearchRequests(settings, false, new Date()))
        {
            urls.add(task.getLabel());
        }
        Collections.sort(urls);
        // Each matching value gets its own URL, and 902's params come before sort=date; neither
        // 903 nor the bundled value appears.
        assertEquals(List.of("https://sfbay.craigslist.org/search/sby/cta?sort=date#search=1~thumb~0~0",
                "https://sfbay.craigslist.org/search/sby/ctd?bundleDuplicates=1&sort=date#search=1~thumb~0~0"), urls);
    }
}
