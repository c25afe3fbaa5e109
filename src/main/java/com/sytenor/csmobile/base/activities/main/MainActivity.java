/*
 * Shows the saved search campaigns in a grid backed by the app-wide campaign repository, and
 * routes the actions of a global menu and a per-campaign popup menu. onResume adds one shared
 * listener to every campaign's search-state and listing updates, and onPause removes it, so
 * campaign changes refresh the grid on the main thread. A half-second repeating task shows or
 * hides the footer button according to tablet, subscription and login state. Backup and restore of
 * the database run as background tasks behind blocking progress dialogs, and a successful restore
 * schedules an app restart. Scanning a QR code stores the desktop server URL, and without that URL
 * the campaign list is replaced by an empty state.
 */
package com.sytenor.csmobile.base.activities.main;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.sytenor.csmobile.base.activities.GlobalSettingsActivity;
import com.sytenor.csmobile.base.activities.search.SearchActivity;
import com.sytenor.csmobile.base.activities.search.settings.SearchSettingsActivity;
import com.sytenor.csmobile.base.core.SearchCampaign;
import com.sytenor.csmobile.base.core.db.CsMobileDbHelper;
import com.sytenor.csmobile.base.services.SessionService;
import com.sytenor.csmobile.base.widgets.ExpandableHeightGridView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;

import app.search.ui.SearchCampaignAdapter;
import app.resources.AppIcons;
import app.resources.CsMobileApp;
import app.resources.LayoutIds;
import app.resources.MenuIds;
import app.resources.ViewResIds;
import app.auth.Auth;
import app.auth.LicenseChecker;
import app.billing.BillingActivity;
import dialogs.DialogHelper;
import events.CampaignEvent;
import events.CampaignListener;
import app.db.DaoUtils;
import app.data.AppException;
import app.data.SearchCampaignRepository;
import app.data.PermissionHelper;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

public class MainActivity extends BillingActivity {

    static final String[] PROJECTION = new String[] {
            "name"
    };

    /**
     * Works with lastBackPressTime for the double-back exit in onBackPressed; the toast stays null
     * until the first back press.
     */
    Toast exitToast = null;
    long lastBackPressTime = 0;
    private TextView savedCampaignsTitle;
    private SearchCampaignAdapter campaignAdapter;

    /**
     * The per-campaign popup currently open, or null. It is kept so that it can be dismissed when
     * another one opens, when a campaign event arrives, or in onStop.
     */
    private PopupMenu morePopupMenu = null;
    private ScrollView contentScroll;
    private Button footerButton;
    private LinearLayout emptyStateLayout;
    private ExpandableHeightGridView campaignGrid;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, which is
     * the main thread, so the tasks it runs may touch views.
     */
    private Handler handler = new Handler();
    /**
     * Reschedules itself while the activity is resumed. onResume calls run() directly, which
     * updates the button at once and starts the loop. onPause removes the pending post, which ends
     * the loop.
     */
    private Runnable visibilityUpdateTask = new Runnable() {
        @Override
        public void run() {
            // Check the visibility and update it accordingly
            boolean buttonVisible = (Auth.isTablet(MainActivity.this) && !LicenseChecker.isSubscribed(billingClient, MainActivity.this)) ||
                    (!Auth.isTablet(MainActivity.this) && !Auth.isLoggedIn());
            footerButton.setVisibility(buttonVisible ? View.VISIBLE : View.GONE);

            // Repeat this task every half second
            handler.removeCallbacks(this);
            // The removeCallbacks just before this keeps at most one pending copy of the task, so
            // a direct run() from onResume while a post is queued does not start a second loop.
            handler.postDelayed(this, 500);
        }
    };

