/*
 * Keeps one process-wide login state in static fields and routes every way into or out of it.
 * login picks one of three paths: device-based authentication, a silent login with saved
 * credentials, or a login dialog. authenticate either accepts a listed device at once or starts a
 * LoginTask. The background tasks in this package report back through the package-private setters,
 * which lead to applySession, so session, loggedIn, lastLoginTime and the version thresholds
 * change together. The inProgress flag is the shared guard: login and authenticate return at once
 * while it is set, and each task or dialog clears it when done. checkUpdate compares the installed
 * version code with the thresholds last received.
 */
package app.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import api.ApiException;
import app.billing.BillingActivity;
import app.license.LicenseInfo;
import app.license.UserAccount;
import app.resources.AppIcons;
import app.resources.CsMobileApp;
import app.resources.LayoutIds;
import app.resources.PairResIds;
import app.resources.PreferencesStore;
import app.resources.ViewResIds;
import app.dialogs.DialogManager;
import dialogs.DialogHelper;

import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/**
 * Handles login, logout, session refresh and app updates.
 */
public class Auth {
    /**
     * Current account; written only by applySession. It is null after logout, and an empty
     * UserAccount for listed devices.
     */
    private static UserAccount session;
    private static boolean loggedIn = false;
    /**
     * Set while a login dialog is open or a login task runs; login and authenticate do nothing
     * while it is true.
     */
    private static boolean inProgress = false;
    private static boolean whitelisted = false;
    /**
     * Cleared when the user declines a non-forced recommended update, so later non-forced checks
     * stay silent for the life of the process.
     */
    private static boolean promptRecommended = true;
    /**
     * Time of the last successful login or license refresh, from which refreshSession measures its
     * 15-minute interval; null after logout.
     */
    private static Calendar lastLoginTime;
    /**
     * The most recently built login dialog; the dismiss listener in login compares against it.
     */
    private static AlertDialog loginDialog;

    /**
     * An installed version code below this gets the mandatory, non-cancelable update prompt. Both
     * thresholds stay 0 until license info arrives, so no prompt appears before then.
     */
    private static int minVersionCode;
    private static int recommendedVersionCode;

