/*
 * Shows the listings of one search campaign, found by the id in the fragment arguments. From here
 * the user can sort, check-mark, delete, mark visited, copy URLs, forward by email and start or
 * stop the search. onCreateView resolves the campaign and wires every view. onResume registers a
 * campaign listener and starts a poller on the Handler that copies progress, searching state and
 * deleted count into the views every 500 ms. onPause removes both and saves the campaign. Actions
 * read the adapter's items, and pinned items count as the check-marked selection. Forwarding
 * continues in ForwardDialogListener, ForwardClickListener and ForwardTask.
 */
package app.search.results;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sytenor.csmobile.base.activities.main.MainActivity;
import com.sytenor.csmobile.base.activities.search.settings.AutoSearchActivity;
import com.sytenor.csmobile.base.activities.search.settings.SearchSettingsActivity;
import com.sytenor.csmobile.base.core.Listing;
import com.sytenor.csmobile.base.core.SearchCampaign;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import app.auth.Auth;
import app.resources.AppIcons;
import app.resources.CsMobileApp;
import app.resources.LayoutIds;
import app.resources.MenuIds;
import app.resources.ViewResIds;
import app.data.AppException;
import app.data.ListingSorter;
import app.billing.BillingFragment;
import app.storage.CampaignStorage;
import dialogs.DialogHelper;
import events.CampaignEvent;
import events.CampaignListener;

public class SearchResultsFragment extends BillingFragment implements PopupMenu.OnMenuItemClickListener {
    /**
     * Argument key under which the caller passes the campaign id that onCreateView looks up.
     */
    private static final String KEY_CAMPAIGN_ID = "searchId";
    private TextView titleText;
    private TextView creditsText;
    private TextView adCountText;
    private Spinner sortSpinner;
    private RelativeLayout exitLayout;
    private ImageButton settingsButton;
    private ImageButton moreActionsButton;
    private ImageButton bottomStartButton;
    private ImageButton toolbarSettingsButton;
    private ImageButton startSearchButton;
    private ImageButton deleteButton;
    private RelativeLayout emptyLayout;
    private RelativeLayout loadingLayout;
    private View searchingIndicator;
    private TextView noResultsText;
    private RelativeLayout resultsLayout;
    private ListView listView;
    private SwipeRefreshLayout refreshLayout;
    private LinearLayout homeLayout;
    private TextView progressPercentText;
    private TextView badgeText;

