/*
 * Checks on a background thread whether the configured desktop server answers its status request
 * with "ok", and reports the outcome in a success or error dialog. onPreExecute posts a
 * ProgressStarter to the UI thread, which creates the shared progressDialog field; onPostExecute
 * dismisses that same dialog before showing the result.
 */
package app.craigslist;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.io.IOException;

import app.billing.BillingActivity;
import dialogs.DialogHelper;
import app.resources.CsMobileApp;

class ConnectionTestTask extends AsyncTask<Void, Void, Boolean> {
    final SearchScheduler scheduler;
    final BillingActivity activity;
    ProgressDialog progressDialog;

    ConnectionTestTask(SearchScheduler searchScheduler, BillingActivity billingActivity) {
        scheduler = searchScheduler;
        activity = billingActivity;
    }

    protected Boolean doInBackground(Void... params) {
        try {
            String url = CsMobileApp.getInstance().getGlobalSettings().getDesktopServerUrl() + "/status?secret=YOUR_DESKTOP_SERVER_SECRET";
            String stringResponse = scheduler.downloadPage(url);
            // Only a body that trims to exactly "ok" counts as paired. downloadPage logs download
            // failures and returns null, which gives false here. An IOException from closing the
            // stream also gives false.
            return stringResponse != null ? Boolean.valueOf("ok".equals(stringResponse.trim())) : Boolean.FALSE;
        } catch (IOException e) {
            return Boolean.FALSE;
        }
    }

    protected void onPostExecute(Boolean paired) {
        activity.getDialogManager().dismissDialog(progressDialog);
        if (!paired) {
            DialogHelper.showError(activity, activity.getDialogManager(), "Error when testing desktop server.");
        } else {
            DialogHelper.showSuccess(activity, activity.getDialogManager(), "Desktop server is paired successfully!");
        }
    }

    protected void onPreExecute() {
        activity.runOnUiThread(new ProgressStarter(this));
    }
}
