/*
 * Runs when the forward dialog appears and installs ForwardClickListener on the positive button,
 * so that button's click no longer closes the dialog on its own. It holds the fragment, the
 * dialog, the email field and the listings, and ForwardClickListener and ForwardTask reach them
 * through it.
 */
package app.search.results;

import android.content.DialogInterface;
import android.widget.EditText;

import java.util.List;

class ForwardDialogListener implements DialogInterface.OnShowListener {
    final SearchResultsFragment fragment;
    final android.app.AlertDialog dialog;
    final EditText text;
    final List listings;

    ForwardDialogListener(SearchResultsFragment fragment, android.app.AlertDialog dialog, EditText text, List listings) {
        this.fragment = fragment;
        this.dialog = dialog;
        this.text = text;
        this.listings = listings;
    }

    public void onShow(DialogInterface dialog) {
        // AlertDialog creates its buttons only while the dialog is shown, which is why this lookup
        // happens in onShow and not when the dialog is built.
        android.widget.Button okButton = this.dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE);
        okButton.setOnClickListener(new ForwardClickListener(this, dialog));
    }
}
