/*
 * Fetches an update package over HTTP into the app's cache directory and then launches the system
 * installer on it. download does everything on the calling thread. It streams the response body to
 * the file and calls the listener after every chunk. Only after the streams close does it build a
 * content URI and start the install activity. Transport failures, error statuses and a missing
 * body end as ApiException before the installer is started.
 */
package app.resources;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import api.ApiException;

import app.data.NetworkUtils;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.client.methods.CloseableHttpResponse;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.impl.client.HttpClients;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Downloads an update APK and hands it to the package installer.
 */
public class Downloader
{
    /**
     * Called on the downloading thread, so a listener that updates views must post to the UI
     * thread itself.
     */
    public interface DownloadProgressListener
    {
        /**
         * @param downloaded kilobytes received so far
         * @param total      kilobytes expected
         */
        void onProgress(int downloaded, int total);
    }

    /**
     * Downloads synchronously (call it off the UI thread), reporting progress in KB, then starts the
     * installer on the file through the app's FileProvider.
     */
    public static void download(Context context, String url, DownloadProgressListener listener) throws ApiException
    {
        // The file name is fixed, so each download overwrites the previous one.
        File apk = new File(context.getCacheDir(), "update.apk");
        try (CloseableHttpClient client = HttpClients.createDefault();
             CloseableHttpResponse response = NetworkUtils.fetch(client, url))
        {
            int status = response.getStatusLine().getStatusCode();
            HttpEntity entity = response.getEntity();
            if (status >= 400 || entity == null)
            {
                throw new ApiException("Download failed: server error " + status);
            }
            // getContentLength is -1 when the server sends no length; Math.max below then reports
            // the bytes received so far as the total.
            long total = entity.getContentLength();
            try (InputStream in = entity.getContent(); OutputStream out = new FileOutputStream(apk))
            {
                byte[] buffer = new byte[8192];
                long downloaded = 0;
                int read;
                while ((read = in.read(buffer)) != -1)
                {
                    out.write(buffer, 0, read);
                    downloaded += read;
                    // Example: after 20480 of 102400 bytes this reports (20, 100); with an unknown
                    // length, after 5000 bytes it reports (4, 4).
                    listener.onProgress((int) (downloaded / 1024), (int) (Math.max(total, downloaded) / 1024));
                }
            }
        }
        catch (IOException | IllegalArgumentException e)
        {
            // Both exception types become ApiException, so callers handle a single type.
            throw new ApiException(e);
        }

        // The authority is the package name plus ".provider" and must match the FileProvider
        // declared for the app, whose paths must cover the cache directory.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", apk);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // The read grant lets the installer open the content URI; NEW_TASK is needed because the
        // context may not be an activity.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
