/*
 * Handles the OK button of the forward-by-email dialog. It checks the typed address with Commons
 * Validator's EmailValidator. An invalid address shows a message and leaves the dialog open. A
 * valid one closes the dialog and starts a ForwardTask that sends the listings held by the
 * ForwardDialogListener.
 */
package app.search.results;

import android.content.DialogInterface;
import android.view.View;

import org.apache.commons.validator.routines.EmailValidator;
import dialogs.DialogHelper;

class ForwardClickListener implements View.OnClickListener {
    final ForwardDialogListener listener;
    final DialogInterface dialog;

    ForwardClickListener(ForwardDialogListener listener, DialogInterface dialog) {
        this.listener = listener;
        this.dialog = dialog;
    }

    public void onClick(View view) {
        String email = listener.text.getText().toString();
        EmailValidator emailValidator = EmailValidator.getInstance();
        // Only a syntactic check of the address is made here; whether it can receive mail is not
        // tested.
        if (!emailValidator.isValid(email)) {
            DialogHelper.showMessage(
                    listener.fragment.getActivity(),
                    listener.fragment.getBillingActivity().getDialogManager(),
                    "Invalid email address!");
            // Returning without dismissing keeps the dialog open with the typed text, so the user
            // can correct it and press OK again.
            return;
        }

        // email is valid
        dialog.dismiss();

        // The address is captured now, so later edits to the field cannot change the recipient of
        // this task.
        new ForwardTask(this, email).execute();
    }
}
