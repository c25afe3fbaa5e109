/*
 * Builds and shows the modal progress dialog for a ForwardTask and stores it in the task's
 * progressDialog field. onPostExecute later dismisses it.
 */
package app.search.results;

import android.app.ProgressDialog;

class ForwardProgressRunnable implements Runnable {
    final ForwardTask task;

    ForwardProgressRunnable(ForwardTask task) {
        this.task = task;
    }

    public void run() {
        task.progressDialog = new ProgressDialog(task.clickListener.listener.fragment.getActivity());
        task.progressDialog.setTitle("Forwarding results...");
        // The count comes from the selected listings being forwarded, e.g. 4 selected gives
        // "Sending 4 results...".
        task.progressDialog.setMessage("Sending " + task.clickListener.listener.listings.size() + " results...");
        task.progressDialog.setIndeterminate(true);
        task.progressDialog.setCancelable(false);
        task.progressDialog.show();
    }
}
