/*
 * Builds an indeterminate spinner dialog that cannot be cancelled and shows it through the
 * activity's dialog manager. It stores the dialog in the task's progressDialog field, so that the
 * task's onPostExecute can dismiss the same instance.
 */
package app.craigslist;

import android.app.ProgressDialog;

import app.resources.AppIcons;

/**
 * Shows the progress dialog while the desktop server connection is tested.
 */
class ProgressStarter implements Runnable {
    final ConnectionTestTask task;

    ProgressStarter(ConnectionTestTask testTask) {
        task = testTask;
    }

    public void run() {
        task.progressDialog = new ProgressDialog(task.activity);
        task.progressDialog.setIcon(AppIcons.desktopServer);
        task.progressDialog.setTitle("Desktop server");
        task.progressDialog.setMessage("Testing desktop server connection...");
        task.progressDialog.setIndeterminate(true);
        // Not cancelable, so the dialog stays up until the test result dismisses it.
        task.progressDialog.setCancelable(false);
        task.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        task.activity.getDialogManager().showDialog(task.progressDialog);
    }
}