    /**
     * The same instance is added to every campaign, so removeListener in onPause and in delete can
     * find it by identity. Events may come from any thread, so the work is handed to
     * runOnUiThread.
     */
    private CampaignListener<SearchCampaign> campaignChangeListener = new CampaignListener<SearchCampaign>() {
        @Override
        public void onCampaignEvent(CampaignEvent<SearchCampaign> event, Object tag) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    campaignAdapter.notifyDataSetChanged();
                    // The open menu's refresh item was enabled or disabled from isSearching when
                    // the menu opened, so after a campaign event it may no longer match and is
                    // closed.
                    if (morePopupMenu != null) {
                        morePopupMenu.dismiss();
                        morePopupMenu = null;
                    }
                }
            });
        }
    };

    /**
     * Prefills the name with a " (cloned)" suffix and leaves the copy-listings box unchecked. The
     * box is disabled when the campaign has no listings. Example: "Cars" with 0 listings gives
     * "Cars (cloned)" with the box greyed out.
     */
    private void showDuplicateDialog(SearchCampaign campaign) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Duplicate campaign");
        builder.setCancelable(true);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(LayoutIds.dialog_duplicate_campaign, null, false);

        final EditText nameInput = layout.findViewById(ViewResIds.duplicate_name);
        final CheckBox copyListingsCheck = layout.findViewById(ViewResIds.duplicate_copy_listings);

        nameInput.setText(campaign.getName() + " (cloned)");
        copyListingsCheck.setChecked(false);
        copyListingsCheck.setEnabled(campaign.getListingCount() > 0);

        builder.setView(layout);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    SearchCampaignRepository store = CsMobileApp.getInstance().getCampaignRepository();
                    // The repository call can fail with SQLException. In that case a toast is
                    // shown, and neither the listener registration nor the list refresh happens.
                    store.duplicate(campaign, nameInput.getText().toString(), copyListingsCheck.isChecked());
                    // The copy is added last, and is listened to like a new campaign.
                    listenTo(store.getCampaign(store.size() - 1));
                    refreshCampaignList();
                } catch (SQLException e) {
                    Toast.makeText(MainActivity.this, "Error occurred during duplicating search campaign.",Toast.LENGTH_LONG).show();
                }
                // Runs after both success and failure, so the dialog always closes once OK is
                // pressed.
                dialog.cancel();
            }

        });

        final AlertDialog dialog = builder.create();
        dialogManager.show(dialog);
    }

    /**
     * With CLEAR_TOP and SINGLE_TOP, an instance already in the task has the activities above it
     * finished and receives the intent, instead of a new instance being created.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    /**
     * Used after every add, duplicate and delete, so that the count in the title and the grid rows
     * stay in step with the repository.
     */
    private void refreshCampaignList() {
        updateTitle();
        campaignAdapter.notifyDataSetChanged();
    }

    private void openCampaign(SearchCampaign campaign) {
        SearchActivity.start(this, campaign, true);
    }

    private void updateTitle() {
        // The displayed count is the number of campaigns, without the add and ad rows of the grid.
        this.savedCampaignsTitle.setText("Your saved campaigns (" + String.valueOf(CsMobileApp.getInstance().getCampaignRepository().size()) + "):");
    }

    /**
     * The dialog argument is null when restoring from a picked file and is the backup dialog when
     * restoring the stored backup. On success the app is restarted. On failure an error is shown
     * and the dialog is left open.
     */
    private void startRestore(AlertDialog dialog, File file) {
        new AsyncTask<Void, Void, Exception>() {

            private ProgressDialog progressDialog;

            @Override
            protected Exception doInBackground(Void... voids) {
                try {
                    // The app is shut down before the database file is replaced, and afterwards it
                    // is restarted rather than resumed.
                    CsMobileApp.getInstance().shutdown();
                    CsMobileDbHelper.restoreDatabase(MainActivity.this, file);
                    return null;
                }
                catch (IOException e) {
                    // The IOException is returned as the task result instead of thrown, so that
                    // onPostExecute, on the main thread, can report its message.
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Exception error) {
                // The progress dialog is dismissed in both outcomes, before any error or success
                // handling.
                dialogManager.dismiss(progressDialog);
                if (error != null) {
                    DialogHelper.showError(MainActivity.this, dialogManager, "Error when restoring from backup: " + error.getMessage());
                } else {
                    // The null check covers the file-picker path, which has no backup dialog to
                    // close.
                    if (dialog != null) {
                        dialogManager.dismiss(dialog);
                    }
                    Toast.makeText(MainActivity.this, "Restore successful!", Toast.LENGTH_LONG).show();
                    // The restart brings the app back on this activity, which then reads the
                    // restored data.
                    CsMobileApp.getInstance().scheduleRestart(MainActivity.this, MainActivity.class);
                }
            }

            @Override
            protected void onPreExecute() {
                // onPreExecute already runs on the main thread, so runOnUiThread runs the block at
                // once. progressDialog is therefore set before the background work starts and
                // before onPostExecute reads it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog = new ProgressDialog(MainActivity.this);
                        progressDialog.setIcon(AppIcons.ic_progress);
                        progressDialog.setTitle("Restoring in progress...");
                        progressDialog.setMessage("Restoring your data...");
                        progressDialog.setIndeterminate(true);
                        progressDialog.setCancelable(false);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        dialogManager.show(progressDialog);
                    }
                });
            }
        }.execute();
    }

    /**
     * refresh-all passes false, so failures there are dropped silently and every campaign still
     * gets its startSearch call. The per-campaign menu passes true, so the AppException message
     * appears in an error dialog.
     */
    private void refreshCampaign(SearchCampaign campaign, boolean showErrors) {
        try {
            campaign.startSearch(false);
        } catch (AppException ex) {
            if (showErrors) {
                DialogHelper.showError(MainActivity.this, dialogManager, ex.getMessage());
            }
        }
    }

    private void showBackupRestoreDialog() {

        // From API 30 on, no storage permission is requested. Below that, request code 2 is used.
        // When the check reports false the method returns, and the grant callback for code 2 in
        // onRequestPermissionsResult calls this method again.
        boolean hasWritePermission = Build.VERSION.SDK_INT >= 30 ||
                PermissionHelper.ensurePermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, 2, "We need the \"Storage\" permission in order to save the backed up data.");

        if (!hasWritePermission) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Backup & Restore");
        builder.setIcon(AppIcons.ic_backup_restore);
        builder.setCancelable(true);

        LayoutInflater inflater = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        final View layout = inflater.inflate(LayoutIds.dialog_backup_restore, null, false);

        final TextView txtNoFile = layout.findViewById(ViewResIds.backup_no_file_text);
        final Button btnBackup = layout.findViewById(ViewResIds.backup_button);
        final Button btnRestore = layout.findViewById(ViewResIds.restore_button);
        final Button btnRestoreFile = layout.findViewById(ViewResIds.restore_file_button);

        // The restore button appears only when the stored backup file exists; otherwise the
        // no-file text replaces it. The restore-from-file button is always shown.
        if (CsMobileDbHelper.getBackupFile().exists()) {
            txtNoFile.setVisibility(View.GONE);
            btnRestore.setVisibility(View.VISIBLE);
        } else {
            txtNoFile.setVisibility(View.VISIBLE);
            btnRestore.setVisibility(View.GONE);
        }

        builder.setView(layout);

        // The dialog is built before the click handlers so that they can pass it to startBackup
        // and startRestore, which dismiss it only on success.
        final AlertDialog dialog = builder.create();


        btnBackup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogHelper.confirm(MainActivity.this, dialogManager, "This will overwrite any previous backups. \n\nContinue? ", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        startBackup(dialog);
                    }
                });

            }
        });

        btnRestore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogHelper.confirm(MainActivity.this, dialogManager, "This will overwrite all the current data and then restart the app. \n\nContinue? ", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        startRestore(dialog, CsMobileDbHelper.getBackupFile());
                    }
                });

            }
        });

        btnRestoreFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogHelper.confirm(MainActivity.this, dialogManager, "This will overwrite all the current data and then restart the app. \n\nContinue? ", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent chooseFile;
                        Intent intent;
                        // The picker result comes back in onActivityResult under request code 1.
                        // The backup dialog stays open, and the restore that follows receives a
                        // null dialog.
                        chooseFile = new Intent(Intent.ACTION_GET_CONTENT);
                        chooseFile.setType("*/*");
                        intent = Intent.createChooser(chooseFile, "Select a backup file");
                        startActivityForResult(intent, 1);
                    }
                });

            }
        });

        dialogManager.show(dialog);
    }

    /**
     * backupDatabase either returns the written file or throws IOException, which is turned into
     * null. onPostExecute reads null as failure. On success it closes the dialog and offers the
     * file to other apps through a share chooser.
     */
    private void startBackup(AlertDialog dialog) {
        new AsyncTask<Void, Void, File>() {

            private ProgressDialog progressDialog;

            @Override
            protected File doInBackground(Void... voids) {
                try {
                    return CsMobileDbHelper.backupDatabase(MainActivity.this);
                }
                catch (IOException e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(File backupFile) {
                dialogManager.dismiss(progressDialog);
                if (backupFile == null) {
                    // The message points to the fixed backup location from getBackupFile, the same
                    // path the restore button checks.
                    DialogHelper.showError(MainActivity.this, dialogManager, "Error when saving backup. Please delete the file at " + CsMobileDbHelper.getBackupFile().getAbsolutePath() + " and try again");
                } else {
                    dialogManager.dismiss(dialog);
                    Toast.makeText(MainActivity.this, "Backup successful!", Toast.LENGTH_LONG).show();

                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);

                    // The authority must match a FileProvider declared for this package, or
                    // getUriForFile throws IllegalArgumentException.
                    Uri uri = FileProvider.getUriForFile(MainActivity.this, getApplicationContext().getPackageName() + ".provider", backupFile);
                    intent.setDataAndType(uri, "*/*");
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    // Gives the app chosen in the chooser temporary read access to the content
                    // URI, which it could not open otherwise.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Intent chooser = Intent.createChooser(intent, "Send the backup to");
                    startActivity(chooser);
                }
            }

            @Override
            protected void onPreExecute() {
                runOnUiThread(new Runnable(){
                    @Override
                    public void run(){
                        progressDialog = new ProgressDialog(MainActivity.this);
                        progressDialog.setIcon(AppIcons.ic_progress);
                        progressDialog.setTitle("Backup in progress...");
                        progressDialog.setMessage("Backing up your data...");
                        progressDialog.setIndeterminate(true);
                        progressDialog.setCancelable(false);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        dialogManager.show(progressDialog);
                    }
                });


            }
        }.execute();
    }

    /**
     * After removal from the repository, the shared listener is taken off both update streams so
     * that the deleted campaign no longer triggers grid refreshes. The title count and grid are
     * then refreshed.
     */
    private void confirmDeleteCampaign(final SearchCampaign campaign) {
        DialogHelper.confirm(this, dialogManager, "Really delete \"" + campaign.getDisplayName() + "\"?", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                CsMobileApp.getInstance().getCampaignRepository().remove(campaign);
                campaign.getSearchStateUpdates().removeListener(campaignChangeListener);
                campaign.getListingUpdates().removeListener(campaignChangeListener);

                refreshCampaignList();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 1 is the backup-file picker. Any other code falls through to the QR scan
        // result branch.
        super.onActivityResult(requestCode, resultCode, data);
        // Any request code other than 1 falls through to the scan result branch below.
        if (requestCode == 1) {
            if(resultCode == RESULT_OK){
                try {
                    // The chosen content is copied into the cache directory first, so that the
                    // restore works on a local File.
                    InputStream in = getContentResolver().openInputStream(data.getData());
                    // The file gets the given prefix and suffix around a generated unique part,
                    // and it is placed in the app's cache directory.
                    File tempDownloadFile = File.createTempFile("csmobile", "backup", getCacheDir());

                    OutputStream out = new FileOutputStream(tempDownloadFile);

                    try {
                        // Transfer bytes from in to out
                        byte[] buf = new byte[4096];
                        int len;
                        // read returns -1 at end of stream, and it may fill less than the buffer,
                        // so only len bytes are written. Example: a 10000-byte file is copied as
                        // 4096, 4096 and 1808.
                        while ((len = in.read(buf)) != -1) {
                            out.write(buf, 0, len);
                        }
                        out.flush();
                    }
                    finally {
                        // Both streams are closed in finally whether or not the copy throws,
                        // output first. An IOException then still reaches the catch below.
                        out.close();
                        if (in != null) {
                            in.close();
                        }
                    }

                    // The restore starts only after the copy is complete and both streams are
                    // closed. It gets a null dialog because no backup dialog needs closing on this
                    // path.
                    startRestore(null, tempDownloadFile);
                }
                catch (IOException e) {
                    DialogHelper.showError(this, dialogManager, "Error occurred when restoring: " + e.getMessage());
                }
            }
        } else {
            IntentResult result = IntentIntegrator.parseActivityResult(resultCode, data);
            // Only a non-empty value is stored as the desktop server URL. It is persisted before
            // the connection test starts.
            if (result != null && result.getContents() != null && !result.getContents().isEmpty()) {
                CsMobileApp.getInstance().getGlobalSettings().setDesktopServerUrl(result.getContents());
                // The URL is saved to the database before the connection test, so a paired server
                // survives a restart whatever the test finds.
                DaoUtils.save(CsMobileApp.getInstance().getConnectionSource(), CsMobileApp.getInstance().getGlobalSettings());

                CsMobileApp.getInstance().getSearchScheduler().testDesktopServer(this);
            }

        }
    }

    /**
     * The view argument is never read, which is why the global menu can call this with null. The
     * new campaign is listened to and counted before the search screen opens for editing.
     */
    public void onAddClick(View view) {
        SearchCampaign campaign = CsMobileApp.getInstance().getCampaignRepository().createCampaign();
        listenTo(campaign);

        refreshCampaignList();

        // Kick off the campaign editing and creation flow
        openCampaign(campaign);
    }

    /**
     * Unlike the two activity-listener registrations, which onResume and onPause also manage, the
     * auto-search registration with the app-wide listener is made only here, on creation and
     * duplication.
     */
    private void listenTo(SearchCampaign campaign) {
        campaign.getAutoSearchUpdates().addListener(CsMobileApp.getInstance().getCampaignListener());
        campaign.getSearchStateUpdates().addListener(campaignChangeListener);
        campaign.getListingUpdates().addListener(campaignChangeListener);
    }

    @Override
    public void onBackPressed() {
        // A first press, or one 4000 ms or more after the last press, only shows the toast and
        // resets the clock. Example: presses at 0 and 2500 ms exit, while presses at 0 and 5000 ms
        // show the toast twice. super.onBackPressed is never called.
        if (exitToast == null || System.currentTimeMillis() - lastBackPressTime >= 4000) {
            exitToast = Toast.makeText(this, "Press back again to fully exit the app", Toast.LENGTH_LONG);
            exitToast.show();

            lastBackPressTime = System.currentTimeMillis();

            return;
        }
        CsMobileApp.getInstance().exitIfDebug(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The view lookups below need this layout to be set first.
        setContentView(LayoutIds.activity_main);

        // Title
        this.savedCampaignsTitle = findViewById(ViewResIds.saved_campaigns_title);

        // Initialize grid
        campaignAdapter = new SearchCampaignAdapter(this, CsMobileApp.getInstance().getCampaignRepository(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onShowMoreActionsClick(v);
            }
        });
        emptyStateLayout = findViewById(ViewResIds.empty_state_layout);

        TextView readMore = findViewById(ViewResIds.read_more_text);
        // Without LinkMovementMethod, links in the read-more text would render but not respond to
        // taps.
        readMore.setMovementMethod(LinkMovementMethod.getInstance());

        contentScroll = findViewById(ViewResIds.content_scroll);

        // Set up the campaigns grid view.
        campaignGrid = findViewById(ViewResIds.campaign_grid);
        campaignGrid.setExpanded(true);
        campaignGrid.setAdapter(campaignAdapter);

        // The scroll container takes focus before its descendants, so a grid cell does not take
        // focus first.
        contentScroll.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);


        // visibilityUpdateTask reads this button. It first runs in onResume, which comes after
        // this assignment.
        footerButton = findViewById(ViewResIds.footer_button);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void onExitClick(View view) {
        StringBuilder message = new StringBuilder();

        // The stop warning is added only when the repository reports an enabled campaign. Example:
        // with none enabled, the message is just the question.
        if (CsMobileApp.getInstance().getCampaignRepository().hasEnabled())
            message.append("Your auto-search campaigns will be stopped.\n\n");

        message.append("Are you sure you want to exit?");

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog cannot be cancelled with back or an outside touch, so the user must answer
        // Yes or No.
        builder.setMessage(message.toString())
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        CsMobileApp.getInstance().exitIfDebug(MainActivity.this);
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });

        final AlertDialog alert = builder.create();
        dialogManager.show(alert);
    }

    public void onPairDesktopServerClick(View view) {
        // The scan result returns through onActivityResult under a request code other than 1, so
        // it reaches the scan branch there.
        IntentIntegrator qrScan = new IntentIntegrator(this);
        qrScan.setDesiredBarcodeFormats("QR_CODE");
        qrScan.initiateScan();
    }

    @Override
    public void onPause() {
        // Stops the half-second footer loop and removes the listeners onResume added, so a paused
        // activity gets no campaign events.
        handler.removeCallbacks(visibilityUpdateTask);
        for (SearchCampaign campaign : CsMobileApp.getInstance().getCampaignRepository().getCampaigns()) {
            campaign.getSearchStateUpdates().removeListener(campaignChangeListener);
            campaign.getListingUpdates().removeListener(campaignChangeListener);
        }

        super.onPause();
    }

    public void onPromoClick(View view) {
        // The clicked flag is saved before the browser opens.
        CsMobileApp.getInstance().getGlobalSettings().setPromoDesktopClicked(true);
        DaoUtils.save(CsMobileApp.getInstance().getConnectionSource(), CsMobileApp.getInstance().getGlobalSettings());
        android.content.Intent browserIntent = new android.content.Intent(Intent.ACTION_VIEW, Uri.parse(CsMobileApp.HOW_IT_WORKS_URL));
        startActivity(browserIntent);
    }

    public void onRefreshAllClick(View view) {
        // Every campaign is asked to search without error dialogs. A failure in one does not stop
        // the loop.
        for (SearchCampaign campaign : CsMobileApp.getInstance().getCampaignRepository().getCampaigns()) {
            refreshCampaign(campaign, false);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2:
            {
                // An empty grantResults array, as when the request is interrupted, counts as
                // denied and does nothing. Only code 2, the storage request from the backup
                // dialog, is handled.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    showBackupRestoreDialog();
                }
            }
        }
    }

    @Override
    public void onResume() {
        // Asks for the notification permission with request code 3. onRequestPermissionsResult has
        // no case for that code, so the outcome starts nothing there.
        PermissionHelper.ensurePermission(this, Manifest.permission.POST_NOTIFICATIONS, 3, "We need the \"Notifications\" permission in order to show you notifications for new results.");

        Notification notification = SessionService.createOngoingNotification(getApplicationContext());
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // notify with the same id replaces the existing notification, so repeated resumes keep a
        // single ongoing notification.
        notificationManager.notify(2, notification);

        this.updateTitle();

        campaignAdapter.notifyDataSetChanged();

        // These registrations mirror the removals in onPause. Campaigns added while paused are
        // picked up here.
        for (SearchCampaign campaign : CsMobileApp.getInstance().getCampaignRepository().getCampaigns()) {
            campaign.getSearchStateUpdates().addListener(campaignChangeListener);
            campaign.getListingUpdates().addListener(campaignChangeListener);
        }

        // A direct call updates the footer at once and starts the half-second loop that onPause
        // stops.
        visibilityUpdateTask.run();

        // A null and an empty desktop server URL are treated alike. Without a paired
        // server, adding and refreshing are disabled and the empty state replaces the campaign
        // list.
        if (CsMobileApp.getInstance().getGlobalSettings().getDesktopServerUrl() == null || CsMobileApp.getInstance().getGlobalSettings().getDesktopServerUrl().isEmpty()) {
            emptyStateLayout.setVisibility(View.VISIBLE);
            contentScroll.setVisibility(View.GONE);
            findViewById(ViewResIds.add_campaign_button).setEnabled(false);
            findViewById(ViewResIds.refresh_all_button).setEnabled(false);
        } else {
            emptyStateLayout.setVisibility(View.GONE);
            contentScroll.setVisibility(View.VISIBLE);
            findViewById(ViewResIds.add_campaign_button).setEnabled(true);
            findViewById(ViewResIds.refresh_all_button).setEnabled(true);
        }

        super.onResume();
    }

    public void onSearchClick(View view) {
        // The clicked view's tag must hold the SearchCampaign it stands for, or the cast fails.
        SearchCampaign campaign = (SearchCampaign)view.getTag();
        openCampaign(campaign);
    }

    public void onSettingsClick(View view) {
        GlobalSettingsActivity.start(this);
    }

    /**
     * Add and refresh-all are enabled under the same desktop server URL rule as the buttons in
     * onResume. The logout item stays visible only when auth is supported, the device is not a
     * tablet, and a non-trial session exists; it then shows the session name.
     */
    public void onShowGlobalMoreActionsClick(View view) {
        PopupMenu popup = new PopupMenu(this, view);

        popup.getMenuInflater()
                .inflate(MenuIds.menu_main, popup.getMenu());

        if (CsMobileApp.getInstance().getGlobalSettings().getDesktopServerUrl() == null || CsMobileApp.getInstance().getGlobalSettings().getDesktopServerUrl().isEmpty()) {
            popup.getMenu().findItem(ViewResIds.menu_add_campaign).setEnabled(false);
            popup.getMenu().findItem(ViewResIds.menu_refresh_all).setEnabled(false);
        } else {
            popup.getMenu().findItem(ViewResIds.menu_add_campaign).setEnabled(true);
            popup.getMenu().findItem(ViewResIds.menu_refresh_all).setEnabled(true);
        }

        final MenuItem logoutMenu = popup.getMenu().findItem(ViewResIds.menu_logout);
        final MenuItem checkUpdateMenu = popup.getMenu().findItem(ViewResIds.menu_check_update);

        if (Auth.supportsAuth() && !Auth.isTablet(this)) {
            if (Auth.getSession() != null && !Auth.getSession().isTrial()) {
                logoutMenu.setTitle("Logout \"" + Auth.getSession().getName() + "\"");
            } else {
                logoutMenu.setTitle("Logout");
                logoutMenu.setVisible(false);
            }
        } else {
            logoutMenu.setVisible(false);
        }

        // Tablets also lose the update check. Logout is already hidden for them above.
        if (Auth.isTablet(this)) {
            logoutMenu.setVisible(false);
            checkUpdateMenu.setVisible(false);
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {

                final int itemId = item.getItemId();
                if (itemId == ViewResIds.menu_add_campaign) {
                    onAddClick(null);
                    return true;
                } else if (itemId == ViewResIds.menu_refresh_all) {
                    onRefreshAllClick(null);
                    return true;
                } else if (itemId == ViewResIds.menu_settings) {
                    onSettingsClick(null);
                    return true;
                } else if (itemId == ViewResIds.menu_about) {
                    // The about dialog shows the version name and the device id.
                    // NameNotFoundException is only printed, but the item still counts as handled.
                    PackageInfo pInfo = null;
                    try {
                        pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                        DialogHelper.showInfo(MainActivity.this, dialogManager, "Your are using version " + pInfo.versionName + "\n\n" + Auth.getDeviceId(MainActivity.this));
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    return true;
                } else if (itemId == ViewResIds.menu_check_update) {
                    // checkUpdate returning false means no update was applied, so the user is told
                    // the current version is the latest.
                    boolean updated = Auth.checkUpdate(MainActivity.this, true);
                    if (!updated) {
                        DialogHelper.showInfo(MainActivity.this, dialogManager, "You are currently using the latest version.");
                    }
                    return true;
                } else if (itemId == ViewResIds.menu_backup_restore) {
                    showBackupRestoreDialog();
                    return true;
                } else if (itemId == ViewResIds.menu_logout) {
                    Auth.logout(MainActivity.this, null);
                    return true;
                } else if (itemId == ViewResIds.menu_subscription) {
                    showSubscriptionDialog();
                    return true;
                } else if (itemId == ViewResIds.menu_contact_support) {

                    Intent send = new Intent(Intent.ACTION_SENDTO);
                    send.setData(Uri.parse("mailto:support@mail.example"));
                    send.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@mail.example" });
                    send.putExtra(Intent.EXTRA_SUBJECT, "RE: Classifieds Searcher Mobile");
                    send.putExtra(Intent.EXTRA_TEXT, "Sent from in-app menu: \n\n");
                    startActivity(Intent.createChooser(send, "Send email..."));
                    return true;
                } else if (itemId == ViewResIds.menu_exit) {
                    onExitClick(null);
                    return true;
                } else {
                    return false;
                }
            }
        });

        dialogManager.showPopupMenu(popup);
    }

    public void onShowMoreActionsClick(View view) {
        // Any open campaign menu is closed first, so at most one is tracked in morePopupMenu.
        final SearchCampaign campaign = (SearchCampaign)view.getTag();

        if (morePopupMenu != null) {
            morePopupMenu.dismiss();
            morePopupMenu = null;
        }

        PopupMenu popup = new PopupMenu(this, view);
        final MainActivity activity = this;
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {

                final int itemId = item.getItemId();
                if (itemId == ViewResIds.menu_refresh_campaign) {
                    refreshCampaign(campaign, true);
                    return true;
                } else if (itemId == ViewResIds.menu_open_campaign) {
                    openCampaign(campaign);
                    return true;
                } else if (itemId == ViewResIds.menu_campaign_settings) {
                    SearchSettingsActivity.launch(activity, campaign);
                    return true;
                } else if (itemId == ViewResIds.menu_duplicate_campaign) {
                    showDuplicateDialog(campaign);
                    return true;
                } else if (itemId == ViewResIds.menu_delete_campaign) {
                    confirmDeleteCampaign(campaign);
                    return true;
                } else {
                    return false;
                }
            }
        });

        popup.getMenuInflater()
                .inflate(MenuIds.menu_campaign, popup.getMenu());

        MenuItem refreshSearchMenu = popup.getMenu().findItem(ViewResIds.menu_refresh_campaign);

        // Refresh is disabled while the campaign is searching. The campaign listener closes the
        // menu when the state changes.
        refreshSearchMenu.setEnabled(!campaign.isSearching());
        morePopupMenu = popup;
        popup.show();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        // Closes a menu still open on stop and clears the reference, so no stale menu is kept.
        if (morePopupMenu != null) {
            morePopupMenu.dismiss();
            morePopupMenu = null;
        }

        super.onStop();
    }

    public void onSupportUsClick(View view) {
        // On a tablet, support goes through the billing client's subscription query. On other
        // devices it opens the purchase page in a browser.
        if (Auth.isTablet(this)) {
            LicenseChecker.querySubscription(billingClient, this, null);
        } else {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(CsMobileApp.BUY_URL));
            startActivity(browserIntent);
        }
    }
}
