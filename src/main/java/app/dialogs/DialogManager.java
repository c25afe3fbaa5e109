package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.WindowManager;
import android.widget.PopupMenu;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps the dialogs and popup menus shown for one activity, so that they can be closed together
 * when the activity terminates. Shows nothing while the activity is not running.
 */
public class DialogManager
{
    /**
     * Tells whether the owning activity can show windows (between onStart and onStop).
     */
    public interface IsRunning
    {
        boolean isRunning();
    }

    private final IsRunning isRunning;
    private final List<Dialog> dialogs = new ArrayList<Dialog>();
    private final List<PopupMenu> popups = new ArrayList<PopupMenu>();

    public DialogManager(IsRunning isRunning)
    {
        this.isRunning = isRunning;
    }

    public synchronized void show(Dialog dialog)
    {
        if (dialog == null || !isRunning.isRunning())
        {
            return;
        }
        // Dialogs closed by their own buttons are forgotten here.
        for (Iterator<Dialog> it = dialogs.iterator(); it.hasNext(); )
        {
            if (!it.next().isShowing())
            {
                it.remove();
            }
        }
        try
        {
            dialog.show();
            dialogs.add(dialog);
        }
        catch (WindowManager.BadTokenException e)
        {
            // The activity's window token is no longer valid, so the dialog is dropped.
        }
    }

    public void showDialog(Dialog dialog)
    {
        show(dialog);
    }

    public synchronized void showWithDismissListener(Dialog dialog, DialogInterface.OnDismissListener listener)
    {
        dialog.setOnDismissListener(listener);
        show(dialog);
    }

    public synchronized void dismiss(Dialog dialog)
    {
        if (dialog == null)
        {
            return;
        }
        dialogs.remove(dialog);
        dialog.dismiss();
    }

    public void dismissDialog(Dialog dialog)
    {
        dismiss(dialog);
    }

    public synchronized void showPopupMenu(final PopupMenu popup)
    {
        if (popup == null || !isRunning.isRunning())
        {
            return;
        }
        try
        {
            popup.show();
            popups.add(popup);
        }
        catch (WindowManager.BadTokenException e)
        {
            // The activity's window token is no longer valid, so the popup is dropped.
        }
    }

    public void showPopup(PopupMenu popup)
    {
        showPopupMenu(popup);
    }

    /**
     * Closes every dialog and popup menu shown through this manager.
     */
    public synchronized void dismissAll()
    {
        for (Dialog dialog : new ArrayList<Dialog>(dialogs))
        {
            dialog.dismiss();
        }
        dialogs.clear();
        for (PopupMenu popup : new ArrayList<PopupMenu>(popups))
        {
            popup.dismiss();
        }
        popups.clear();
    }

    /**
     * Called when the activity is destroyed.
     */
    public void release()
    {
        dismissAll();
    }
}
