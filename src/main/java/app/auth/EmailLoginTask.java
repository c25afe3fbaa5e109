/*
 * Logs in silently with saved credentials when Auth.login finds both stored. onPreExecute marks
 * Auth busy and shows a spinner; doInBackground calls the login API with the device ID;
 * onPostExecute clears the flag, removes the spinner, and then either applies the session and
 * checks for updates or falls back to the login dialog with an error. Unlike DialogLoginTask, it
 * does not save the credentials again.
 */
package app.auth;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import api.ApiException;
import app.license.UserAccount;
import app.resources.CsMobileApp;
import app.dialogs.DialogManager;
import dialogs.DialogHelper;

class EmailLoginTask extends AsyncTask<Void, Void, AuthResult> {

    private ProgressDialog progressDialog;
    final Activity activity;
    final DialogManager ui;
    final String username;
    final String password;

    EmailLoginTask(Activity activity, DialogManager ui, String username, String password) {
        this.activity = activity;
        this.ui = ui;
        this.username = username;
        this.password = password;
    }

    @Override
    protected AuthResult doInBackground(Void... params) {
        try {
            UserAccount session = CsMobileApp.getInstance().getSearchCache().login(
                    username, password, Auth.getDeviceId(activity)
            );
            return new AuthResult(session);
        } catch (ApiException ex) {
            return new AuthResult("Could not login.\n" + ex.getMessage());
        }
    }

    @Override
    protected void onPostExecute(AuthResult result) {
        // Cleared first so that Auth.login in the failure branch is not blocked by its own guard.
        Auth.setBusy(false);
        ui.dismissDialog(progressDialog);
        if (result.getSession() != null) {
            Auth.setSessionState(true, result.getSession());
            Auth.checkUpdate(activity, false);
        } else {
            ui.dismissAll();
            // useSavedDetails false forces the dialog; it opens prefilled with the saved values
            // that just failed.
            Auth.login(activity, false, false);
            DialogHelper.showError(activity, ui, result.getError());
        }
    }

    @Override
    protected void onPreExecute() {
        // Set before the request starts, so a repeated login call is ignored while this task runs.
        Auth.setBusy(true);
        activity.runOnUiThread(new EmailLoginProgressRunnable(this));
    }

    ProgressDialog getProgressDialog() {
        return progressDialog;
    }

    void setProgressDialog(ProgressDialog progressDialog) {
        this.progressDialog = progressDialog;
    }

}
