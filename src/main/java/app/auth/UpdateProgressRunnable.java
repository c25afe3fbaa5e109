/*
 * Builds the determinate, non-cancelable horizontal progress dialog for UpdateDownloadTask and
 * stores it on the task, which updates its maximum and progress as bytes arrive and dismisses it
 * when done.
 */
package app.auth;

import android.app.ProgressDialog;

import app.resources.AppIcons;

class UpdateProgressRunnable implements Runnable {
    final UpdateDownloadTask task;

    UpdateProgressRunnable(UpdateDownloadTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.setProgressDialog(new ProgressDialog(task.context));
        task.getProgressDialog().setIcon(AppIcons.UPDATE_ICON);
        task.getProgressDialog().setTitle("Update in progress...");
        task.getProgressDialog().setMessage("Downloading latest update...");
        task.getProgressDialog().setIndeterminate(false);
        task.getProgressDialog().setCancelable(false);
        task.getProgressDialog().setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // The two placeholders receive the current progress and the maximum set in
        // onProgressUpdate.
        task.getProgressDialog().setProgressNumberFormat("%1d/%2d KB");
        task.ui.showDialog(task.getProgressDialog());
    }
}
