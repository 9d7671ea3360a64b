/*
 * Search screen for a SearchResultContainer: the action-bar SearchView edits the container's
 * keywords and triggers a reload, and the load callbacks from ContainerFragmentBase switch a
 * ViewFlipper between no-query, loading, tabs, no-results and error pages. Non-empty results are
 * shown by building a SearchResultsContainerFragmentAdapter over the result and binding it to the
 * pager and tab strip. getContainer is cast to SearchResultContainer throughout, which instantiate
 * sets up. The soft keyboard is closed on submit and on pause.
 */
package com.welronor.jamcast.android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.welronor.jamcast.android.BrowserContext;
import com.welronor.jamcast.android.R;
import com.welronor.jamcast.android.SearchResultsContainerFragmentAdapter;
import com.welronor.jamcast.android.meta.MediaContainer;
import com.welronor.jamcast.android.meta.SearchResultContainer;
import com.welronor.jamcast.android.views.PagerSlidingTabStrip;

public class SearchResultTabbedFragment extends ContainerFragmentBase
{
    /**
     * Child order used by the show methods: 0 no query, 1 loading, 2 tabs, 3 no results, 4 error.
     */
    private ViewFlipper mainFlipper;
    private TextView lblError;
    private ViewPager pager;
    private PagerSlidingTabStrip titlePageIndicator;
    private SearchView searchView;
    private SearchResultsContainerFragmentAdapter adapter;

    public SearchResultTabbedFragment()
    {

    }

    /**
     * Sets the container that every cast below relies on and turns off the mini player.
     */
    public static SearchResultTabbedFragment instantiate(SearchResultContainer container)
    {
        SearchResultTabbedFragment fragment = new SearchResultTabbedFragment();
        fragment.setContainer(container);
        fragment.setIsMiniPlayerEnabled(false);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Needed for onCreateOptionsMenu to be called, which is where the SearchView is set up.
        setHasOptionsMenu(true);

        View view = inflater.inflate(R.layout.search_results_fragment, null);
        pager = (ViewPager) view.findViewById(R.id.pager);
        // Keeps up to five pages on each side of the current one alive, so switching tabs doesn't
        // rebuild them.
        pager.setOffscreenPageLimit(5);

        titlePageIndicator = (PagerSlidingTabStrip) view.findViewById(R.id.indicator);

        mainFlipper = (ViewFlipper) view.findViewById(R.id.main_flipper);

        lblError = (TextView) view.findViewById(R.id.error_text);

        TextView loadingPrompt = (TextView) view.findViewById(R.id.loading_prompt);
        loadingPrompt.setText("Searching");

        return view;
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Hides the soft keyboard so it doesn't stay up after leaving the search.
        closeKeyboard();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.search, menu);
        MenuItem searchMenu = menu.findItem(R.id.menu_search);


        searchView = (SearchView) searchMenu.getActionView();
        if (searchView != null)
        {
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
            {
                @Override
                public boolean onQueryTextSubmit(String query)
                {
                    // Queries under two characters are ignored, yet returning true still consumes
                    // the submit so the SearchView takes no default action.
                    if (query.length() >= 2)
                    {
                        ((SearchResultContainer) getContainer()).setKeywords(query);
                        refresh();
                        searchView.clearFocus();
                        closeKeyboard();
                    }

                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText)
                {
                    // Clearing the text shows the no-query page at once without a reload; the
                    // container keeps its old keywords.
                    if (newText.length() == 0)
                    {
                        showNoQuery();
                    }

                    // Returning false lets the SearchView carry on with its default handling of
                    // the text change.
                    return false;
                }
            });

            searchMenu.setOnActionExpandListener(new MenuItem.OnActionExpandListener()
            {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item)
                {
                    // Shows the negative icon while the search is expanded; returning true lets
                    // the item expand.
                    getActivity().getActionBar().setIcon(R.drawable.ab_jamcast_icon_negative);
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item)
                {
                    // Returning false refuses the collapse, so the search field stays open.
                    return false;
                }
            });

            searchView.setOnCloseListener(new SearchView.OnCloseListener()
            {
                @Override
                public boolean onClose()
                {


                    // Returning true overrides the default close, so the close button neither
                    // clears the text nor iconifies the view.
                    return true;
                }
            });

            // Puts earlier keywords back into the field without submitting them.
            if (!((SearchResultContainer) getContainer()).getKeywords().isEmpty())
            {
                searchView.setQuery(((SearchResultContainer) getContainer()).getKeywords(), false);
            }

            // Opens the field expanded rather than as an icon.
            searchView.setIconified(false);
            searchView.setQueryHint(String.format("Search %s", BrowserContext.getCurrentSource().getTitle()));
            customizeSearchView(searchView);
        }
    }

    @Override
    protected void onLoadError(String error)
    {
        lblError.setText(error);
        showError();
    }

    @Override
    protected void onLoadPrepare()
    {
        showLoading();
    }

    @Override
    protected void onLoadSuccess(MediaContainer container)
    {
        SearchResultContainer result = (SearchResultContainer) container;

        // Empty keywords mean nothing was searched, which counts as no query rather than as no
        // results.
        if (result.getKeywords().isEmpty())
        {
            showNoQuery();
        }
        else
        {
            if (container.getChildCount() == 0)
            {
                showNoResults();
            }
            else
            {
                showTabs();

                // A fresh adapter is built on each successful load, replacing the pager's previous
                // pages.
                adapter = new SearchResultsContainerFragmentAdapter(this);
                adapter.setResult(result);
                pager.setAdapter(adapter);
                titlePageIndicator.setViewPager(pager);
            }

        }
    }

    @Override
    public void notifyAdapterContainerChanged()
    {
        // There is no adapter until the first load with results, so nothing is notified before
        // then.
        if (adapter != null)
        {
            adapter.notifyDataSetChanged();
            titlePageIndicator.notifyDataSetChanged();
        }
    }

    private void closeKeyboard()
    {
        if (getActivity() != null)
        {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
            {
                // Uses the decor view's window token so the keyboard is hidden whichever view has
                // focus.
                imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);
            }
        }
    }

    private void customizeSearchView(SearchView searchView)
    {
        // Finds the platform SearchView's internal plate view by resource name so its background
        // can be swapped for the dark text-field drawable.
        int searchPlateId = searchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
        View searchPlate = searchView.findViewById(searchPlateId);
        searchPlate.setBackgroundResource(R.drawable.textfield_searchview_holo_dark);
    }

    private void showNoQuery()
    {
        // Each show method switches only when a different page is showing; index 0 is the no-query
        // page.
        if (mainFlipper.getDisplayedChild() != 0)
        {
            mainFlipper.setDisplayedChild(0);
        }
    }

    private void showNoResults()
    {
        if (mainFlipper.getDisplayedChild() != 3)
        {
            mainFlipper.setDisplayedChild(3);
        }
    }

    private void showError()
    {
        if (mainFlipper.getDisplayedChild() != 4)
        {
            mainFlipper.setDisplayedChild(4);
        }
    }

    private void showLoading()
    {
        if (mainFlipper.getDisplayedChild() != 1)
        {
            mainFlipper.setDisplayedChild(1);
        }
    }

    private void showTabs()
    {
        if (mainFlipper.getDisplayedChild() != 2)
        {
            mainFlipper.setDisplayedChild(2);
        }
    }
}
