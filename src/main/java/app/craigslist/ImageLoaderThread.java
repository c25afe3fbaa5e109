/*
 * Downloads listing images one at a time on its own thread and stores them. enqueue pushes
 * requests onto a lock-guarded stack shared with run, which pops the newest one, or sleeps 300 ms
 * when the stack is empty. For each request it fetches the full image or the thumbnail via
 * NetworkUtils.fetch, saves the bytes as a ListingImage, notifies the campaign and runs the
 * optional callback. shutdown sets a volatile flag and interrupts; the loop exits only at the top
 * of an iteration, and requests still queued are never processed.
 */
package app.craigslist;

import com.sytenor.csmobile.base.core.Listing;
import com.sytenor.csmobile.base.core.ListingImage;
import com.sytenor.csmobile.base.core.SearchCampaign;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Stack;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import app.data.NetworkUtils;
import app.db.DaoUtils;
import app.resources.CsMobileApp;
import cz.msebera.android.httpclient.client.methods.CloseableHttpResponse;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.impl.client.HttpClients;

// Runs the image fetches serially in a dedicated thread.
public class ImageLoaderThread extends Thread
{
    private volatile boolean stopped;
    /**
     * LIFO order: the most recently enqueued listing is fetched first.
     */
    private Stack<QueuedRequest> queue = new Stack<>();
    private Lock          lock = new ReentrantLock();

    /**
     * Callable from any thread; stopped is not checked, so requests added after shutdown are never
     * run.
     */
    public void enqueue(SearchCampaign campaign, Listing listing, Runnable callback)
    {
        QueuedRequest r = new QueuedRequest();
        r.campaign = campaign;
        r.listing = listing;
        r.callback = callback;

        lock.lock();
        try {
            queue.push(r);
        } finally {
            lock.unlock();
        }
    }

    public void shutdown()
    {
        // The interrupt wakes a sleeping loop; its InterruptedException is caught by the outer
        // handler, and the next iteration sees stopped and returns.
        stopped = true;
        interrupt();
    }

    @Override
    public void run()
    {
        while (true)
        {
            if (stopped) {
                return;
            }

            try
            {
                QueuedRequest request = null;

                // The lock is held only while popping, never during the download.
                lock.lock();
                try {
                    if (!queue.isEmpty()) {
                        request = queue.pop();
                    }
                } finally {
                    lock.unlock();
                }

                if (request == null)
                {
                    // Release CPU time.
                    TimeUnit.MILLISECONDS.sleep(300);
                } else
                {
                    // The quality setting is read per request, so changing it affects only
                    // requests not yet fetched.
                    String url = CsMobileApp.getInstance().getGlobalSettings().isImagePreviewHq()
                            ? request.listing.getImageUrl()
                            : request.listing.getThumbnailUrl();

                    // Each request gets its own client, closed afterwards; failures creating or
                    // closing it reach the outer catch.
                    try (CloseableHttpClient client = HttpClients.createDefault())
                    {
                        try (CloseableHttpResponse resp = NetworkUtils.fetch(client, url))
                        {
                            // The whole body is buffered in memory in 1 KB reads before anything
                            // is saved.
                            InputStream in = new BufferedInputStream(resp.getEntity().getContent());
                            ByteArrayOutputStream out = new ByteArrayOutputStream();
                            byte[] buf = new byte[1024];
                            int r;
                            while ((r = in.read(buf)) != -1)
                            {
                                out.write(buf, 0, r);
                            }
                            out.flush();
                            out.close();

                            // Listeners are notified, and the callback runs, only after a successful
                            // save.
                            ListingImage li = new ListingImage(request.listing.getId(), out.toByteArray());
                            // If the save throws, notification and callback are skipped and the
                            // request is dropped with no retry.
                            DaoUtils.save(CsMobileApp.getInstance().getConnectionSource(), li);
                            request.campaign.notifyStateChanged(false);

                            if (request.callback != null)
                            {
                                // Runs on this loader thread, not on the thread that enqueued the
                                // request.
                                request.callback.run();
                            }
                        } catch (Throwable e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Throwable e)
            {
                // Catching Throwable keeps the loop running after any failure, including the
                // interrupt from shutdown.
                e.printStackTrace();
            }
        }
    }

    private class QueuedRequest
    {
        SearchCampaign campaign;
        Listing   listing;
        Runnable  callback;
    }
}