    /**
     * Resolved once in onCreateView. Every action, the poller and the listener read it, and
     * ForwardTask reads it through getCampaign.
     */
    private SearchCampaign campaign;
    private ListingAdapter adapter;
    /**
     * The searching state the poller last applied to the icons and indicator. The poller compares
     * it against the campaign to detect changes.
     */
    private boolean isSearching = false;
    /**
     * The percent last written to progressPercentText. onResume sets it to -1 so the first poll
     * during a search writes the text again.
     */
    private long lastProgress = 0;
    /**
     * Campaign events can arrive off the UI thread, so the work is posted to it. A value of
     * Boolean.TRUE also rebuilds the listing model before the list is redrawn; any other value
     * only redraws.
     */
    private CampaignListener<SearchCampaign> campaignListener = new CampaignListener<SearchCampaign>() {
        @Override
        public void onCampaignEvent(CampaignEvent<SearchCampaign> event, final Object value) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Both stay null when onCreateView found no campaign and returned early, so
                    // events that arrive then are dropped.
                    if ( (campaign==null) || (adapter==null) ) {
                        return;
                    }

                    // notifyStateChanged(true) from the filter menu item reaches this branch, so
                    // toggling the filter rebuilds the model.
                    if (value.equals(Boolean.TRUE)) {
                        campaign.updateListingModel();
                    }
                    adapter.notifyDataSetChanged();
                    updateVisibility();
                }
            });
        }
    };
    /**
     * Handler() binds to the Looper of the thread that constructs the fragment. The poller and the
     * pull-to-refresh timer post through it.
     */
    private Handler handler = new Handler();
    /**
     * Mirrors campaign state into the views and then reschedules itself every 500 ms. It is also
     * called directly after deletes, after clearing the ignore list and after a start or stop, so
     * the views update without waiting for the next tick.
     */
    private Runnable progressPoller = new Runnable() {
        // The deleted count last shown on the badge. It starts at 0, so the badge is left alone
        // until the campaign reports a nonzero count.
        private int lastCount = 0;

        private void update() {
            // The percent text changes only during a search and only when the value differs, e.g.
            // lastProgress -1 after onResume with a campaign at 40 writes "40%".
            if ( (campaign.isSearching()) && (lastProgress != campaign.getProgressPercent()) ) {
                lastProgress = campaign.getProgressPercent();
                progressPercentText.setText(lastProgress + "%");
            }

            // update gui on state changes
            boolean searching = campaign.isSearching();
            // The state branch runs only on a change. onResume seeds isSearching with the opposite
            // value so the first poll always sets the icons and the indicator.
            if (searching != isSearching) {
                // invalidateOptionsMenu asks the activity to rebuild its menu, so items that
                // depend on the searching state can refresh.
                getActivity().invalidateOptionsMenu();
                if (campaign.isSearching()) {
                    startSearchButton.setImageResource(AppIcons.stopIcon);
                    bottomStartButton.setImageResource(AppIcons.stopIcon);
                    searchingIndicator.setVisibility(View.VISIBLE);
                    // Pull-to-refresh is disabled while a search runs. The else branch stops the
                    // spinner and enables it again once the search ends.
                    refreshLayout.setEnabled(false);
                } else {
                    startSearchButton.setImageResource(AppIcons.startIcon);
                    bottomStartButton.setImageResource(AppIcons.startIcon);
                    searchingIndicator.setVisibility(View.GONE);
                    refreshLayout.setRefreshing(false);
                    refreshLayout.setEnabled(true);
                }
                // Recording the new state is what keeps this branch from running again on every
                // tick.
                isSearching = campaign.isSearching();
            }

            // update deleted items flag
            if (lastCount != campaign.getDeletedCount()) {
                lastCount = campaign.getDeletedCount();
                // e.g. 3 deleted listings show "3" on the badge. Dropping back to 0, as after
                // clearing the ignore list, hides the badge.
                if (lastCount > 0) {
                    badgeText.setText(String.valueOf(lastCount));
                    badgeText.setVisibility(View.VISIBLE);
                } else {
                    badgeText.setVisibility(View.GONE);
                }
            }
        }

        public void run() {
            try {
                // Any throwable from update is swallowed, so a failing poll still reaches the
                // rescheduling below.
                this.update();
            } catch (Throwable ex) {
                // ignore
            }

            // Removing first keeps at most one pending post, even when run() is called directly
            // while a delayed run is already queued.
            handler.removeCallbacks(this);
            handler.postDelayed(this, 500);
        }
    };

    /**
     * Empties the campaign's list of deleted keys, then polls at once so the badge hides without
     * waiting for the next tick.
     */
    public void onClearIgnoredClick(View view) {
        campaign.clearDeletedKeys();
        progressPoller.run();
        Toast.makeText(getActivity(), "The \"ignore deleted\" list is cleared", Toast.LENGTH_SHORT).show();
    }
    /**
     * Copies the URLs of the pinned items, one per line, as plain text. With two pinned items the
     * clip is "url1\nurl2" and the toast reads "2 URLs copied.". The "s" is added only when more
     * than one URL is copied.
     */
    public void onCopyUrlsClick(View view) {
        if (!checkHasResults()) {
            return;
        }
        StringBuilder s = new StringBuilder();
        List<Listing> listings = getSelectedListings(true);
        for (Listing item : listings) {
            if (s.length() > 0) {
                s.append("\n");
            }
            s.append(item.getUrl());
        }

        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("URLs", s);
        clipboard.setPrimaryClip(clip);

        Toast.makeText(getActivity(), listings.size() + " URL" + ((listings.size() > 1) ? "s" : "") + " copied.", Toast.LENGTH_LONG).show();
    }

    /**
     * Confirms before deleting anything. When items are pinned, exactly those are deleted. When
     * none are pinned, every listed item that is not a favorite is deleted, e.g. 10 items with 3
     * favorites asks to delete 7.
     */
    public void onDeleteClick(View view) {
        if (!checkHasResultsOrToast("No results to delete")) {
            return;
        }

        final Context context = getActivity();
        final List<Listing> listings = getSelectedListings(true);
        if (listings.isEmpty()) {
            // This list is fixed when the dialog opens, and the confirm callback deletes exactly
            // these items.
            List<Listing> deletable = getSelectedListings(false).stream().filter(t -> isNotFavorite(t)).collect(Collectors.toList());
            DialogHelper.showConfirmation(getActivity(), getBillingActivity().getDialogManager(), "Really delete " + deletable.size() + " results (favorites will not be deleted)?",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The message is built before deleting so that it uses the count of
                            // the list that was passed in.
                            String msg = deletable.size() + " results deleted.";
                            campaign.deleteListings(deletable);
                            // Polls right after deleting so the deleted-count badge updates at
                            // once.
                            progressPoller.run();
                            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                        }
                    });
        } else {
            DialogHelper.showConfirmation(getActivity(), getBillingActivity().getDialogManager(), "Really delete the " + listings.size() + " check-marked results?",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            String msg = listings.size() + " results deleted.";
                            campaign.deleteListings(listings);
                            progressPoller.run();
                            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                        }
                    });
        }

    }

    private static boolean isNotFavorite(Listing t) {
        return !t.isFavorite();
    }

    public void onSettingsClick(View view) {
        openSettings();
    }
    /**
     * Forwarding needs at least one pinned item. Otherwise it stops with a toast if the list is
     * empty, or with a "No results selected" message if nothing is pinned. The dialog gets a
     * custom view with the email field and Cancel and OK buttons. OK validation and sending happen
     * in ForwardDialogListener and the classes it wires.
     */
    public void onForwardClick(View view) {
        if (!checkHasResults()) {
            return;
        }

        List listings = getSelectedListings(true);
        if (listings.isEmpty()) {
            DialogHelper.showMessage(getActivity(), getBillingActivity().getDialogManager(), "No results selected");
            return;
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle("Input email address");
        alert.setCancelable(true);

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        // setup the custom dialog view
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View customView = inflater.inflate(LayoutIds.forwardEmailDialog, null, false);
        final EditText text = customView.findViewById(ViewResIds.emailInput);

        // The field starts with the session's email except on tablets, where it starts empty.
        if(!Auth.isTablet(getActivity())) {
            text.setText(Auth.getSession().getEmail());
        } else {
            text.setText("");
        }
        alert.setView(customView);

        // the real click handling is installed when the dialog is shown
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            // This empty listener is needed so the dialog creates a positive button for onShow to
            // find. AlertDialog would also dismiss the dialog after calling it, which the
            // installed View listener avoids.
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        final AlertDialog dlg = alert.create();
        // The listings list is handed over as is, and the progress message and success toast later
        // report its size.
        dlg.setOnShowListener(new ForwardDialogListener(this, dlg, text, listings));

        getBillingActivity().getDialogManager().showDialog(dlg);
    }

    public void onExitClick(View view) {
        getActivity().finish();
    }

    /**
     * Toggles the search. It starts the search when idle and stops it when running. The work runs
     * in an AsyncTask, off the UI thread. A start failure returns the AppException message, which
     * onPostExecute shows. A null result means success.
     */
    public void onBtnStartSearchingClick(View view) {
        new AsyncTask<Void, Void, String>() {
            protected String doInBackground(Void... none) {
                if (!campaign.isSearching()) {
                    try {
                        campaign.startSearch(false);
                    } catch (AppException e) {
                        return e.getMessage();
                    }
                } else {
                    campaign.stopSearch();
                }
                return null;
            }

            @Override
            protected void onPostExecute(String errMsg) {
                if (errMsg != null) {
                    DialogHelper.showMessage(getActivity(), getBillingActivity().getDialogManager(), errMsg);
                } else {
                    // onPostExecute is already on the UI thread, so the poll runs at once and the
                    // start or stop icons switch without waiting up to 500 ms.
                    getActivity().runOnUiThread(progressPoller);
                }
            }
        }.execute();
    }

    /**
     * Dispatches the popup menu items to the matching actions. It returns true for every known id
     * and false otherwise, so unknown items fall through to other handlers.
     */
    public boolean onMenuItemClick(MenuItem item) {
        int id = item.getItemId();
        if (id == ViewResIds.actionSettings) {
            openSettings();
            return true;
        } else if (id == ViewResIds.actionAutoSearch) {
            AutoSearchActivity.start(getActivity(), campaign);
            return true;
        } else if (id == ViewResIds.actionStartSearch) {
            onBtnStartSearchingClick(null);
            return true;
        } else if (id == ViewResIds.actionCopyUrls) {
            onCopyUrlsClick(null);
            return true;
        } else if (id == ViewResIds.actionForward) {
            onForwardClick(null);
            return true;
        } else if (id == ViewResIds.actionDelete) {
            onDeleteClick(null);
            return true;
        } else if (id == ViewResIds.actionMarkVisited) {
            markAllVisited();
            return true;
        } else if (id == ViewResIds.actionClearIgnored) {
            onClearIgnoredClick(null);
            return true;
        } else if (id == ViewResIds.actionSelectAll) {
            // set all checked
            setAllChecked(true);
            return true;
        } else if (id == ViewResIds.actionDeselectAll) {
            // set all un-checked
            setAllChecked(false);
            return true;
        } else if (id == ViewResIds.actionInvertSelection) {
            invertChecked();
            return true;
        } else if (id == ViewResIds.actionFilter) {
            // The checkable item does not toggle itself, so the new state is the inverse of its
            // current check. The state change then rebuilds the listing model through
            // campaignListener.
            boolean value = !item.isChecked();
            campaign.getListingModel().setFilterActive(value);
            campaign.notifyStateChanged(true);
            return true;
        }
        return false;
    }

    /**
     * The menu is inflated again on every open, so the filter check and the auto-search title
     * always reflect the campaign at that moment, e.g. a title ending in " is: ON".
     */
    public void onShowMoreActionsClick(View view) {

        // show popup menu
        PopupMenu popupMenu = new PopupMenu(getActivity(), view);
        popupMenu.getMenuInflater().inflate(MenuIds.moreActionsMenu, popupMenu.getMenu());
        popupMenu.getMenu().findItem(ViewResIds.actionFilter).setChecked(campaign.getListingModel().isFilterActive());
        MenuItem autoSearchItem = popupMenu.getMenu().findItem(ViewResIds.actionAutoSearch);
        String autoStatus = (campaign.isAutoSearchEnabled() ? "ON" : "OFF");
        autoSearchItem.setTitle(autoSearchItem.getTitle() + " is: " + autoStatus);
        popupMenu.setOnMenuItemClickListener(this);

        getBillingActivity().getDialogManager().showPopupMenu(popupMenu);
    }

    /**
     * Checks or clears every item through the listing model, then redraws. With no results, only a
     * toast is shown.
     */
    private void setAllChecked(boolean checked) {
        if (!checkHasResultsOrToast("No results to select.")) {
            return;
        }
        campaign.getListingModel().setAllSelected(checked);
        adapter.notifyDataSetChanged();
    }

    /**
     * Flips the check mark of every item, with the same empty guard as setAllChecked.
     */
    private void invertChecked() {
        if (!checkHasResultsOrToast("No results to select.")) {
            return;
        }
        campaign.getListingModel().toggleAll();
        adapter.notifyDataSetChanged();
    }

    /**
     * With pinned true, returns only the pinned items. With false, returns every item the adapter
     * holds. Either way the order is adapter position order, so the current sort and filter apply.
     */
    private List<Listing> getSelectedListings(boolean pinned) {
        List<Listing> list = new ArrayList();
        for (int i = 0; i < adapter.getCount(); i++) {
            Listing item = adapter.getItem(i);
            if (!pinned || item.isPinned()) {
                list.add(item);
            }
        }
        return list;
    }

    private void openSettings() {
        SearchSettingsActivity.launch(getActivity(), campaign);
    }

    /**
     * Refreshes the title, the credit count from the campaign repository and then the layout
     * visibility.
     */
    private void updateHeader() {
        titleText.setText(campaign.getDisplayName());
        long creditCount = CsMobileApp.getInstance().getCampaignRepository().getCreditCount();
        creditsText.setText(String.valueOf(creditCount));
        updateVisibility();
    }

    /**
     * Chooses one of four states. Settings loading shows only the loading layout. An empty list
     * after the model changed shows the no-results text. An empty list with an unchanged model
     * shows the empty layout. Otherwise the results and the sort spinner show. The count line is
     * always updated, e.g. "(12 ads)".
     */
    private void updateVisibility() {

        if (campaign.getSettings().isLoading()) {
            resultsLayout.setVisibility(View.GONE);
            sortSpinner.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.GONE);
            noResultsText.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.VISIBLE);
        } else {
            loadingLayout.setVisibility(View.GONE);
            if (adapter.isEmpty()) {
                if (campaign.getListingModel().isChanged()) {
                    resultsLayout.setVisibility(View.GONE);
                    sortSpinner.setVisibility(View.GONE);
                    emptyLayout.setVisibility(View.GONE);
                    noResultsText.setVisibility(View.VISIBLE);
                } else {
                    noResultsText.setVisibility(View.GONE);
                    resultsLayout.setVisibility(View.GONE);
                    sortSpinner.setVisibility(View.GONE);
                    emptyLayout.setVisibility(View.VISIBLE);
                }
            } else {
                emptyLayout.setVisibility(View.GONE);
                noResultsText.setVisibility(View.GONE);
                resultsLayout.setVisibility(View.VISIBLE);
                sortSpinner.setVisibility(View.VISIBLE);
            }
        }

        adCountText.setText("(" + adapter.getCount() + " ads)");
    }

    private boolean checkHasResults() {
        return checkHasResultsOrToast(null);
    }

    /**
     * Returns whether the adapter has items. When it has none, it shows msg as a toast, or "There
     * are no results" when msg is null.
     */
    private boolean checkHasResultsOrToast(String msg) {
        if (adapter.isEmpty()) {
            msg = (msg != null) ? msg : "There are no results";
            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * With pinned items, marks those visited at once and without asking. With none pinned, it asks
     * first and then marks every item.
     */
    private void markAllVisited() {
        if (!checkHasResultsOrToast("No results to mark")) {
            return;
        }
        final List<Listing> listings = getSelectedListings(true);
        final Context context = getActivity();
        if (listings.isEmpty()) {
            // Mark all visited by default.
            DialogHelper.showConfirmation(
                    getActivity(),
                    getBillingActivity().getDialogManager(),
                    "Mark the all the " + adapter.getCount() + " results as \"visited\"?",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // This list is read again when the user confirms, so it covers the
                            // items present at that moment, which can differ from the count shown
                            // in the prompt.
                            List<Listing> listings = getSelectedListings(false);
                            for (Listing item : listings) {
                                item.setVisited(true);
                            }
                            adapter.notifyDataSetChanged();
                            String msg = listings.size() + " results were marked as \"visited\".";
                            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                        }
                    }
            );
        } else {
            // Mark selected as visited.
            for (Listing item : listings) {
                item.setVisited(true);
            }
            adapter.notifyDataSetChanged();
            Toast.makeText(context, listings.size() + " results marked as 'visited'.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onPause() {
        // This stops updates before saving: it drops the listener that onResume adds and the
        // pending poll, so neither touches views afterwards and the listener is not registered
        // twice on the next onResume.
        super.onPause();
        campaign.getSearchStateUpdates().removeListener(campaignListener);
        handler.removeCallbacks(progressPoller);
        CampaignStorage.save(campaign);
    }

    @Override
    public void onResume() {
        super.onResume();
        campaign.getSearchStateUpdates().addListener(campaignListener);
        updateHeader();
        // The opposite of the current state forces the poller's state branch to run on this first
        // poll.
        isSearching = ! campaign.isSearching();
        lastProgress = -1;
        // This first direct call also schedules the next poll 500 ms later.
        progressPoller.run();

        // Refresh the listing model and the list view.
        campaign.updateListingModel();
        adapter.notifyDataSetChanged();
    }

    /**
     * Reads the campaign id from the arguments and resolves the campaign. Then it builds the
     * adapter and wires every view and click handler. Views are found only after the campaign is
     * known.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        BaseBundle args = getArguments();
        View view = inflater.inflate(LayoutIds.searchResultsFragment, container, false);

        final String campaignId = args.getString(KEY_CAMPAIGN_ID);
        campaign = CsMobileApp.getInstance().getCampaignRepository().findById(campaignId);
        // An unknown id finishes the activity and returns the bare inflated view. The campaign,
        // the adapter and all view fields stay null in that case.
        if (campaign == null) {
            getActivity().finish();
            return view;
        }

        adapter = new ListingAdapter(getActivity(), inflater, campaign);

        homeLayout = view.findViewById(ViewResIds.homeLayout);
        // The home area closes this screen and opens the main activity.
        homeLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getActivity().finish();
                MainActivity.start(getActivity());
            }
        });
        titleText = view.findViewById(ViewResIds.titleText);
        adCountText = view.findViewById(ViewResIds.adCountText);
        creditsText = view.findViewById(ViewResIds.creditsText);
        moreActionsButton = view.findViewById(ViewResIds.moreActionsButton);
        moreActionsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onShowMoreActionsClick(v);
            }
        });

        exitLayout = view.findViewById(ViewResIds.exitLayout);
        exitLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onExitClick(v);
            }
        });
        settingsButton = view.findViewById(ViewResIds.settingsButton);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onSettingsClick(v);
            }
        });

        emptyLayout = view.findViewById(ViewResIds.emptyLayout);
        loadingLayout = view.findViewById(ViewResIds.loadingLayout);
        startSearchButton = view.findViewById(ViewResIds.startSearchButton);
        startSearchButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBtnStartSearchingClick(v);
            }
        });
        noResultsText = view.findViewById(ViewResIds.noResultsText);
        searchingIndicator = view.findViewById(ViewResIds.searchingIndicator);
        progressPercentText = view.findViewById(ViewResIds.progressPercentText);

        resultsLayout = view.findViewById(ViewResIds.resultsLayout);
        toolbarSettingsButton = view.findViewById(ViewResIds.toolbarSettingsButton);
        toolbarSettingsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onSettingsClick(v);
            }
        });

        bottomStartButton = view.findViewById(ViewResIds.bottomStartButton);
        bottomStartButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBtnStartSearchingClick(v);
            }
        });

        deleteButton = view.findViewById(ViewResIds.deleteButton);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onDeleteClick(v);
            }
        });
        // A long press asks to clear the ignore-deleted list. Returning true consumes the press,
        // so the normal delete click does not also fire.
        deleteButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                DialogHelper.showConfirmation(getActivity(), getBillingActivity().getDialogManager(), "Clear the \"ignore deleted\" list?",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                onClearIgnoredClick(v);
                            }
                        });

                return true;
            }
        });


        // The spinner position indexes SortOrder.values(), so labels() must list the orders in the
        // same sequence as the enum.
        final ArrayAdapter<String> sortAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, ListingSorter.SortOrder.labels().toArray(new String[0]));
        sortAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sortSpinner = view.findViewById(ViewResIds.sortSpinner);
        sortSpinner.setAdapter(sortAdapter);
        // Starts on the campaign's order, so the spinner's first selection keeps it.
        sortSpinner.setSelection(campaign.getListingModel().getOrder().ordinal());
        sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Reordering happens only on a real change, so selecting the current order again
                // does no work.
                if ( ! campaign.getListingModel().getOrder().equals( ListingSorter.SortOrder.values()[position] ) ) {
                    campaign.getListingModel().setOrder(ListingSorter.SortOrder.values()[position]);
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Clearing the selection falls back to newest-first ordering.
                campaign.getListingModel().setOrder(ListingSorter.SortOrder.DATE_DESC);
                adapter.notifyDataSetChanged();
            }
        });

        refreshLayout = view.findViewById(ViewResIds.refreshLayout);
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light, android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        // A pull starts a search only when none is running. The spinner is cleared after 3 seconds
        // in any case. When the search ends, the poller also clears it and enables the layout
        // again.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                // start searching
                if (!campaign.isSearching()) {
                    onBtnStartSearchingClick(null);
                }
                // start a timer to stop
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.setRefreshing(false);
                    }
                }, 3 * 1000); // time is in 1/1000 of a second
            }
        });

        listView = view.findViewById(ViewResIds.listView);
        // The model is rebuilt before the adapter is attached, so the first drawing shows current
        // data.
        campaign.updateListingModel();
        listView.setAdapter(adapter);

        // Drops the row image's bitmap when a row moves to the scrap heap, releasing it while the
        // row waits for reuse.
        listView.setRecyclerListener(new AbsListView.RecyclerListener() {
            @Override public void onMovedToScrapHeap(View view) {
                ((ImageView) view.findViewById(ViewResIds.listingImage)).setImageBitmap(null);
            }
        });
        // badgeText is assigned last. The poller uses it first in onResume, which runs after this
        // method.
        badgeText = view.findViewById(ViewResIds.deletedCountText);
        return view;
    }

    /**
     * Static accessor that lets ForwardTask, in the same package, read the private campaign for
     * the email subject.
     */
    static SearchCampaign getCampaign(SearchResultsFragment fragment) {
        return fragment.campaign;
    }
}
