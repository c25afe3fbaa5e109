/*
 * Reads the repository live: the page count is its current size, and each page is a new
 * SearchResultsFragment given its campaign's id through its arguments.
 */
package results;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.data.SearchCampaignRepository;
import app.search.results.SearchResultsFragment;

/**
 * One results page per campaign of the repository, in the repository's order.
 */
public class ResultsPagerAdapter extends FragmentStatePagerAdapter
{
    private final SearchCampaignRepository repository;

    public ResultsPagerAdapter(FragmentManager fragmentManager, SearchCampaignRepository repository)
    {
        super(fragmentManager);
        this.repository = repository;
    }

    @Override
    public int getCount()
    {
        return repository.size();
    }

    @Override
    public Fragment getItem(int position)
    {
        // The id goes into the arguments rather than a field, because the state pager can recreate
        // the fragment from saved state and the arguments are kept through that.
        Bundle args = new Bundle();
        args.putString("searchId", repository.getCampaign(position).getId());
        Fragment fragment = new SearchResultsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Campaigns come and go, so every page is rebuilt on a change.
     */
    @Override
    public int getItemPosition(Object object)
    {
        return POSITION_NONE;
    }
}
