/*
 * Builds Craigslist search URLs from a saved search's settings and wraps each one in a SearchTask.
 * createSearchRequests expands every selected place into its leaf places. For each requested page,
 * leaf and category, every category value gets its own URL: the site root, the search path, the
 * category path, a query string of common options, then the filter parameters from
 * buildFilterQuery. buildFilterQuery runs five append helpers over one StringBuilder. Each helper
 * writes a parameter only when the named property exists, was modified, and is an option of the
 * category. Later pages get a result offset, and tasks are shuffled within each page while pages
 * stay in ascending order.
 */
package app.craigslist;

import com.sytenor.csmobile.base.core.Category;
import com.sytenor.csmobile.base.core.CategoryValue;
import com.sytenor.csmobile.base.core.Place;
import com.sytenor.csmobile.base.core.SearchCampaign;
import com.sytenor.csmobile.base.core.SearchSettings;
import com.sytenor.csmobile.base.core.properties.MultiChoiceProperty;
import com.sytenor.csmobile.base.core.properties.PropertyBase;
import com.sytenor.csmobile.base.core.properties.PropertyGroupList;
import com.sytenor.csmobile.base.core.properties.SingleChoiceProperty;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.resources.CsMobileApp;

import app.data.AppException;

public class CraigslistSearchBuilder {
	/**
	 * Adds the car and truck filters: three numeric ranges (price, year, miles), a free-text make
	 * and model, and nine multi-choice lists that each repeat their parameter once per selected
	 * option.
	 */
	private static void appendAutoParams(StringBuilder url, Category cat, PropertyGroupList props) {
		int min = 0, max = 0;
		
		// price
		PropertyBase p = props.findProperty("forSalePriceMin");		
		if (p != null && p.isModified() && cat.hasOptionNamed(p.getName())) {
			min = p.getIntValue();
		}
		p = props.findProperty("forSalePriceMax");
		if (p != null && p.isModified() && cat.hasOptionNamed(p.getName())) {			
			max = p.getIntValue();
		}
		// The swap applies only when a max was set, because a max of 0 means no upper bound. For
		// example, min 5000 and max 0 stays a lone min_price=5000, while min 9000 and max 3000
		// becomes min_price=3000&max_price=9000.
		if (max > 0 && min > max) {
			// swap
			int temp = max;
			max = min;
			min = temp;	
		}
		// A bound of 0 or less, whether unset or entered, is left out of the URL entirely.
		if (min > 0) {
			url.append("&min_price=" + min);
		}
		if (max > 0) {
			url.append("&max_price=" + max);
		}
	
		// make model
		p = props.findProperty("autoMakeModel");		
		if (p != null && p.isModified() && cat.hasOptionNamed(p.getName())) {			
			try {
				// Make and model is user text, so it is URL-encoded. The numeric values and option
				// labels elsewhere in this class are appended exactly as they are.
				url.append("&auto_make_model=" + URLEncoder.encode(p.getTextValue(), "UTF-8"));
			}
			catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
		}		
		
		// min year
		min = max = 0;
		// min and max were reset just above so the price bounds cannot leak into the year range.
		// Without the reset, an unset year bound would inherit the price value.
		p = props.findProperty("autoMinYear");		
		if (p != null && p.isModified() && cat.hasOptionNamed(p.getName())) {			
			min = p.getIntValue();
		}		
		p = props.findProperty("autoMaxYear");		
		if (p != null && p.isModified() && cat.hasOptionNamed(p.getName())) {			
			max = p.getIntValue();
		}		
		if (max > 0 && min > max) {
			// swap
			int temp = max;
			max = min;
			min = temp;	
		}
		if (min > 0) {
			url.append("&min_auto_year=" + min);
		}
		if (max > 0) {
			url.append("&max_auto_year=" + max);
		}		
		
		// min miles
		min = max = 0;
		// Same reset-then-read pattern as the year range. Miles reuses min and max after they are
		// cleared again.
		p = props.findProperty("autoMilesMin");		
		if (p != null && p.isModified() && cat.hasOptionNamed(p.getName())) {			
			min = p.getIntValue();
		}
		p = props.findProperty("autoMilesMax");		
		if (p != null && p.isModified() && cat.hasOptionNamed(p.getName())) {			
			max = p.getIntValue();
		}
		if (max > 0 && min > max) {
			// swap
			int temp = max;
			max = min;
			min = temp;	
		}
		if (min > 0) {
			url.append("&min_auto_miles=" + min);
		}
		if (max > 0) {
			url.append("&max_auto_miles=" + max);
		}		
		
		// paint color
		MultiChoiceProperty cp = (MultiChoiceProperty)props.findProperty("autoPaintColor");		
		// The result of findProperty is cast before the null check. A property of another type
		// stored under this name would raise ClassCastException, while a missing one simply skips
		// the block.
		if (cp != null && cp.isModified() && cat.hasOptionNamed(cp.getName())) {			
			boolean[] flags = cp.getSelectedFlags();
			
			// One parameter per selected flag, so the same name can repeat. For example, flags
			// [true, false, true] append two auto_paint parameters, carrying the labels of options
			// 0 and 2.
			for (int i=0; i < flags.length; i++) {
				if (flags[i]) {
					url.append("&auto_paint=" + cp.getOptionLabel(i));
				}
			}
		}
		
		// size
		MultiChoiceProperty mp = (MultiChoiceProperty)props.findProperty("autoSize");		
		if (mp != null && mp.isModified() && cat.hasOptionNamed(mp.getName())) {			
			boolean[] flags = mp.getSelectedFlags();
			
			for (int i=0; i < flags.length; i++) {
				if (flags[i]) {
					url.append("&auto_size=" + mp.getOptionLabel(i));
				}
			}
		}		
		
		// type
		mp = (MultiChoiceProperty)props.findProperty("autoType");		
		if (mp != null && mp.isModified() && cat.hasOptionNamed(mp.getName())) {			
			boolean[] flags = mp.getSelectedFlags();
			
			for (int i=0; i < flags.length; i++) {
				if (flags[i]) {
					url.append("&auto_bodytype=" + mp.getOptionLabel(i));
				}
			}
		}		
		
		// drivetrain
		mp = (MultiChoiceProperty)props.findProperty("autoDrive");		
		if (mp != null && mp.isModified() && cat.hasOptionNamed(mp.getName())) {			
			boolean[] flags = mp.getSelectedFlags();
			
			for (int i=0; i < flags.length; i++) {
				if (flags[i]) {
					url.append("&auto_drivetrain=" + mp.getOptionLabel(i));
				}
			}
		}		
		
		// fuel
		mp = (MultiChoiceProperty)props.findProperty("autoFuel");		
		if (mp != null && mp.isModified() && cat.hasOptionNamed(mp.getName())) {			
			boolean[] flags = mp.getSelectedFlags();
			
			for (int i=0; i < flags.length; i++) {
				if (flags[i]) {
					url.append("&auto_fuel_type=" + mp.getOptionLabel(i));
				}
			}
		}	
		
		// transmission
		mp = (MultiChoiceProperty)props.findProperty("autoTransmission");		
		if (mp != null && mp.isModified() && cat.hasOptionNamed(mp.getName())) {			
			boolean[] flags = mp.getSelectedFlags();
			
			for (int i=0; i < flags.length; i++) {
				if (flags[i]) {
					url.append("&auto_transmission=" + mp.getOptionLabel(i));
				}
			}
		}		
		
		// title status
		mp = (MultiChoiceProperty)props.findProperty("autoTitleStatus");		
		if (mp != null && mp.isModified() && cat.hasOptionNamed(mp.getName())) {			
			boolean[] flags = mp.getSelectedFlags();
			
			for (int i=0; i < flags.length; i++) {
				if (flags[i]) {
					url.append("&auto_title_status=" + mp.getOptionLabel(i));
				}
			}
		}		
		
		// condition
		mp = (MultiChoiceProperty)props.findProperty("autoCondition");		
		if (mp != null && mp.isModified() && cat.hasOptionNamed(mp.getName())) {			
			boolean[] flags = mp.getSelectedFlags();
			
			for (int i=0; i < flags.length; i++) {
				if (flags[i]) {
					url.append("&condition=" + mp.getOptionLabel(i));
				}
			}
		}
		
		// cylinders
		mp = (MultiChoiceProperty)props.findProperty("autoCylinders");		
		if (mp != null && mp.isModified() && cat.hasOptionNamed(mp.getName())) {			
			boolean[] flags = mp.getSelectedFlags();
			
			for (int i=0; i < flags.length; i++) {
				if (flags[i]) {
					url.append("&auto_cylinders=" + mp.getOptionLabel(i));
				}
			}
		}		
	}
	
