/*
 * Builds and shows the non-cancelable "Logging out" spinner for LogoutTask, storing it on the task
 * for later dismissal.
 */
package app.auth;

import android.app.ProgressDialog;

class LogoutProgressRunnable implements Runnable {
    final LogoutTask task;

    LogoutProgressRunnable(LogoutTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.setProgressDialog(new ProgressDialog(task.activity));
        task.getProgressDialog().setTitle("Logging out...");
        task.getProgressDialog().setMessage("Logging you out");
        task.getProgressDialog().setIndeterminate(true);
        task.getProgressDialog().setCancelable(false);
        task.ui.showDialog(task.getProgressDialog());
    }
}
