/*
 * Downloads the update binary and shows its progress. The download URL is a server property named
 * "binaryAndroid". Downloader reports byte counts, which are relayed through publishProgress to a
 * horizontal ProgressDialog that UpdateProgressRunnable creates. The dialog is dismissed when
 * doInBackground returns, whether the download finished or an ApiException was logged. The context
 * must be a BillingActivity, which downloadUpdate checks before starting the task.
 */
package app.auth;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import api.ApiException;
import app.billing.BillingActivity;
import app.resources.CsMobileApp;
import app.resources.Downloader;
import app.dialogs.DialogManager;

class UpdateDownloadTask extends AsyncTask<Void, Integer, Void> {

    private ProgressDialog progressDialog;
    final Context context;
    final DialogManager ui;

    UpdateDownloadTask(Context context, DialogManager ui) {
        this.context = context;
        this.ui = ui;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            final String downloadUrl = CsMobileApp.getInstance().getSearchCache().fetchProperty("binaryAndroid");
            Downloader.download(context, downloadUrl, new Downloader.DownloadProgressListener() {
                @Override
                public void onProgress(int downloadedBytes, int totalBytes) {
                    // Passes the values as [downloaded, total] in that order, matching the indexes
                    // read in onProgressUpdate.
                    publishProgress(downloadedBytes, totalBytes);
                }
            });
        } catch (ApiException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        ui.dismissDialog(progressDialog);
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        // Index 1 sets the maximum and index 0 the current value. Errors while updating the dialog
        // are logged and ignored, so the download keeps going.
        try {
            progressDialog.setMax(progress[1]);
            progressDialog.setProgress(progress[0]);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The cast relies on downloadUpdate having checked for BillingActivity.
     */
    @Override
    protected void onPreExecute() {
        (((BillingActivity) context)).runOnUiThread(new UpdateProgressRunnable(this));
    }

    ProgressDialog getProgressDialog() {
        return progressDialog;
    }

    void setProgressDialog(ProgressDialog progressDialog) {
        this.progressDialog = progressDialog;
    }

}