	/**
	 * The gigs pay filter is a single choice, and the label of the selected option becomes the
	 * value of is_paid.
	 */
	private static void appendGigsParams(StringBuilder url, Category cat, PropertyGroupList props) {
		SingleChoiceProperty p = (SingleChoiceProperty)props.findProperty("gigsPay");		
		if (p != null && p.isModified() && cat.hasOptionNamed(p.getName())) {
			url.append("&is_paid=" + p.getSelectedOptionLabel());
		}	
	}
	
	/**
	 * Housing filters reuse the range rule from appendAutoParams for price and square feet.
	 * Checkboxes add their parameter only when true, so a modified but unchecked box adds nothing.
	 */
	private static void appendHousingParams(StringBuilder url, Category cat, PropertyGroupList props) {
		int min = 0, max = 0;
		
		// price
		PropertyBase p = props.findProperty("housingPriceMin");		
		if (p != null && p.isModified() && cat.hasOptionNamed(p.getName())) {
			min = p.getIntValue();
		}
		p = props.findProperty("housingPriceMax");
		if (p != null && p.isModified() && cat.hasOptionNamed(p.getName())) {			
			max = p.getIntValue();
		}
		if (max > 0 && min > max) {
			// swap
			int temp = max;
			max = min;
			min = temp;	
		}
		if (min > 0) {
			// &min_price=2000
			url.append("&min_price=" + min);
		}
		if (max > 0) {
			url.append("&max_price=" + max);
		}
		
		// housing type
		MultiChoiceProperty htp = (MultiChoiceProperty)props.findProperty("housingType");		
		if (htp != null && htp.isModified() && cat.hasOptionNamed(htp.getName())) {						
			boolean[] flags = htp.getSelectedFlags();
			
			for (int i=0; i < flags.length; i++) {
				if (flags[i]) {
					// &housing_type=cond
					url.append("&housing_type=" + htp.getOptionLabel(i));
				}
			}
		}
		
		// sq ft min
		min = max = 0;
		// The bounds are cleared so the price range does not spill into the square-foot range.
		p = props.findProperty("housingSqFtMin");		
		if (p != null && p.isModified() && cat.hasOptionNamed(p.getName())) {			
			min = p.getIntValue();
		}
		p = props.findProperty("housingSqFtMax");		
		if (p != null && p.isModified() && cat.hasOptionNamed(p.getName())) {			
			max = p.getIntValue();
		}
		if (max > 0 && min > max) {
			// swap
			int temp = max;
			max = min;
			min = temp;	
		}
		if (min > 0) {
			// &minSqft=300
			url.append("&minSqft=" + min);
		}
		if (max > 0) {
			url.append("&maxSqft=" + max);
		}
		
		// dogs
		p = props.findProperty("housingDogsAllowed");		
		if (p != null && p.isModified() && cat.hasOptionNamed(p.getName())) {		
			// Being modified is not enough here; the flag must also be true for pets_dog=1 to be
			// written.
			if (p.getBooleanValue()) {
				// &pets_dog=1
				url.append("&pets_dog=1");
			}
		}		
		
		// cats
		p = props.findProperty("housingCatsAllowed");		
		if (p != null && p.isModified() && cat.hasOptionNamed(p.getName())) {		
			if (p.getBooleanValue()) {
				// &pets_cat=1
				url.append("&pets_cat=1");
			}
		}		
		
		// furnished
		p = props.findProperty("housingFurnished");		
		if (p != null && p.isModified() && cat.hasOptionNamed(p.getName())) {		
			if (p.getBooleanValue()) {
				// &is_furnuished=1
				url.append("&is_furnuished=1");
			}
		}		
		
		// smoking
		p = props.findProperty("NoSmoking");		
		if (p != null && p.isModified() && cat.hasOptionNamed(p.getName())) {		
			if (p.getBooleanValue()) {
				// &no_smoking=1
				url.append("&no_smoking=1");
			}
		}		
		
		// wheelchair access
		p = props.findProperty("housingWheelchairAccess");		
		if (p != null && p.isModified() && cat.hasOptionNamed(p.getName())) {		
			if (p.getBooleanValue()) {
				// &wheelchaccess=1
				url.append("&wheelchaccess=1");
			}
		}
		
		// bedrooms
		SingleChoiceProperty scp = (SingleChoiceProperty)props.findProperty("housingBedroomsCount");		
		// The bedroom count is sent as the selected option's label rather than as a numeric value
		// read from the property.
		if (scp != null && scp.isModified() && cat.hasOptionNamed(scp.getName())) {
			// &bedrooms=5
			url.append("&bedrooms=" + scp.getSelectedOptionLabel());			
		}
		
		// bathrooms
		scp = (SingleChoiceProperty)props.findProperty("housingBathroomsCount");		
		if (scp != null && scp.isModified() && cat.hasOptionNamed(scp.getName())) {
			// &bathrooms=2
			url.append("&bathrooms=" + scp.getSelectedOptionLabel());			
		}

		// laundry
		MultiChoiceProperty mp = (MultiChoiceProperty)props.findProperty("housingLaundry");		
		// Laundry and parking follow the multi-choice rule, writing one repeated parameter per
		// selected option.
		if (mp != null && mp.isModified() && cat.hasOptionNamed(mp.getName())) {			
			boolean[] flags = mp.getSelectedFlags();
			
			for (int i=0; i < flags.length; i++) {
				if (flags[i]) {
					// &laundry=<label>
					url.append("&laundry=" + mp.getOptionLabel(i));
				}
			}
		}
		
		// parking
		mp = (MultiChoiceProperty)props.findProperty("housingParking");		
		if (mp != null && mp.isModified() && cat.hasOptionNamed(mp.getName())) {			
			boolean[] flags = mp.getSelectedFlags();
			
			for (int i=0; i < flags.length; i++) {
				if (flags[i]) {
					// &parking=<label>
					url.append("&parking=" + mp.getOptionLabel(i));
				}
			}
		}
	}
	
