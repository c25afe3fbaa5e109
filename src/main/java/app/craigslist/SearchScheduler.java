/*
 * Runs a dispatch loop on its own thread. Each pass picks the non-empty per-campaign queue
 * dispatched longest ago and hands its next task to a fixed-size pool as a SearchWorker. enqueue
 * and cancelCampaign are called from other threads and share queueMap with pickQueue under the
 * scheduler's lock, and workers report back through recordResult. downloadPage serves the
 * ConnectionTestTask started by testDesktopServer, and requestStop ends the loop.
 */
package app.craigslist;

import android.util.Log;

import com.sytenor.csmobile.base.CsMobileApplication;
import com.sytenor.csmobile.base.core.SearchCampaign;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import app.billing.BillingActivity;
import app.data.EventLog;
import app.data.NetworkUtils;
import app.resources.CsMobileApp;

/**
 * Background thread that keeps the pending search tasks grouped by campaign and
 * hands the next task of the non-empty queue with the earliest dispatch time to
 * a worker pool.
 */
public class SearchScheduler extends Thread {
	private boolean stopRequested = false;
	/**
	 * Insertion order matters because pickQueue keeps the first queue on equal dispatch times, so
	 * ties go to the campaign enqueued earliest. Entries stay in the map after cancelCampaign,
	 * which only clears their tasks.
	 */
	private Map<SearchCampaign, SearchQueue> queueMap = new LinkedHashMap<>();

	private ThreadPoolExecutor executor;
	private boolean paused = false;

	private String lastUrl = null;
	private String lastResponse = null;
	
	public SearchScheduler(int poolSize) {
		// Core and maximum size are equal and the work queue is unbounded, so at most poolSize
		// workers run at once. Because run() waits while this queue is non-empty, at most one task
		// waits in it.
		executor = new ThreadPoolExecutor(poolSize, 
				poolSize, 5, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
	}


	/** Reads an InputStream into a String. */
	private static String readStream(InputStream is) throws IOException {
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line;
		try {
			while ((line = br.readLine()) != null) {
				// Every line gets "\n", the last line included, so all line endings become "\n"
				// and the text always ends with a newline.
				sb.append(line + "\n");
			}
		} finally {
			try {
				is.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		return sb.toString();
	}
	
	private synchronized SearchQueue pickQueue() {
		
		Iterator<SearchQueue> it = queueMap.values().iterator();
		SearchQueue chosenOne = null;
		
		while(it.hasNext()) {
			SearchQueue q = it.next();
			if(q.isEmpty()) { continue; }
			if(chosenOne == null) { chosenOne = q; }
			else if(q.getLastDispatchTime().before(chosenOne.getLastDispatchTime())) {
				chosenOne = q;
			}
		}
		
		if(chosenOne == null) { return null; }
		
		return chosenOne;
		
	}
	
	String downloadPage(String url) throws IOException {

		InputStream is = null;
		String page = null;
		HttpURLConnection conn = null;

		try {
			// Any failure while opening or reading is logged and yields null. Only the close in
			// finally can throw IOException to the caller.
			conn = NetworkUtils.openConnection(url, CsMobileApplication.getInstance());
			is = new BufferedInputStream(conn.getInputStream());
			page = readStream(is);
		} catch (Throwable e) {
			// Leave the query string (which carries the secret) out of the log
			String shownUrl = url;
			if (shownUrl != null && shownUrl.indexOf('?') >= 0) {
				shownUrl = shownUrl.substring(0, shownUrl.indexOf('?'));
			}
			EventLog.getInstance().warning("Could not download URL: " + shownUrl + "\n" + e.getMessage());
		} finally {
			if(is != null) { is.close(); }
			if(conn != null) { conn.disconnect(); }
		}
		
		return page;

	}	
	
	public synchronized void enqueue(SearchCampaign sc, List<SearchTask> taskList) {
		
		SearchQueue searchQueue = queueMap.get(sc);
		// The first enqueue for a campaign creates its queue, even when taskList is empty. Later
		// calls append to that queue.
		if (searchQueue == null) {
			searchQueue = new SearchQueue(sc);
			queueMap.put(sc, searchQueue);
		}
		
		for(SearchTask task : taskList) {
			task.setState(SearchTask.TaskState.PENDING);
			searchQueue.addTask(task);
		}
		
	}

	public synchronized String getLastUrl() {
		return lastUrl;
	}

	public synchronized String getLastResponse() {
		return lastResponse;
	}

	public synchronized void recordResult(String url, String response) {
		this.lastUrl = url;
		this.lastResponse = response;
	}

	public synchronized void cancelCampaign(SearchCampaign sc) {
		SearchQueue q = queueMap.get(sc);
		if(q == null) { return; }
		q.clearTasks();
	}
	
	/**
	 * Rebuilds the campaign's listing model from its current listings, so views paging over the
	 * listings see the latest ones.
	 */
	public void refresh(SearchCampaign sc) {
		sc.updateListingModel();
	}

	public void requestStop() {
		stopRequested = true;
		// The interrupt cuts short any sleep in run(). The loop's catch absorbs the
		// InterruptedException, and the next check of stopRequested then ends the loop.
		this.interrupt();
	}
	
	public void testDesktopServer(BillingActivity activity) {
		new ConnectionTestTask(this, activity).execute();
	}

	
	@Override
	public void run() {
		while(!stopRequested) {

			try {
				SearchQueue queue = pickQueue();
				if(queue == null) {
					TimeUnit.MILLISECONDS.sleep(500);
					continue;
				}

				// Holds back while the pool still has a queued task, so new tasks are not handed
				// over faster than workers take them.
				if(executor.getQueue().size() > 0) {
					TimeUnit.MILLISECONDS.sleep(300);
					continue;
				}

				SearchTask task = queue.takeNext();
				if(task == null) {
					TimeUnit.MILLISECONDS.sleep(300);
					continue;
				}

				if(paused) {
					TimeUnit.MILLISECONDS.sleep(300);
					continue;
				}

				Log.d("Searcher", "Last URL: " + task.getTerm());

				SearchWorker worker = new SearchWorker(task, queue, this);
				executor.execute(worker);

				int seconds = CsMobileApp.getInstance().getGlobalSettings().getSearchSpeedThrottle();
				// The throttle is a pause in seconds after each dispatch, and zero or a negative
				// value means no pause. With 3, a new task goes out at most once every 3 seconds.
				if(seconds > 0) { TimeUnit.SECONDS.sleep(seconds); }

			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

}
