/*
 * Every public method builds an AlertDialog from the given context and hands it to the private
 * show step, which passes it to the DialogManager when one is given and otherwise calls the
 * dialog's own show. The message variants differ only in their title and have a single OK button.
 * The confirmation variants all lead to confirm.
 */
package dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import app.dialogs.DialogManager;

/**
 * Builds the app's simple message and confirmation dialogs and shows them through the activity's
 * {@link DialogManager}, or directly when there is none.
 */
public class DialogHelper
{
    public static void showError(Context context, DialogManager manager, String message)
    {
        showMessage(context, manager, "Error", message);
    }

    public static void showInfo(Context context, DialogManager manager, String message)
    {
        showMessage(context, manager, "Information", message);
    }

    public static void showSuccess(Context context, DialogManager manager, String message)
    {
        showMessage(context, manager, "Success", message);
    }

    public static void showMessage(Context context, DialogManager manager, String message)
    {
        // A null title gives a dialog that shows only the message and no title text.
        showMessage(context, manager, null, message);
    }

    /**
     * Asks a question; the positive button runs the listener, the negative one just closes the dialog.
     */
    public static void confirm(Context context, DialogManager manager, String message,
            DialogInterface.OnClickListener listener)
    {
        // Only "Yes" reaches the caller's listener; "No" has a null listener, so the dialog just
        // closes and the caller is never told.
        show(manager, new AlertDialog.Builder(context)
                .setTitle("Please confirm")
                .setMessage(message)
                .setPositiveButton("Yes", listener)
                .setNegativeButton("No", null)
                .create());
    }

    public static void showConfirmation(Context context, DialogManager manager, String message,
            DialogInterface.OnClickListener listener)
    {
        // showConfirmation and showDialog are plain aliases of confirm, so a change to confirm
        // changes all three.
        confirm(context, manager, message, listener);
    }

    public static void showDialog(Context context, DialogManager manager, String message,
            DialogInterface.OnClickListener listener)
    {
        confirm(context, manager, message, listener);
    }

    private static void showMessage(Context context, DialogManager manager, String title, String message)
    {
        // The OK button has no listener; pressing it only closes the dialog.
        show(manager, new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .create());
    }

    private static void show(DialogManager manager, AlertDialog dialog)
    {
        // A null manager is allowed and falls back to the dialog's own show.
        if (manager != null)
        {
            manager.show(dialog);
        }
        else
        {
            dialog.show();
        }
    }
}