	/**
	 * Five independent job checkboxes, each written as name=1 only when set to true. None of them
	 * depends on another.
	 */
	private static void appendJobsParams(StringBuilder url, Category cat, PropertyGroupList props) {
		PropertyBase p = props.findProperty("jobsIsTelecommute");		
		if (p != null && p.isModified() && cat.hasOptionNamed(p.getName())) {		
			if (p.getBooleanValue()) {
				// &is_telecommuting=1
				url.append("&is_telecommuting=1");
			}
		}	
		p = props.findProperty("jobsIsContract");
		if (p != null && p.isModified() && cat.hasOptionNamed(p.getName())) {		
			if (p.getBooleanValue()) {
				// &is_contract=1
				url.append("&is_contract=1");
			}
		}
		p = props.findProperty("jobsIsInternship");		
		if (p != null && p.isModified() && cat.hasOptionNamed(p.getName())) {		
			if (p.getBooleanValue()) {
				// &is_internship=1
				url.append("&is_internship=1");
			}
		}
		p = props.findProperty("jobsIsPartTime");		
		if (p != null && p.isModified() && cat.hasOptionNamed(p.getName())) {		
			if (p.getBooleanValue()) {
				// &is_parttime=1
				url.append("&is_parttime=1");
			}
		}
		p = props.findProperty("jobsIsNonProfit");		
		if (p != null && p.isModified() && cat.hasOptionNamed(p.getName())) {		
			if (p.getBooleanValue()) {
				// &is_nonprofit=1
				url.append("&is_nonprofit=1");
			}
		}
	}
	
