/*
 * Holds the login dialog, its fields, progress bar, activity and DialogManager for the click
 * listener and DialogLoginTask. When the dialog is shown, it attaches its own click handler to the
 * positive button.
 */
package app.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import app.dialogs.DialogManager;

class LoginDialogShowListener implements DialogInterface.OnShowListener {
    final AlertDialog dialog;
    final EditText emailField;
    final EditText passwordField;
    final Activity activity;
    final DialogManager ui;
    final ProgressBar progressBar;

    LoginDialogShowListener(AlertDialog dialog, EditText emailField, EditText passwordField, Activity activity, DialogManager ui, ProgressBar progressBar) {
        this.dialog = dialog;
        this.emailField = emailField;
        this.passwordField = passwordField;
        this.activity = activity;
        this.ui = ui;
        this.progressBar = progressBar;
    }

    @Override
    public void onShow(DialogInterface dialog2) {
        // The positive button exists only once the dialog is shown. Replacing its listener here
        // keeps the dialog open on click, so a failed attempt can stay visible.
        Button button = (this.dialog).getButton(AlertDialog.BUTTON_POSITIVE);
        button.setOnClickListener(new LoginButtonClickListener(this, button));
    }
}
