/*
 * Sends the selected listings as an HTML email in the background. The subject names the fragment's
 * campaign. The body is a table with one row per listing: image, date, title and price. The user
 * text in each row goes through HtmlEscaper. onPreExecute shows a progress dialog through
 * ForwardProgressRunnable and onPostExecute dismisses it. A toast confirms the send only when
 * sendEmail returned without an ApiException.
 */
package app.search.results;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import com.sytenor.csmobile.base.core.Listing;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import app.resources.CsMobileApp;
import app.data.EventLog;
import api.ApiException;
import escaping.HtmlEscaper;

class ForwardTask extends AsyncTask<Void, Void, Boolean> {
    final ForwardClickListener clickListener;
    final String email;

    ForwardTask(ForwardClickListener listener, String email) {
        this.clickListener = listener;
        this.email = email;
    }

    @Override
    protected Boolean doInBackground(Void... v) {
        // getCampaign reads the fragment's private campaign field for the subject line.
        String subject = "Search results for: "
                + SearchResultsFragment.getCampaign(clickListener.listener.fragment).getName();

        StringBuilder html = new StringBuilder();
        html.append("<html>");
        html.append("<head> </head>");
        html.append("<body>");
        html.append("<p>Forwarded results from Classifieds Searcher Mobile.</p>");
        html.append("<table>");
        html.append("  <tr>");
        html.append("    <th>Image</th>");
        html.append("    <th>Date</th>");
        html.append("    <th>Title</th>");
        html.append("    <th>Price</th>");
        html.append("  </tr>");

        // Rows follow the order of the selected list, which SearchResultsFragment built in adapter
        // order.
        for (Listing item : (List<Listing>) clickListener.listener.listings) {
            // "MMM d" gives a short month and day, e.g. "Mar 5", with month names in the device's
            // default locale.
            DateFormat dateFormat = new SimpleDateFormat("MMM d", new DateFormatSymbols(Locale.getDefault()));
            html.append("  <tr>");
            // Listings without a thumbnail still get an image cell, pointing to a fixed
            // placeholder picture and linked to the listing.
            if (item.getThumbnailUrl() != null) {
                html.append("    <td><a href=\"" + HtmlEscaper.escape(item.getUrl()) + "\"><img src=\""
                        + HtmlEscaper.escape(item.getThumbnailUrl()) + "\" /></a></td>");
            } else {
                html.append("    <td><a href=\"" + HtmlEscaper.escape(item.getUrl())
                        + "\"><img src=\"http://www.vendor.example/img/page/image_empty.png\" /></a></td>");
            }

            html.append("    <td>" + ((item.getDate() != null) ? HtmlEscaper.escape(dateFormat.format(item.getDate())) : "") + "</td>");
            html.append("    <td><a href=\"" + HtmlEscaper.escape(item.getUrl()) + "\">"
                    + HtmlEscaper.escape(item.getTitle()) + "</a></td>");
            // A price cell is filled only when there is a currency and a positive price, e.g.
            // currency "$" with price 250 gives "$250". A price of 0 or an empty currency gives a
            // blank cell.
            if (!item.getCurrency().isEmpty() && item.getPrice() > 0) {
                html.append("    <td>" + HtmlEscaper.escape(item.getCurrency() + item.getPrice()) + "</td>");
            } else {
                html.append("    <td>&nbsp;</td>");
            }
            html.append("  </tr>");
        }

        html.append("</table>");
        html.append("<p><br/>Thanks, <br/> the Classifieds Searcher Mobile team!</p>");
        html.append("</body>");
        html.append("</html>");

        try {
            // The final false argument is passed as is to the search cache's sendEmail.
            CsMobileApp.getInstance().getSearchCache().sendEmail(email, subject, html.toString(), false);
            return true;
        } catch (ApiException e) {
            // A failure is only logged. The false result makes onPostExecute skip the success
            // toast, so the user sees no message.
            EventLog.getInstance().error("Could not forward results to: " + email);
            return false;
        }
    }

    /**
     * Set by ForwardProgressRunnable during onPreExecute and read by onPostExecute to close the
     * dialog.
     */
    ProgressDialog progressDialog;

    @Override
    protected void onPostExecute(Boolean result) {
        // The progress dialog closes on both success and failure.
        this.progressDialog.dismiss();

        if (result) {
            Toast.makeText(
                    clickListener.listener.fragment.getActivity(),
                    clickListener.listener.listings.size() + " results were forwarded",
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    @Override
    protected void onPreExecute() {
        // onPreExecute already runs on the UI thread, so runOnUiThread runs the runnable at once
        // and progressDialog is set before doInBackground starts.
        clickListener.listener.fragment.getActivity().runOnUiThread(new ForwardProgressRunnable(this));
    }
}