	/**
	 * The personals age range uses the same rules as the other ranges: it swaps only when a max is
	 * set and omits bounds of 0 or less.
	 */
	private static void appendPersonalsParams(StringBuilder url, Category cat, PropertyGroupList props) {
		int min = 0, max = 0;
		PropertyBase p = props.findProperty("personalsAgeMin");		
		if (p != null && p.isModified() && cat.hasOptionNamed(p.getName())) {
			min = p.getIntValue();
		}
		p = props.findProperty("personalsAgeMax");		
		if (p != null && p.isModified() && cat.hasOptionNamed(p.getName())) {
			max = p.getIntValue();
		}
		if (max > 0 && min > max) {
			// swap
			int temp = max;
			max = min;
			min = temp;	
		}
		if (min > 0) {
			// &min_pers_age=18
			url.append("&min_pers_age=" + min);
		}
		if (max > 0) {
			url.append("&max_pers_age=" + max);
		}
	}
	
	/**
	 * Every helper runs for every category. The category's own option list, checked inside each
	 * helper, decides which parameters actually appear.
	 */
	private static String buildFilterQuery(Category cat, PropertyGroupList props) {
		StringBuilder url = new StringBuilder();
		
		// cars/trucks
		appendAutoParams(url, cat, props);
		
		// housing
		appendHousingParams(url, cat, props);
		
		// personals
		appendPersonalsParams(url, cat, props);
		
		// jobs
		appendJobsParams(url, cat, props);
		
		// gigs
		appendGigsParams(url, cat, props);
		
		// The result is empty when nothing applies. Otherwise each parameter already starts with
		// '&', so the string attaches directly after the existing query.
		return url.toString();
	}	
	
