/*
 * Ends the current session. The server logout is called only for non-trial sessions; then the
 * local state is cleared, the login dialog reopens and the optional callback runs. The session is
 * cleared even if the API call fails.
 */
package app.auth;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import api.ApiException;
import app.license.UserAccount;
import app.resources.CsMobileApp;
import app.dialogs.DialogManager;

class LogoutTask extends AsyncTask<Void, Void, Void> {

    private ProgressDialog progressDialog;
    final Activity activity;
    final DialogManager ui;
    final Runnable callback;

    LogoutTask(Activity activity, DialogManager ui, Runnable callback) {
        this.activity = activity;
        this.ui = ui;
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            UserAccount session = Auth.getCurrentSession();
            // Trial sessions skip the server call.
            if(!session.isTrial()){
                CsMobileApp.getInstance().getSearchCache().logout();
            }
        } catch (ApiException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        ui.dismissDialog(progressDialog);
        // Cleared before Auth.login so the dialog opens on a logged-out state; the callback runs
        // after the dialog is requested.
        Auth.setSessionState(false, null);
        Auth.login(activity, false, false);

        if (callback != null) {
            callback.run();
        }
    }

    @Override
    protected void onPreExecute() {
        activity.runOnUiThread(new LogoutProgressRunnable(this));
    }

    ProgressDialog getProgressDialog() {
        return progressDialog;
    }

    void setProgressDialog(ProgressDialog progressDialog) {
        this.progressDialog = progressDialog;
    }

}
