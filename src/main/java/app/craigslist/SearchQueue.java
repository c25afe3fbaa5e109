/*
 * Holds the waiting SearchTasks of one campaign and counts those handed out but not yet finished.
 * Every state method is synchronized on the queue. Workers check isEmpty, call takeNext, and later
 * call finishTask; getProgress and isFinished are derived from the waiting list and that running
 * count.
 */
package app.craigslist;

import com.sytenor.csmobile.base.core.SearchCampaign;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SearchQueue {
    private SearchCampaign campaign;
    private List<SearchTask> tasks;
    /**
     * The list size right after the latest addTask; it serves as the progress denominator.
     */
    private int taskCount;
    private int running;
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

    /**
     * Counts a task as done once its worker has finished it, not when it is handed out.
     */
    public synchronized double getProgress() {
        if (taskCount == 0) {
            return 1;
        } else {
            // With 4 tasks added, two taken and one finished, the result is (4-2-1)/4 = 0.25.
            // Math.max keeps it from going below zero.
            return (double)Math.max(0, taskCount - tasks.size() - running)/(double)taskCount;
        }
    }

    public synchronized boolean isEmpty() {
        return tasks.isEmpty();
    }

    public synchronized SearchTask takeNext() {
        lastDispatchTime = new Date();
        // Callers must check isEmpty first, because removing index 0 of an empty ArrayList throws.
        SearchTask task = tasks.remove(0);
        running++;
        return task;
    }

    /**
     * Called by the worker of a task handed out by takeNext when it is done with it.
     */
    public synchronized void finishTask() {
        running--;
    }

    /**
     * True when no task is waiting and none is being fetched.
     */
    public synchronized boolean isFinished() {
        return tasks.isEmpty() && running == 0;
    }

    public synchronized void addTask(SearchTask task) {
        tasks.add(task);
        taskCount = tasks.size();
    }

    public synchronized void removeTasksFor(String term) {
        // Iterating backwards keeps removals from shifting entries that have not been visited yet.
        for (int i=tasks.size()-1; i>=0; i--) {
            if (tasks.get(i).getTerm().equals(term)) {
                tasks.remove(i);
            }
        }
        if (isFinished()) {
            campaign.stopSearching();
        }
    }

    public synchronized void clearTasks() {
        tasks.clear();
        // Unlike removeTasksFor, this stops the campaign even while tasks are still running.
        campaign.stopSearching();
    }
}
