/*
 * Feeds a pager with one list fragment per child of the current media container, titled with the
 * child's title in upper case. setContainer swaps the container and tells the pager to rebuild;
 * getCount is zero until one is set. instantiateItem and destroyItem keep frags in step with the
 * fragments currently alive, so getFragmentAt returns null for a position not instantiated.
 */
package com.welronor.jamcast.android;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.welronor.jamcast.android.fragments.ContainerListViewFragment;
import com.welronor.jamcast.android.fragments.TabbedContainerViewFragment;
import com.welronor.jamcast.android.meta.MediaContainer;

import java.util.HashMap;
import java.util.Map;

public class TabbedContainerFragmentAdapter extends FragmentStatePagerAdapter {

    private static final String TAG = "TabbedContainerFragmentAdapter";

    private MediaContainer container;
    private TabbedContainerViewFragment owner;
    /**
     * Maps pager position to the live fragment at that position.
     */
    private Map<Integer, ContainerListViewFragment> frags = new HashMap<Integer, ContainerListViewFragment>();

    public TabbedContainerFragmentAdapter(TabbedContainerViewFragment owner) {
        super(owner.getChildFragmentManager());
        this.owner = owner;
    }

    public void setContainer(MediaContainer container) {
        this.container = container;
        notifyDataSetChanged();
    }

    public ContainerListViewFragment getFragmentAt(int position) {
        return frags.get(position);
    }

    @Override
    public Fragment getItem(int position) {
        Lager.v(TAG, String.format("getItem() for position %s", position));
        // Each child is cast to MediaContainer, so every child shown as a tab must be one.
        return ContainerListViewFragment.tabInstance(owner, (MediaContainer) container.getChildAt(position));
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        // Removing the entry here keeps the map from handing out a fragment the pager has
        // destroyed.
        frags.remove(position);
    }

    @Override
    public int getCount() {
        return container == null ? 0 : container.getChildCount();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Needs a container; a count of zero while none is set keeps the pager from asking for
        // titles before then.
        return container.getChildAt(position).getTitle().toUpperCase();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The returned fragment may be one the base class restored from saved state rather than a
        // new one from getItem, so it is recorded here instead of in getItem.
        ContainerListViewFragment f = (ContainerListViewFragment) super.instantiateItem(container, position);
        frags.put(position, f);
        return f;
    }

}
