/*
 * Checks a runtime permission for a BillingActivity and, when it is missing, starts the platform
 * request, optionally after a rationale dialog shown through DialogHelper.
 */
package app.data;

import android.content.DialogInterface;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.billing.BillingActivity;
import dialogs.DialogHelper;

public class PermissionHelper {
    /**
     * Returns true if the permission is granted; otherwise requests it (showing the rationale first if needed) and returns false.
     */
    public static boolean ensurePermission(final BillingActivity activity, final String permission, final int requestCode, String rationalPlea) {
        if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
            // A requestCode of zero or less only checks: nothing is requested and false is
            // returned.
            if (requestCode > 0) {
                // The rationale is shown only when text is given and the platform says one should
                // be shown; otherwise the request is made at once.
                if (rationalPlea != null && ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    DialogHelper.showDialog(activity, activity.getDialogManager(), rationalPlea, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The request starts only when the dialog's button is clicked.
                            ActivityCompat.requestPermissions(activity, new String[] {permission}, requestCode);
                        }
                    });
                }
                else {
                    ActivityCompat.requestPermissions(activity, new String[] {permission}, requestCode);
                }
            }
            // False means not granted yet; the outcome of any request arrives later through the
            // activity's permission callback, tagged with requestCode.
            return false;
        }
        return true;
    }
}
