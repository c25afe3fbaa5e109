/*
 * Requests a trial account for this device, started by Auth.authenticate. onPreExecute marks Auth
 * busy and shows a spinner through LoginProgressRunnable. doInBackground asks the server for a
 * trial keyed by Android ID, seven days on tablets and the server's default otherwise.
 * onPostExecute clears the busy flag, applies a returned account, and otherwise may open the
 * saved-credentials login; the caller's runnable runs in every case.
 */
package app.auth;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import api.ApiException;
import app.license.UserAccount;
import app.resources.CsMobileApp;
import app.dialogs.DialogManager;

class LoginTask extends AsyncTask<Void, Void, AuthResult> {

    private ProgressDialog progressDialog;
    final Activity activity;
    final DialogManager ui;
    final boolean performLogin;
    final Runnable runnable;

    LoginTask(Activity activity, DialogManager ui, boolean performLogin, Runnable runnable) {
        this.activity = activity;
        this.ui = ui;
        this.performLogin = performLogin;
        this.runnable = runnable;
    }

    @Override
    protected AuthResult doInBackground(Void... params) {
        try {
            UserAccount account;
            // Tablets pass an explicit 7-day length; other devices call startTrial without a
            // length.
            if (Auth.isTablet(activity)) {
                account = CsMobileApp.getInstance().getSearchCache().startTrialWithDays(Auth.getDeviceId(activity), 7);
            } else {
                account = CsMobileApp.getInstance().getSearchCache().startTrial(Auth.getDeviceId(activity));
            }
            return new AuthResult(account);
        } catch (ApiException ex) {
            return new AuthResult("Could not login.\n" + ex.getMessage());
        }
    }

    @Override
    protected void onPostExecute(AuthResult result) {
        Auth.setBusy(false);
        // The whitelisted flag is set on every completion, whether the trial succeeded or not.
        Auth.setWhitelisted(true);
        ui.dismissDialog(progressDialog);
        if (result.getSession() != null) {
            Auth.setSessionState(true, result.getSession());
            // Tablets skip the update check after a trial.
            if (!Auth.isTablet(activity)) {
                Auth.checkUpdate(activity, false);
            }
        } else if (performLogin) {
            Auth.login(activity, true, false);
        }
        // Runs after the result has been applied, so the callback sees the new login state.
        if (runnable != null) {
            runnable.run();
        }
    }

    @Override
    protected void onPreExecute() {
        Auth.setBusy(true);
        activity.runOnUiThread(new LoginProgressRunnable(this));
    }

    ProgressDialog getProgressDialog() {
        return progressDialog;
    }

    void setProgressDialog(ProgressDialog progressDialog) {
        this.progressDialog = progressDialog;
    }
}
