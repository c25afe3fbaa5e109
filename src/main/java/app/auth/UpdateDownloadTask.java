package app.auth;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import app.api.ApiException;
import app.billing.BillingActivity;
import app.resources.MainApp;
import app.resources.Downloader;
import app.ui.AuthUi;

class UpdateDownloadTask extends AsyncTask<Void, Integer, Void> {

    private ProgressDialog progressDialog;
    final Context context;
    final AuthUi ui;

    UpdateDownloadTask(Context context, AuthUi ui) {
        this.context = context;
        this.ui = ui;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            final String downloadUrl = MainApp.getInstance().getSearchCache().getDownloadUrl("binaryAndroid");
            Downloader.download(context, downloadUrl, new Downloader.DownloadProgressListener() {
                @Override
                public void onProgress(int downloadedBytes, int totalBytes) {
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
        try {
            progressDialog.setMax(progress[1]);
            progressDialog.setProgress(progress[0]);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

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