    /**
     * Perform a login
     *
     * @param activity        Android Activity
     * @param useSavedDetails Whether or not saved details should be used
     * @param check3G         Whether to authenticate by device id instead of the login dialog
     */
    public static synchronized void login(final Activity activity, final boolean useSavedDetails, boolean check3G) {
        // A second call while a dialog or task is active is dropped, so only one login flow runs
        // at a time.
        if (inProgress) {
            return;
        }

        // The dialog manager comes from BillingActivity, so every entry point throws an unchecked
        // exception for any other activity.
        if (!(activity instanceof BillingActivity)) {
            throw new RuntimeException("Fatal Error: Can not run authentication from regular Activity.");
        }
        final DialogManager ui = ((BillingActivity) activity).getDialogManager();

        final String username = PreferencesStore.getUsername(activity);
        final String password = PreferencesStore.getPassword(activity);

        // check3G wins over saved details. authenticate gets performLogin true, so a failed device
        // trial falls back to login with saved details.
        if (check3G) {
            authenticate(activity, true, null);
        } else if (useSavedDetails && !username.isEmpty() && !password.isEmpty()) {
            new EmailLoginTask(activity, ui, username, password).execute();
        } else {
            // Set before the dialog exists; it is cleared by the dismiss listener below or by
            // DialogLoginTask.
            inProgress = true;

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Log In");
            builder.setIcon(AppIcons.LOGIN_ICON);
            builder.setCancelable(false);

            LayoutInflater inflater = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
            View view = inflater.inflate(LayoutIds.LOGIN_DIALOG, null, false);

            final EditText emailField = (EditText) view.findViewById(ViewResIds.EMAIL_FIELD);
            // The fields are prefilled with saved values, so a dialog reopened after a failed
            // attempt or a logout shows the last saved credentials.
            emailField.setText(username);

            final EditText passwordField = (EditText) view.findViewById(ViewResIds.PASSWORD_FIELD);
            passwordField.setText(password);

            TextView buyLinkTop = (TextView) view.findViewById(ViewResIds.BUY_LINK_TOP);
            // The link text is the layout's own label wrapped in an anchor to the buy URL;
            // LinkMovementMethod makes the anchor clickable.
            Spanned link = Html.fromHtml(
                    "<a href=\"" + CsMobileApp.BUY_URL + "\">" + buyLinkTop.getText() + "</a>"
            );

            buyLinkTop.setText(link);
            buyLinkTop.setMovementMethod(LinkMovementMethod.getInstance());

            TextView buyLinkBottom = (TextView) view.findViewById(ViewResIds.BUY_LINK_BOTTOM);
            Spanned link2 = Html.fromHtml(
                    "<a href=\"" + CsMobileApp.BUY_URL + "\">" + buyLinkBottom.getText() + "</a>"
            );

            buyLinkBottom.setText(link2);
            buyLinkBottom.setMovementMethod(LinkMovementMethod.getInstance());
            final ProgressBar progressBar = (ProgressBar) view.findViewById(ViewResIds.PROGRESS_BAR);
            progressBar.setVisibility(View.INVISIBLE);

            builder.setView(view);
            // The listener is null here and the button is wired in LoginDialogShowListener after
            // showing, so a click does not auto-dismiss the dialog while the request runs.
            builder.setPositiveButton("Log In", null);

            final AlertDialog dialog = builder.create();

            dialog.setOnShowListener(
                    new LoginDialogShowListener(dialog, emailField, passwordField, activity, ui, progressBar)
            );

            // Recorded before showing, so the dismiss listener can tell whether it belongs to the
            // latest dialog.
            loginDialog = dialog;
            ui.showWithDismissListener(dialog, new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // A failed login's dialog is dismissed after its successor opened: only the latest frees the flag.
                    if (dialog == loginDialog) {
                        setBusy(false);
                    }
                }
            });

        }

    }

    /**
     * Authenticates by Android ID. A device in the fixed list is logged in locally and the
     * runnable runs at once; any other device starts a LoginTask that requests a trial.
     * performLogin decides whether a failed trial leads to the login dialog.
     */
    public static synchronized void authenticate(Activity activity, boolean performLogin, final Runnable runnable) {
        if (inProgress) {
            return;
        }
        String deviceId = getDeviceId(activity);
        // Whitelisted devices skip server authentication
        if (Arrays.asList(new String[]{"5600941ae4183e67", "0f960ab05ea91220", "a335396ce7aef8ad", "0ea1783200fed52e",
                "bbcc97de02366f9d", "48f01d29ea809460", "d2064ca604bd7fee"}).contains(deviceId)) {
            // No server call is made. The empty UserAccount carries no license info, so
            // applySession leaves the version thresholds unchanged.
            inProgress = false;
            whitelisted = true;
            applySession(true, new UserAccount());
            if (runnable != null) {
                runnable.run();
            }
            return;
        }

        // This check comes after the device list, so listed devices pass even from an activity
        // that is not a BillingActivity.
        if (!(activity instanceof BillingActivity)) {
            throw new RuntimeException("Fatal Error: Can not run authentication from regular Activity.");
        }
        DialogManager ui = ((BillingActivity) activity).getDialogManager();
        new LoginTask(activity, ui, performLogin, runnable).execute();
    }

    /**
     * Check for update
     *
     * @param activity      Android Activity
     * @param forceRecommed Whether to show the recommended update prompt even after it was declined
     * @return true if an update is available
     */
    public static synchronized boolean checkUpdate(final Activity activity, boolean forceRecommed) {
        // ui stays null for other activities and is passed as is to the dialog calls below.
        DialogManager ui = null;
        if (activity instanceof BillingActivity) {
            ui = ((BillingActivity) activity).getDialogManager();
        }
        try {
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            final int versionCode = pInfo.versionCode;
            // Example: installed 40 with minimum 42 gives the mandatory dialog. Installed 41,
            // minimum 40 and recommended 45 gives the recommended branch, which returns true even
            // when the prompt is suppressed.
            if (versionCode < minVersionCode) {
                AlertDialog dialog = new AlertDialog.Builder(activity)
                        .setCancelable(false)
                        .setTitle("Mandatory update available")
                        .setMessage("There is a new mandatory update. Installing this update is crucial for the app to function properly.\n\nPlease make sure you are connected to a Wi-Fi network.")
                        .setPositiveButton("Update now", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startUpdate(activity);
                            }
                        })
                        .setIcon(AppIcons.UPDATE_ICON)
                        .create();
                ui.showDialog(dialog);
                return true;
            } else if (versionCode < recommendedVersionCode) {
                // A forced check always prompts; otherwise the prompt shows only until the user
                // has declined once.
                if (forceRecommed || promptRecommended) {
                    AlertDialog dialog = new AlertDialog.Builder(activity)
                            .setCancelable(false)
                            .setTitle("Recommended update available")
                            .setMessage("There is a new version available. We recommend that you update. Do you want to proceed?\n\nPlease make sure you are connected to a WiFi network.")
                            .setPositiveButton("Yes, update now!", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startUpdate(activity);
                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Declining a forced prompt leaves the flag alone, so
                                    // automatic checks still prompt later.
                                    if (!forceRecommed) {
                                        setPromptRecommended(false);
                                    }
                                }
                            })
                            .setIcon(AppIcons.UPDATE_ICON)
                            .create();
                    ui.showDialog(dialog);
                }
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            DialogHelper.showError(activity, ui, "Update error!");
        }
        return false;
    }

    /**
     * Execute the download during an update
     *
     * @param context Activity context
     */
    private static void downloadUpdate(Context context) {
        if (!(context instanceof BillingActivity)) {
            throw new RuntimeException("Fatal Error: Can not run authentication from regular Activity.");
        }
        DialogManager ui = ((BillingActivity) context).getDialogManager();
        new UpdateDownloadTask(context, ui).execute();
    }

    /**
     * Get this device's Android ID
     *
     * @param context application context
     * @return Android ID string
     */
    public static String getDeviceId(Context context) {
        // This ANDROID_ID is the key for trial requests, credential logins, license refreshes and
        // the listed-device check.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * @return Auth user
     */
    public synchronized static UserAccount getSession() {
        return session;
    }

    public static boolean isLoggedIn() {
        return loggedIn;
    }

    /**
     * @param context application context
     */
    public static boolean isTablet(Context context) {
        // Reads a boolean resource; LoginTask uses it to choose the trial length and to skip the
        // update check.
        return context.getResources().getBoolean(PairResIds.FIRST_ID);
    }

    public static boolean isPhone(Context context) {
        return context.getResources().getBoolean(PairResIds.SECOND_ID);
    }

    /**
     * Perform API logout and reset the session
     *
     * @param activity application context
     */
    public static synchronized void logout(final Activity activity, final Runnable callback) {
        // Same BillingActivity requirement as login, because LogoutTask shows its progress through
        // the DialogManager.
        if (!(activity instanceof BillingActivity)) {
            throw new RuntimeException("Fatal Error: Can not run authentication from regular Activity.");
        }
        DialogManager ui = ((BillingActivity) activity).getDialogManager();
        new LogoutTask(activity, ui, callback).execute();
    }

    /**
     * Determine if auth interface exists
     *
     * @return boolean
     */
    public static boolean supportsAuth() {
        return true;
    }

    /**
     * Refresh login session
     * Checks with server at most every 15 minutes.
     *
     * @param activity Android Activity
     */
    public static synchronized void refreshSession(final Activity activity) {
        final Calendar now = Calendar.getInstance();

        // Needs a prior successful login, because lastLoginTime is dereferenced here.
        long timeDiff = now.getTimeInMillis() - lastLoginTime.getTimeInMillis();
        long minutesBetween = TimeUnit.MILLISECONDS.toMinutes(timeDiff);

        // Example: last check at 10:00 and now 10:14 gives 14 minutes, so nothing happens; at
        // 10:15 the license is fetched. abs also triggers a refresh when the clock has moved back
        // by 15 minutes or more.
        if (Math.abs(minutesBetween) >= 15) {

            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    try {
                        LicenseInfo license = CsMobileApp.getInstance().getSearchCache().fetchLicenseInfo(getDeviceId(activity));
                        if (license != null) {
                            // The thresholds are updated on the background thread before
                            // onPostExecute calls checkUpdate with them.
                            Auth.setMinVersionCode(license.getMinVersion());
                            Auth.setRecommendedVersionCode(license.getRecommendedVersion());
                            return license.getLicense().isActive();
                        }

                    } catch (ApiException e) {
                        e.printStackTrace();
                    }
                    // A null license or an API error counts as inactive, which leads to logout.
                    return false;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    if (result) {
                        // The time captured before the request becomes the new start of the
                        // 15-minute window.
                        Auth.setLastLoginTime(now);
                        Auth.checkUpdate(activity, false);
                    } else logout(activity, null);
                }
            }.execute();
        }
    }


    /**
     * The one place where loggedIn, session and lastLoginTime change together. On success it
     * copies the version thresholds from the license when present; on failure the thresholds keep
     * their last values.
     */
    private static synchronized void applySession(boolean res, UserAccount userAccount) {
        loggedIn = res;
        if (res) {
            session = userAccount;
            if (session.getLicenseInfo() != null) {
                Auth.minVersionCode = session.getLicenseInfo().getMinVersion();
                Auth.recommendedVersionCode = session.getLicenseInfo().getRecommendedVersion();
            }
            lastLoginTime = Calendar.getInstance();
        } else {
            session = null;
            lastLoginTime = null;
        }
    }

    /**
     * Public, synchronized writer of the same flag that setBusy writes.
     */
    public static synchronized void setInProgress(boolean inProgress) {
        Auth.inProgress = inProgress;
    }

    public static boolean isWhitelisted() {
        return whitelisted;
    }

    /**
     * Get current session
     *
     * @return UserAccount
     */
    static UserAccount getCurrentSession() {
        return session;
    }

    /**
     * Set busy
     *
     * @param isBusy boolean
     */
    static void setBusy(boolean isBusy) {
        // Called by the tasks on the main thread, and the login paths depend on it: each failure
        // branch clears the flag before calling Auth.login, which would otherwise return at once.
        inProgress = isBusy;
    }

    /**
     * Set to prompt for recommended update
     *
     * @param promptRecommended boolean
     */
    static void setPromptRecommended(boolean promptRecommended) {
        Auth.promptRecommended = promptRecommended;
    }

    /**
     * Set last login time
     *
     * @param loginTime Calendar login time
     */
    static void setLastLoginTime(Calendar loginTime) {
        Auth.lastLoginTime = loginTime;
    }

    /**
     * @param minVersionCode int version code
     */
    static void setMinVersionCode(int minVersionCode) {
        Auth.minVersionCode = minVersionCode;
    }

    /**
     * @param recommendedVersionCode int version code
     */
    static void setRecommendedVersionCode(int recommendedVersionCode) {
        Auth.recommendedVersionCode = recommendedVersionCode;
    }

    /**
     * @param whitelisted boolean
     */
    static void setWhitelisted(boolean whitelisted) {
        Auth.whitelisted = whitelisted;
    }

    /**
     * Start update
     *
     * @param context application context
     */
    static void startUpdate(Context context) {
        downloadUpdate(context);
    }

    /**
     * Set session state
     *
     * @param loggedIn whether or not the user is logged in
     * @param session  user account
     */
    static void setSessionState(boolean loggedIn, UserAccount session) {
        // The entry point the tasks use to apply a result to the shared state.
        applySession(loggedIn, session);
    }

}
