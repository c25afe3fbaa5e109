package app.listings;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.sytenor.csmobile.base.activities.listing.ListingDetailFragment;
import com.sytenor.csmobile.base.core.Listing;
import com.sytenor.csmobile.base.core.SearchCampaign;

import java.util.List;

/**
 * One page per listing of the campaign; positions are indices of campaign.getListings(). The
 * list is taken again on notifyDataSetChanged, so the count only changes when the pager is told.
 */
public class ListingPagerAdapter extends FragmentStatePagerAdapter
{
    private final SearchCampaign campaign;
    private List<Listing> listings;
    private List<Listing> previous;

    public ListingPagerAdapter(FragmentManager fragmentManager, SearchCampaign campaign)
    {
        super(fragmentManager);
        this.campaign = campaign;
        this.listings = campaign.getListings();
        this.previous = listings;
    }

    @Override
    public int getCount()
    {
        return listings.size();
    }

    @Override
    public Fragment getItem(int position)
    {
        Bundle args = new Bundle();
        args.putString("campaignId", campaign.getId());
        args.putString("listingId", listings.get(position).getId());
        Fragment fragment = new ListingDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void notifyDataSetChanged()
    {
        previous = listings;
        listings = campaign.getListings();
        super.notifyDataSetChanged();
    }

    /**
     * A page stays while its listing keeps its position; every other page is rebuilt.
     */
    @Override
    public int getItemPosition(Object object)
    {
        String listingId = ((Fragment) object).getArguments().getString("listingId");
        int position = indexOf(listings, listingId);
        return ((position >= 0) && (position == indexOf(previous, listingId))) ? POSITION_UNCHANGED : POSITION_NONE;
    }

    private static int indexOf(List<Listing> list, String listingId)
    {
        for (int i = 0; i < list.size(); i++)
        {
            if (list.get(i).getId().equals(listingId))
            {
                return i;
            }
        }
        return -1;
    }
}
