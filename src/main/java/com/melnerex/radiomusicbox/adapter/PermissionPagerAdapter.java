package com.melnerex.radiomusicbox.adapter;

import android.Manifest;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.melnerex.radiomusicbox.ui.permission.AudioPermissionFragment;
import com.melnerex.radiomusicbox.ui.permission.StoragePermissionFragment;

import java.util.List;

/**
 * Permission Pager Adapter.
 *
 */
public class PermissionPagerAdapter extends FragmentStatePagerAdapter
{

    /** Permissions to request, one page each. */
    private List<String> permissions;

    /** List of open permission fragments. */
    public SparseArray<Fragment> fragments = new SparseArray<>();

    /** Creates a permission adapter.
     *
     * @param permissions ArrayList of Permissions.
     * @param fm FragmentManager.
     */
    public PermissionPagerAdapter(List<String> permissions, FragmentManager fm)
    {
        super(fm);
        // The list is kept as given, not copied. Its size is the page count.
        this.permissions = permissions;
    }

    /** Number of pages. */
    @Override
    public int getCount()
    {
        return permissions.size();
    }

    /** Fragment for the permission at the given position. */
    @Override
    public Fragment getItem(int position)
    {
        String permission = permissions.get(position);

        // Only WRITE_EXTERNAL_STORAGE and RECORD_AUDIO have pages. Any other entry throws when its
        // page is requested, and a null entry throws at the switch.
        switch(permission)
        {
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                return new StoragePermissionFragment();
            case Manifest.permission.RECORD_AUDIO:
                return new AudioPermissionFragment();
            default:
                throw new RuntimeException("AdapterPermissionPagergetItem: Invalid permission necessary");
        }
    }

    /** Creates the page and keeps a reference to its fragment. */
    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        // The result is keyed by page position. The entry stays until destroyItem() is called for the same
        // position.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);

        // Save the appropriate reference depending on position
        fragments.put(position, fragment);

        return fragment;
    }

    /** Destroys the page and drops the reference to its fragment. */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        // The entry is removed before super.destroyItem() runs, so fragments only holds positions between
        // instantiateItem() and destroyItem().
        fragments.remove(position);
        super.destroyItem(container, position, object);
    }

}
