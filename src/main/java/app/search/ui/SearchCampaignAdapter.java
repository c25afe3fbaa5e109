/*
 * Feeds a list view with one row per search campaign from the repository, then an add row. On
 * tablets it also adds an ad row, unless the user is logged in with ad-free settings. getCount,
 * getItem and getView share one position layout: positions below the campaign count map to
 * campaigns, the next position is the add row, and the one after it is the ad row. Each campaign
 * row is inflated fresh and tagged with its campaign. Clicks on its delete button and long presses
 * on the row both reach the one shared click listener.
 */
package app.search.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sytenor.csmobile.base.core.SearchCampaign;

import app.auth.Auth;
import app.data.SearchCampaignRepository;
import app.resources.AppIcons;
import app.resources.CsMobileApp;
import app.resources.LayoutIds;
import app.resources.ColorIds;
import app.resources.StyleIds;
import app.resources.ViewResIds;

public class SearchCampaignAdapter extends BaseAdapter {
    private Activity activity;
    private SearchCampaignRepository campaigns;
    private LayoutInflater inflater;
    private View.OnClickListener clickListener;

    public SearchCampaignAdapter(Activity activity, SearchCampaignRepository campaigns, View.OnClickListener clickListener) {
        this.activity = activity;
        this.campaigns = campaigns;
        this.clickListener = clickListener;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Example: 3 campaigns on a tablet without an ad-free login give 3 + 1 + 1 = 5 rows; on a
     * phone they give 4.
     */
    @Override
    public int getCount() {
        // campaigns plus the add row
        int c = campaigns.size() + 1;
        // plus the ad row on tablets, unless logged in and ad-free
        if (Auth.isTablet(activity) && !(Auth.isLoggedIn() && CsMobileApp.getInstance().getGlobalSettings().isAdFree())) {
            c++;
        }
        return c;
    }

    /**
     * Returns null for the add and ad positions, and getView relies on that null to pick those
     * layouts.
     */
    @Override
    public SearchCampaign getItem(int position) {
        if (position < campaigns.size()) return campaigns.getCampaign(position);
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Every position reports id 0, so ids do not tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SearchCampaign sc = getItem(position);

        View vi;
        // A position equal to the campaign count is the add row, and anything beyond it is the ad
        // row; with 3 campaigns, position 3 is add and 4 is ad.
        if (sc == null) {
            if (position == campaigns.size()) {
                vi = inflater.inflate(LayoutIds.ADD_ROW, parent, false);
            } else {
                vi = inflater.inflate(LayoutIds.AD_ROW, parent, false);
            }
            return vi;
        }
        // convertView is never reused; every call inflates a new row.
        vi = inflater.inflate(LayoutIds.CAMPAIGN_ROW, parent, false);
        vi.setTag(sc);

        if (sc.hasPendingListings()) {
            vi.setBackground(activity.getDrawable(AppIcons.ROW_BACKGROUND_HIGHLIGHT));
        } else {
            vi.setBackground(activity.getDrawable(AppIcons.ROW_BACKGROUND_DEFAULT));
        }

        ImageView imgIcon = vi.findViewById(ViewResIds.ICON);
        ProgressBar progress = vi.findViewById(ViewResIds.PROGRESS_BAR);
        TextView percentText = vi.findViewById(ViewResIds.PERCENT_TEXT);

        // While searching, the icon gives way to a spinner and a percentage such as 40%.
        if (sc.isSearching()) {
            imgIcon.setVisibility(View.GONE);
            progress.setVisibility(View.VISIBLE);
            percentText.setText(sc.getProgressPercent() + "%");
            percentText.setVisibility(View.VISIBLE);
        } else {
            imgIcon.setVisibility(View.VISIBLE);
            progress.setVisibility(View.GONE);
            percentText.setVisibility(View.GONE);
        }

        TextView title = vi.findViewById(ViewResIds.TITLE_TEXT);
        // A blank or whitespace-only name gets the empty-title style; getName must return non-null
        // here, since trim is called on it.
        if (sc.getName().trim().isEmpty()) {
            title.setTextAppearance(activity, StyleIds.TITLE_STYLE_EMPTY);
        } else {
            title.setTextAppearance(activity, StyleIds.TITLE_STYLE_NAMED);
        }

        title.setText("     " + sc.getDisplayName());
        title.setTag(sc);

        // The fade goes from 0 to 1 over 2 seconds, reverses and repeats forever; it is started
        // only on the new-results text.
        final Animation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(2000); //You can manage the blinking time with this parameter
        anim.setRepeatMode(Animation.REVERSE);
        anim.setRepeatCount(Animation.INFINITE);

        final View activeIndicator = vi.findViewById(ViewResIds.ACTIVE_INDICATOR);
        final View inactiveIndicator = vi.findViewById(ViewResIds.INACTIVE_INDICATOR);

        // Active campaigns show only the active indicator; the auto-search and new-results texts
        // keep whatever state the layout inflated them with.
        if (sc.getSettings().isActive()) {
            activeIndicator.setVisibility(View.VISIBLE);
            inactiveIndicator.setVisibility(View.GONE);
        } else {

            // autoSearch text changes
            activeIndicator.setVisibility(View.GONE);
            inactiveIndicator.setVisibility(View.VISIBLE);

            TextView autoSearch = vi.findViewById(ViewResIds.AUTO_SEARCH_TEXT);
            if (sc.isAutoSearchEnabled()) {
                autoSearch.setTextColor(activity.getResources().getColor(ColorIds.AUTO_SEARCH_ON));
                autoSearch.setText("auto-search\nON");
            } else {
                // The OFF state uses the theme's foreground color at 30% opacity instead of a
                // fixed color resource.
                TypedValue typedValue = new TypedValue();
                Resources.Theme theme = activity.getTheme();
                theme.resolveAttribute(android.R.attr.colorForeground, typedValue, true);
                int colorForeground = typedValue.data;
                autoSearch.setTextColor(colorForeground);
                autoSearch.setAlpha(0.3f);
                autoSearch.setText("auto-search\nOFF");
            }

            // hasNewListings text changes

            TextView hasNewListings = vi.findViewById(ViewResIds.NEW_RESULTS_TEXT);
            View hasNewListingsDot = vi.findViewById(ViewResIds.NEW_RESULTS_DOT);
            if (sc.hasPendingListings()) {
                // The plural follows the count: 1 gives "1 new result!" and 2 gives "2 new
                // results!".
                int c = sc.countMatching(true, true);
                hasNewListings.setText(c + " new\nresult" + (c > 1 ? "s" : "") + "!");
                hasNewListings.startAnimation(anim);
                hasNewListings.setVisibility(View.VISIBLE);
                hasNewListingsDot.setVisibility(View.VISIBLE);
            } else {
                hasNewListings.setVisibility(View.GONE);
                hasNewListingsDot.setVisibility(View.GONE);
            }
        }

        // The listener receives either the button or the row view, and each is tagged with the
        // campaign, so it can tell which campaign was acted on.
        ImageButton deleteButton = vi.findViewById(ViewResIds.DELETE_BUTTON);
        deleteButton.setTag(sc);
        deleteButton.setOnClickListener(clickListener);

        TextView count = vi.findViewById(ViewResIds.LISTING_COUNT_TEXT);
        count.setText(String.valueOf(sc.getListingCount()));

        vi.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long press, so no ordinary click follows it.
                clickListener.onClick(v);
                return true;
            }
        });

        return vi;
    }
}
