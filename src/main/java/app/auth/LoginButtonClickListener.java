/*
 * Validates the login dialog's fields and starts a DialogLoginTask. Empty input shows an error and
 * leaves the dialog open.
 */
package app.auth;

import android.view.View;
import android.widget.Button;

import dialogs.DialogHelper;

class LoginButtonClickListener implements View.OnClickListener {
    final LoginDialogShowListener listener;
    final Button button;

    LoginButtonClickListener(LoginDialogShowListener listener, Button button) {
        this.listener = listener;
        this.button = button;
    }

    @Override
    public void onClick(View v) {
        // Values are trimmed, and the trimmed values are what get sent.
        String email = listener.emailField.getText().toString().trim();
        String password = listener.passwordField.getText().toString().trim();
        if (email.isEmpty()) {
            DialogHelper.showError(listener.activity, listener.ui, "No email address provided.");
            return;
        }
        if (password.isEmpty()) {
            DialogHelper.showError(listener.activity, listener.ui, "No password provided.");
            return;
        }
        // Disabling the button stops a second request; DialogLoginTask re-enables it when done.
        button.setEnabled(false);
        listener.progressBar.setVisibility(View.VISIBLE);
        new DialogLoginTask(this, email, password).execute();
    }
}