	/**
	 * Returns the tasks in page order, with a random order inside each page. An AppException for
	 * over-long keywords aborts the whole build, and no partial list is returned.
	 */
	public static List<SearchTask> createSearchRequests(SearchSettings settings, boolean followRedirects, Date startTime) throws AppException {
		List<SearchTask> requests = new ArrayList<SearchTask>();		
		
		// apply to all selected places and all selected categories
		List<Place> places = settings.getPlaces();
			
		// populate with all child places as well
		List<Place> allPlaces = new ArrayList<Place>();
		
		for (Place place : places) {
			// Selected places may be regions, so each is replaced by its leaves. The search then
			// targets leaf sites only.
			allPlaces.addAll(place.getAllLeaves());
		}
		
		List<Category> categories = settings.getCategories();
		List<SearchTask> pageRequests = new ArrayList<SearchTask>();
		
		// Pages count from 1. If getPagesToSearch is 0 or less, the outer loop never runs and an
		// empty list is returned.
		for (int page=1; page <= settings.getPagesToSearch(); page++) {
		
			for (Place curPlace : allPlaces) {		
				
				for (Category cat : categories) {
					
					// only search leaf nodes
					if (!curPlace.isLeaf()) {
						continue;
					}				
					
					// e.g. https://sfbay.craigslist.org/search/sby/cta?max_auto_year=2015&query=lexus&srchType=T
					StringBuilder url = new StringBuilder();	
					
					// Every site URL is forced to https before it is parsed.
					String site = curPlace.getUrl().replace("http://", "https://");	
					String subSite = "";
					
					// split into the site root and an optional sub-site path segment
					Pattern p = Pattern.compile("(.*?craigslist\\.[^/]+/)([^/]+?/)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);	
					Matcher m = p.matcher(site);
					
					// matches() needs the whole string to fit. So a site with no sub-site, or with
					// more than one extra segment, falls to the else branch.
					if (m.matches()) {
						// e.g. https://sfbay.craigslist.org
						url.append(m.group(1));
						subSite = m.group(2);
					}
					else {
						// Without a sub-site the whole site becomes the root. It must end with '/'
						// so that the "search/" added next forms a valid path.
						url.append(site);
					}
					
					// Detection uses the site URL. The ".en." part is stripped from the host, and
					// language is passed instead as lang=en in the query string.
					boolean isEnglishSite = site.contains(".en.craigslist.");	
					
					if (isEnglishSite) {					
						url = new StringBuilder(url.toString().replace(".en.craigslist.", ".craigslist.")); // remove .en part						
					}						
						
					// append /search/ + sub site if one is specified
					url.append("search/" + subSite);
					
					// append category path			
					List<CategoryValue> catVals = new ArrayList<CategoryValue>(cat.getValuesForPlace(curPlace));
					// The shared prefix is kept so that each category value below starts from the
					// same search path.
					String searchUrl = url.toString();
					
					// Each category value yields one task. A category with no values for this
					// place produces no tasks.
					for (CategoryValue catVal : catVals) {				
						// Each category value starts its own URL from the search path, followed by
						// its own path and query string.
						url = new StringBuilder(searchUrl);
						// A '?' is always appended after the category path. The page offset
						// inserted later relies on finding it.
						url.append(catVal.getValue() + "?");
							
						// append any {category type specific} search params
						if (!catVal.getParams().isEmpty()) {
							// Category-specific parameters come first and are followed by '&', so
							// the lang or sort parameter that comes next joins cleanly.
							url.append(catVal.getParams() + "&");
						}									
						
						if (isEnglishSite) {
							url.append("lang=en&");
						}
						
						// sort by newest posting first
						url.append("sort=date");
						
						// keywords
						// max length 180
						if (!settings.getKeywords().isEmpty()) {
							// The length check runs inside the loop, so it only fires once a URL
							// is actually being built. Exactly 180 characters is still accepted.
							if (settings.getKeywords().length() > 180) {
								throw new AppException("Your keywords for \"" + settings.getCampaign().getName() + "\" are longer than 180 characters which is the maximum supported by Craigslist. Again - this is a limitation that comes from Craigslist, not our software. Your keywords are " + settings.getKeywords().length() + " characters long.");
							}
							
							String encodedQuery = "";
							try {
								encodedQuery = URLEncoder.encode(settings.getKeywords(), "UTF-8");
							}
							catch (UnsupportedEncodingException e) {
								throw new RuntimeException(e);
							}
							// URLEncoder form-encodes the keywords, which turns spaces into '+'
							// before the query parameter is appended.
							url.append("&query=" + encodedQuery.replace("%20", "+"));						
						}
						
						// has image only?
						if (settings.isOnlyPostsWithImages()) {
							url.append("&hasPic=1");
						}
						
						// search title only?
						if (settings.isOnlySearchTitles()) {
							url.append("&srchType=T");
						}			
						
						// one day only?
						if (settings.getDateRangeDays() == 1) {
							url.append("&postedToday=1");
						}
						
						// category specific filter params
						url.append(buildFilterQuery(cat, settings.getProperties()));
						
						// This fixed fragment is the marker that the page-offset code below
						// searches for and rewrites.
						url.append("#search=1~thumb~0~0");
						
						// The campaign is looked up again by id for every task, rather than using
						// the object held by the settings.
						SearchCampaign camp = CsMobileApp.getInstance().getCampaignRepository().findById(settings.getCampaign().getId());
						
						SearchTask task = new SearchTask(camp, curPlace, page, url.toString(), followRedirects, startTime);
						
						// Craigslist pages hold 120 results. For example, page 3 gives actualPage
						// 2 and s=240, so "cta?sort=date" becomes "cta?s=240&sort=date" and the
						// fragment becomes #search=1~thumb~2~0. String.replace swaps every '?' in
						// the label, not only the first.
						if (page > 1) {
							// append the page offset param s to the URL
							int actualPage = page - 1;
							int index = 120 * actualPage;
							String param = "s=" + index;
							
							task.setLabel(task.getLabel().replace("?", "?" + param + "&"));
							
							// e.g. #search=1~thumb~0~0
							task.setLabel(task.getLabel().replace("#search=1~thumb~0~0", "#search=1~thumb~" + String.valueOf(actualPage) + "~0"));
						}				
						
						pageRequests.add(task);
					}
				}
        	}
			
			// randomize the request order within each page
			Collections.shuffle(pageRequests, new Random());
			// pageRequests is shuffled, copied and then cleared for reuse. This keeps every page-1
			// task ahead of every page-2 task while mixing the places and categories within a
			// page.
			requests.addAll(pageRequests);	
			pageRequests.clear();
		}
		
		return requests;
	}
}
