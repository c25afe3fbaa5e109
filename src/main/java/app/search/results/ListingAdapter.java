package app.search.results;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.sytenor.csmobile.base.core.Listing;
import com.sytenor.csmobile.base.core.SearchCampaign;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import app.resources.CsMobileApp;
import app.resources.LayoutIds;
import app.resources.ViewResIds;

/**
 * Rows of the results list. It reads the campaign's listing model each time it draws, so sorting,
 * filtering and selecting only change the model and then notify. A row is tagged with its listing
 * (SearchActivity.onListingClick reads it); its check-mark is the listing's pinned flag.
 */
public class ListingAdapter extends BaseAdapter
{
    private final Activity activity;
    private final LayoutInflater inflater;
    private final SearchCampaign campaign;
    private final DateFormat dateFormat = new SimpleDateFormat("MMM d", new DateFormatSymbols(Locale.getDefault()));
    /**
     * Listings whose image was already asked for, so a redraw does not queue the same fetch again.
     */
    private final Set<String> requestedImages = new HashSet<>();

    private final Runnable redraw = new Runnable()
    {
        public void run()
        {
            notifyDataSetChanged();
        }
    };

    /**
     * Runs on the image loader's thread once an image is stored.
     */
    private final Runnable imageLoaded = new Runnable()
    {
        public void run()
        {
            activity.runOnUiThread(redraw);
        }
    };

    private final View.OnClickListener pinListener = new View.OnClickListener()
    {
        public void onClick(View view)
        {
            ((Listing) view.getTag()).setPinned(((CheckBox) view).isChecked());
        }
    };

    public ListingAdapter(Activity activity, LayoutInflater inflater, SearchCampaign campaign)
    {
        this.activity = activity;
        this.inflater = inflater;
        this.campaign = campaign;
    }

    @Override
    public int getCount()
    {
        return campaign.getListingModel().size();
    }

    @Override
    public Listing getItem(int position)
    {
        return campaign.getListingModel().getListing(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View row = convertView;
        if (row == null)
        {
            row = inflater.inflate(LayoutIds.ITEM_LISTING, parent, false);
            row.findViewById(ViewResIds.LISTING_CHECK).setOnClickListener(pinListener);
        }

        Listing listing = getItem(position);
        row.setTag(listing);

        ((TextView) row.findViewById(ViewResIds.LISTING_TITLE)).setText(listing.getTitle());
        String currency = listing.getCurrency() != null ? listing.getCurrency() : "";
        ((TextView) row.findViewById(ViewResIds.LISTING_PRICE)).setText(listing.getPrice() > 0 ? currency + listing.getPrice() : "");
        ((TextView) row.findViewById(ViewResIds.LISTING_LOCATION)).setText(listing.getLocationLabel());
        ((TextView) row.findViewById(ViewResIds.LISTING_DATE)).setText(listing.getDate() != null ? dateFormat.format(listing.getDate()) : "");
        ((TextView) row.findViewById(ViewResIds.LISTING_MARKS)).setText(marks(listing));

        CheckBox check = row.findViewById(ViewResIds.LISTING_CHECK);
        check.setTag(listing);
        check.setChecked(listing.isPinned());

        // A stored image is shown at once; a missing one is fetched once and drawn when it is stored.
        Bitmap bitmap = listing.getImageBitmap();
        ((ImageView) row.findViewById(ViewResIds.listingImage)).setImageBitmap(bitmap);
        if ((bitmap == null) && (listing.getThumbnailUrl() != null) && requestedImages.add(listing.getId()))
        {
            CsMobileApp.getInstance().getImageLoader().enqueue(campaign, listing, imageLoaded);
        }

        return row;
    }

    /**
     * Short state words, e.g. "new, favorite".
     */
    private static String marks(Listing listing)
    {
        StringBuilder s = new StringBuilder();
        if (listing.isNew() && !listing.isVisited())
        {
            s.append("new");
        }
        if (listing.isVisited())
        {
            s.append(s.length() > 0 ? ", " : "").append("visited");
        }
        if (listing.isFavorite())
        {
            s.append(s.length() > 0 ? ", " : "").append("favorite");
        }
        if (listing.isEmailed())
        {
            s.append(s.length() > 0 ? ", " : "").append("emailed");
        }
        return s.toString();
    }
}
