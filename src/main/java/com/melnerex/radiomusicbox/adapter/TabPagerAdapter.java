package com.melnerex.radiomusicbox.adapter;

import android.content.res.Resources;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.melnerex.radiomusicbox.R;
import com.melnerex.radiomusicbox.ui.DiscoverFragment;
import com.melnerex.radiomusicbox.ui.MyMusicFragment;
import com.melnerex.radiomusicbox.ui.SpectrumFragment;
import com.melnerex.radiomusicbox.ui.StationsFragment;

/**
 * Tab Holder Pager Adapter.
 *
 */
public class TabPagerAdapter extends FragmentStatePagerAdapter
{
    /** Loads resource from Fragments. */
    private final Resources resources;

    /** Creates a tab pager adapter instance.
     *
     * @param fm FragmentManager.
     * @param resources Application Resources.
     */
    public TabPagerAdapter(FragmentManager fm, Resources resources)
    {
        super(fm);
        this.resources = resources;
    }


    /** Number of tabs. */
    @Override
    public int getCount()
    {
        // This count must match the positions 0 to 3 handled in both switches below.
        return 4;
    }

    /** Title of the tab at the given position. */
    @Override
    public CharSequence getPageTitle(int position)
    {
        switch (position)
        {
            case 0:
                return resources.getString(R.string.my_stations);

            case 1:
                return resources.getString(R.string.spectrum);

            case 2:
                return resources.getString(R.string.my_music);

            case 3:
                return resources.getString(R.string.discover);
        }
        // Positions outside 0 to 3 have no title.
        return null;
    }

    /** Fragment of the tab at the given position. */
    @Override
    public Fragment getItem(int position)
    {
        switch (position)
        {
            case 0:
                return new StationsFragment();

            case 1:
                return new SpectrumFragment();

            case 2:
                return new MyMusicFragment();

            case 3:
                return new DiscoverFragment();

            // Any other position falls back to the same fragment type as position 0.
            default:
                return new StationsFragment();
        }
    }
}
