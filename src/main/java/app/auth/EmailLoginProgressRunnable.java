/*
 * Builds and shows the non-cancelable spinner for EmailLoginTask. It stores the dialog on the task
 * so onPostExecute can dismiss it, and it runs from the task's onPreExecute through runOnUiThread.
 */
package app.auth;

import android.app.ProgressDialog;

import app.resources.AppIcons;

class EmailLoginProgressRunnable implements Runnable {
    final EmailLoginTask task;

    EmailLoginProgressRunnable(EmailLoginTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.setProgressDialog(new ProgressDialog(task.activity));
        task.getProgressDialog().setIcon(AppIcons.LOGIN_ICON);
        task.getProgressDialog().setTitle("Logging in...");
        task.getProgressDialog().setMessage("Authenticating...");
        task.getProgressDialog().setIndeterminate(true);
        task.getProgressDialog().setCancelable(false);
        task.ui.showDialog(task.getProgressDialog());
    }
}
