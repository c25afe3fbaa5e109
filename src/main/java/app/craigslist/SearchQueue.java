package app.craigslist;

import com.sytenor.csmobile.base.core.SearchCampaign;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SearchQueue {
    private SearchCampaign campaign;
    private List<SearchTask> tasks;
    private int taskCount;
    private Date lastDispatchTime;

    public SearchQueue(SearchCampaign campaign) {
        this.campaign = campaign;
        this.tasks = new ArrayList<>();
        this.taskCount = 0;
        lastDispatchTime = new Date(0);
    }

    public SearchCampaign getCampaign() {
        return campaign;
    }

    public synchronized Date getLastDispatchTime() {
        return lastDispatchTime;
    }

    public synchronized double getProgress() {
        if (taskCount == 0) {
            return 1;
        } else {
            return (double)(taskCount - tasks.size())/(double)taskCount;
        }
    }

    public synchronized boolean isEmpty() {
        return tasks.isEmpty();
    }

    public synchronized SearchTask takeNext() {
        lastDispatchTime = new Date();
        return tasks.remove(0);
    }

    public synchronized void addTask(SearchTask task) {
        tasks.add(task);
        taskCount = tasks.size();
    }

    public synchronized void removeTasksFor(String term) {
        for (int i=tasks.size()-1; i>=0; i--) {
            if (tasks.get(i).getTerm().equals(term)) {
                tasks.remove(i);
            }
        }
        if (tasks.isEmpty()) {
            campaign.stopSearching();
        }
    }

    public synchronized void clearTasks() {
        tasks.clear();
        campaign.stopSearching();
    }
}
