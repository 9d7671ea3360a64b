/*
 * Builds the tabbed pages of a search result by grouping each child of the result container into
 * one list fragment per category. The category is the item's custom search class when set,
 * otherwise a tab name derived from its UPnP class. setResult reuses a fragment from the previous
 * search whose title matches, and drops categories that no longer appear. The pager then reads the
 * fragments list through getCount, getItem, getPageTitle and getItemPosition.
 */
package com.welronor.jamcast.android;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.welronor.jamcast.android.fragments.ContainerListViewFragment;
import com.welronor.jamcast.android.fragments.SearchResultTabbedFragment;
import com.welronor.jamcast.android.meta.MediaContainer;
import com.welronor.jamcast.android.meta.MediaItem;
import com.welronor.jamcast.android.meta.MediaTrack;

import java.util.ArrayList;

public class SearchResultsContainerFragmentAdapter extends FragmentStatePagerAdapter {

	private static final String TAG = "SearchResultsContainerFragmentAdapter";
	/**
	 * Supplies the child fragment manager and is handed to every newly created result fragment.
	 */
	private SearchResultTabbedFragment owner;
	/**
	 * One fragment per category, in order of first appearance in the last result; container titles
	 * double as the lookup key. Null until the first setResult.
	 */
	private ArrayList<ContainerListViewFragment> fragments;
	
	/**
	 * Create a fragment adapter.   
	 * @param owner - The tabbed fragment whose child fragment manager is used.
	 */
	public SearchResultsContainerFragmentAdapter( SearchResultTabbedFragment owner ) {
		super(owner.getChildFragmentManager());
		this.owner = owner;
	}
		
	@Override
	public int getItemPosition( Object object ) 
	{
		int position = POSITION_NONE; 
		
		if ( fragments == null )
			position = POSITION_NONE;
		else {
			int currentIndex = -1;
			// indexOf matches by equals, so a reused fragment reports its new index and a dropped
			// one reports POSITION_NONE, letting the pager destroy only the dropped pages.
			currentIndex = fragments.indexOf(object);
			position = currentIndex;
			if ( currentIndex == -1 )
				position = POSITION_NONE;
		}
		
		return position;
	}

	@Override
	public Fragment getItem( int position ) {
		Lager.v(TAG, String.format("getItem() for position %s", position) ) ;
		return fragments.get(position);
	}

	@Override
	public int getCount() { 
		// Reporting 0 before any result means the pager asks for no pages while the list is still
		// null.
		return fragments == null ? 0 : fragments.size();
		}
	
	@Override
	public CharSequence getPageTitle( int position ) {
		return fragments.get(position).getContainer().getTitle();
	}

	public void setResult( MediaContainer result ) {
		
		// Built fresh on each call, so categories absent from this result drop out of the pager.
		ArrayList<ContainerListViewFragment> newFragments = new ArrayList<ContainerListViewFragment>();
		int i;
		
		if ( fragments == null ) {
			fragments = new ArrayList<ContainerListViewFragment>();
		}
		
		// Empties every old container first, so a reused fragment shows only this result's items
		// instead of piling them up.
		for( i = 0 ; i< fragments.size(); i++) {
			fragments.get(i).getContainer().clearChildren();
		}
		
		// copy the items returned into the correct fragment
		for( i = 0; i < result.getChildCount(); i++) {
			
			String customClass;
			
			if ( result.getChildAt(i).getCustomSearchClass() == null) {
				customClass = translate( result.getChildAt(i));
			}
			else {
				customClass = result.getChildAt(i).getCustomSearchClass();
			}
			
			
			// see if we already have this frag
			ContainerListViewFragment frag = getFragment( newFragments, customClass );
			// If no frag was found, see of we have a saved fragment from the last time we searched
			if ( frag == null ) {
				// Reusing the old instance keeps it equal under indexOf, so getItemPosition keeps
				// its page rather than recreating it.
				frag = getFragment( fragments, customClass );
				// If that's null, it is a new class, so let's create it
				if (frag == null ) {
					frag = ContainerListViewFragment.searchResultInstance( owner,new MediaContainer( customClass, customClass, "0"));
				} 
				newFragments.add(frag);
			}
			
			frag.getContainer().addChild(result.getChildAt(i));
		}
		
		// The list is swapped before notifyDataSetChanged so getCount and getItemPosition see the
		// new categories.
		fragments = newFragments;
		
		notifyDataSetChanged();
		
		for( i = 0; i < newFragments.size() ;i++) {
			// Totals equal the number of items grouped here, since every match arrived in this one
			// result.
			newFragments.get(i).getContainer().setTotalMatches(newFragments.get(i).getContainer().getChildCount());
			newFragments.get(i).getContainer().setIsLoaded(true);
		}
		
	}
	
	/**
	 * Case-insensitive match on known class strings; an unknown class string is returned unchanged
	 * and becomes its own tab title.
	 */
	private String translate( MediaItem item ) {
		
		String tempClass = item.getClassName();
		
		if ( tempClass.equalsIgnoreCase("object.container.person.musicArtist")) tempClass = "Artists";
		else if ( tempClass.equalsIgnoreCase("object.container.album.musicAlbum")) tempClass = "Albums";
		else if ( tempClass.equalsIgnoreCase("object.container.playlistContainer")) tempClass = "Playlists";
		else if ( tempClass.equalsIgnoreCase("object.item.audioItem.musicTrack")) { 
			
			// Items of the music track class must be MediaTrack instances or this cast throws
			// ClassCastException; radio tracks go under Stations.
			if ( ((MediaTrack)item).getIsRadio())
				tempClass = "Stations";
			else
				tempClass = "Tracks";
			
		}
		else if ( tempClass.equalsIgnoreCase("object.container.genre.musicGenre")) tempClass = "Genres";
		else if ( tempClass.equalsIgnoreCase("object.container")) tempClass = "Other";
		
		return tempClass;
		
	}
	
	/**
	 * Linear, case-insensitive title search returning the first match, or null for a null list or
	 * no match.
	 */
	private ContainerListViewFragment getFragment( ArrayList<ContainerListViewFragment> fragments, String title ) {
		
		if ( fragments != null ) {
			for( int i = 0; i <fragments.size(); i++) {
				if ( fragments.get(i).getContainer().getTitle().equalsIgnoreCase(title)) {
					
					return fragments.get(i) ;
					
				}
			}
			return null;
		}
		
		return null;	
	}
	
}
