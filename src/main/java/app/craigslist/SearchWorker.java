package app.craigslist;

import android.app.Activity;
import android.util.Log;

import com.sytenor.csmobile.base.CsMobileApplication;
import com.sytenor.csmobile.base.core.Listing;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.List;

import app.billing.BillingActivity;
import app.data.EventLog;
import app.data.NetworkUtils;
import dialogs.DialogHelper;
import app.resources.CsMobileApp;

/**
 * Fetches Craigslist HTML through the paired desktop connection service, parses
 * listings, and passes them to the campaign while it is still searching.
 * Executed by the scheduler's thread pool once it has picked which SearchTask
 * to run.
 */
public class SearchWorker implements Runnable {

	private SearchTask job;
	private SearchQueue queue;
	private SearchScheduler scheduler;
	
	public SearchWorker(SearchTask job, SearchQueue queue, SearchScheduler scheduler) {
		this.job = job;
		this.queue = queue;
		this.scheduler = scheduler;
	}


	/** Reads an InputStream into a String. */
	private static String readStream(InputStream is) throws IOException {
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line;
		try {
			while ((line = br.readLine()) != null) {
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

	/**
	 * Up to three attempts, but only an SSLProtocolException leads to another one. Any other
	 * failure ends the loop, and the method returns null. The first body read successfully is
	 * returned.
	 */
	private String fetchListingsHtml(String url) throws IOException {
		final int maxAttempts = 3;
		int i = 0;
		boolean retry = true;

		while (retry && i < maxAttempts) {
			i++;
			HttpURLConnection conn = null;
			InputStream is = null;
			String response;
			try {
				String connectionUrl = CsMobileApp.getInstance().getGlobalSettings().getDesktopServerUrl() + "/craigslistConnection?secret=YOUR_DESKTOP_SERVER_SECRET&requestUrl=" + URLEncoder.encode(url, "UTF-8");
				conn = NetworkUtils.openConnection(connectionUrl, CsMobileApplication.getInstance());
				is = new BufferedInputStream(conn.getInputStream());
				response = readStream(is);
			} catch (Throwable thrown) {
				try {
					// A timeout or refused connection is not retried: the error dialog appears at
					// once. Failures while showing it are ignored.
					if (thrown instanceof java.net.SocketTimeoutException || thrown instanceof ConnectException) {
						final Activity currActivity = CsMobileApplication.getInstance().getCurrentActivity();
						if (currActivity != null) {
							currActivity.runOnUiThread(() -> showConnectionError(currActivity));
						}
					}
				} catch (Throwable t2) {}
				// only SSL protocol failures are retried
				retry = (thrown instanceof javax.net.ssl.SSLProtocolException);
				if (retry) {
					Log.d("getResponseUsingCraigslistConnection", "SSLProtocolException attempt " + Integer.toString(i) + " failed");
				}

				// if the failure is not retried or we tried enough times, abort
				if (!retry || i == maxAttempts) {
					Log.d("getResponseUsingCraigslistConnection", "attempt " + i + " failed. aborting.");
					EventLog.getInstance().warning("Could not download URL: " + url + "\n" + thrown.getMessage());
				}
				// The finally block still runs first, closing the stream and connection of this
				// attempt.
				continue;
			} finally {
				if (is != null) { is.close(); }
				if (conn != null) { conn.disconnect(); }
			}

			return response;
		}

		return null;
	}

	private static void showConnectionError(Activity activity) {
		// The current activity must be a BillingActivity for this cast to succeed.
		DialogHelper.showError(activity, ((BillingActivity)activity).getDialogManager(), "Failed to connect to the paired desktop app. \n\nPlease test the connection from the main menu settings.");
	}

	@Override
	public void run() {
		// If the campaign has stopped, the worker returns before the try, so the finally block's
		// progress update does not run.
		if(!job.getCampaign().isSearching()) { queue.finishTask(); return; }

		try {
			Log.d("SearcherWorker", "Last URL: " + job.getTerm());
			final String taskLabel = job.getLabel();
			final String responseHtml = fetchListingsHtml(taskLabel);

			// Record the query URL and the responded HTML
			scheduler.recordResult(taskLabel, responseHtml);

			// Checked again because the campaign may have stopped during the fetch.
			if (!job.getCampaign().isSearching() || responseHtml == null) { return; }

 			// Full page size depends on the kind of URL
 			int maxResults = ListingParser.isRssUrl(taskLabel) ? 25 : 120;

			final List<Listing> listings = ListingParser.parseListings(taskLabel, responseHtml, job);
 			final Tally tally = job.getCampaign().processListings(listings, job);

 			// A page shorter than a full one has no further pages. For example, 80 listings from a
 			// non-RSS URL is fewer than 120, so the term's remaining tasks are dropped.
 			if (listings.size() < maxResults || tally.outOfRange == listings.size()) {
 				queue.removeTasksFor(job.getTerm());
 			}
 			return;

		} catch (Throwable t) {

			t.printStackTrace();

		} finally {

			// This runs after every path inside the try. The campaign stops itself once its queue
			// is empty and no other worker is still fetching one of its pages.
			queue.finishTask();
			queue.getCampaign().setProgress(queue.getProgress());

			if(queue.getCampaign().isSearching() && queue.isFinished()) {
				queue.getCampaign().stopSearching();
			}

		}
	}



}
