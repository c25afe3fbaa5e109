/*
 * Describes one fetch: a campaign, a place, a page number and a search term. The label starts as
 * the term and is what toString shows.
 */
package app.craigslist;

import com.sytenor.csmobile.base.core.Place;
import com.sytenor.csmobile.base.core.SearchCampaign;

import java.util.Date;

public class SearchTask {
    private SearchCampaign campaign;
    private Place place;
    private int page;
    private String term;
    private String label;
    private TaskState state;
    private boolean includeNearby;
    private Date startDate;

    public SearchTask(SearchCampaign campaign, Place place, int page, String term, boolean includeNearby, Date startDate) {
        this.campaign = campaign;
        this.place = place;
        // The HTML parser counts pages from 1: with 250 results, any page above 3 yields no
        // listings.
        this.page = page;
        this.term = term;
        this.label = term;
        this.includeNearby = includeNearby;
        this.startDate = startDate;
        this.state = TaskState.PENDING;
    }


    public SearchCampaign getCampaign() {
        return campaign;
    }

    public  int getPage() {
        return page;
    }

    public Place getPlace() {
        return place;
    }

    public String getTerm() {
        return term;
    }
    
    public String getLabel() {
        return label;
    }

    public synchronized void setState(TaskState state) {
        this.state = state;
    }

    /**
     * Changes only what toString shows; getTerm, which removeTasksFor matches on, still returns
     * the original term.
     */
    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }

    public enum TaskState {
        PENDING,
        SEARCHING,
        DONE
    }
}
