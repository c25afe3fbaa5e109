/*
 * Sends the credentials typed into the login dialog and applies the result.
 * LoginButtonClickListener starts it, and it reaches the activity, dialog, progress bar and
 * DialogManager through that listener's LoginDialogShowListener. On success the credentials are
 * saved, the session is applied, updates are checked and the dialog closes; on failure every
 * dialog closes and a fresh login dialog opens under the error message.
 */
package app.auth;

import android.os.AsyncTask;
import android.view.View;

import api.ApiException;
import app.license.UserAccount;
import app.resources.CsMobileApp;
import app.resources.PreferencesStore;
import dialogs.DialogHelper;

class DialogLoginTask extends AsyncTask<Void, Void, AuthResult> {
    final LoginButtonClickListener clickListener;
    final String email;
    final String password;

    DialogLoginTask(LoginButtonClickListener clickListener, String email, String password) {
        this.clickListener = clickListener;
        this.email = email;
        this.password = password;
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected AuthResult doInBackground(Void... params) {
        try {
            // The network call runs off the main thread; an ApiException becomes an error result
            // rather than an exception.
            UserAccount session = CsMobileApp.getInstance().getSearchCache().login(email, password, Auth.getDeviceId(clickListener.listener.activity));

            return new AuthResult(session);
        } catch (ApiException ex) {
            return new AuthResult("Could not login.\n" + ex.getMessage());
        }
    }

    @Override
    protected void onPostExecute(AuthResult result) {
        // The busy flag is cleared and the dialog controls restored before branching, so the
        // failure path's Auth.login call passes its guard.
        Auth.setBusy(false);
        clickListener.listener.progressBar.setVisibility(View.INVISIBLE);
        clickListener.button.setEnabled(true);

        if (result.getSession() != null) {
            // The name and password saved are the ones the server returned, not the typed ones,
            // and they prefill later dialogs.
            PreferencesStore.saveUsername(clickListener.listener.activity, result.getSession().getName());
            PreferencesStore.savePassword(clickListener.listener.activity, result.getSession().getPassword());
            Auth.setSessionState(true, result.getSession());
            Auth.checkUpdate(clickListener.listener.activity, false);
            clickListener.listener.dialog.dismiss();
        } else {
            // The error is shown after the new login dialog, so it appears on top of it.
            clickListener.listener.ui.dismissAll();
            Auth.login(clickListener.listener.activity, false, false);
            DialogHelper.showError(clickListener.listener.activity, clickListener.listener.ui, result.getError());
        }
    }
}
