/*
 * Shows a media container's children as swipeable tabs and switches a four-page flipper as
 * ContainerFragmentBase reports loading progress: 0 while loading, 1 for the tabs, 2 for an error
 * with a retry button, and 3 for a login message. On a successful load, a container whose only
 * child is a LoginContainer shows its message; any other container goes to the pager adapter, and
 * the tab saved in the instance state is restored once. While a tab is being dragged, it requests
 * a lock on the mini player.
 */
package com.welronor.jamcast.android.fragments;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.welronor.jamcast.android.Lager;
import com.welronor.jamcast.android.R;
import com.welronor.jamcast.android.TabbedContainerFragmentAdapter;
import com.welronor.jamcast.android.meta.LoginContainer;
import com.welronor.jamcast.android.meta.MediaContainer;
import com.welronor.jamcast.android.views.PagerSlidingTabStrip;

public class TabbedContainerViewFragment extends ContainerFragmentBase
{
	private static final String TAG = "TabbedContainerViewFragment";
	private ViewPager pager;
	private TabbedContainerFragmentAdapter pagerAdapter;
	private PagerSlidingTabStrip tabStrip;
	private ViewFlipper mainFlipper;
	private Button btnRetry;
	private TextView lblError;
	private Bundle savedInstanceState;
	private TextView lblLoginMsg;

	/**
	 * The container is set before the fragment runs any lifecycle method, so it is available when
	 * loading starts.
	 */
	public static TabbedContainerViewFragment instantiate(MediaContainer container)
	{
		TabbedContainerViewFragment frag = new TabbedContainerViewFragment();
		frag.setContainer(container);
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Kept past onCreate because the saved tab can be restored only after onLoadSuccess has
		// filled the adapter.
		this.savedInstanceState = savedInstanceState;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Lager.v(TAG, String.format("tabs onCreateView"));

		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.tabbed_container_view, null);

		pager = (ViewPager) view.findViewById(R.id.pager);
		// Keeps two pages on each side of the current one alive, so nearby tabs are not rebuilt
		// when the user swipes.
		pager.setOffscreenPageLimit(2);
		pagerAdapter = new TabbedContainerFragmentAdapter(this);
		pager.setAdapter(pagerAdapter);
		tabStrip = (PagerSlidingTabStrip) view.findViewById(R.id.indicator);
		tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageSelected(int position)
			{
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{
			}

			@Override
			public void onPageScrollStateChanged(int state)
			{
				// The mini player is locked only while the user is dragging; the idle and settling
				// states both release the lock.
				if (state == ViewPager.SCROLL_STATE_DRAGGING)
				{
					notifyRequestSetMiniPlayerLock(true);
				}
				else
				{
					notifyRequestSetMiniPlayerLock(false);
				}
			}
		});

		tabStrip.setViewPager(pager);
		mainFlipper = (ViewFlipper) view.findViewById(R.id.main_flipper);

		lblError = (TextView) view.findViewById(R.id.error_text);
		lblLoginMsg = (TextView) view.findViewById(R.id.login_msg);

		// Makes links in the HTML login message clickable.
		lblLoginMsg.setMovementMethod(LinkMovementMethod.getInstance());

		btnRetry = (Button) view.findViewById(R.id.btn_error_retry);
		btnRetry.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				refresh();
			}
		});

		return view;
	}

	@Override
	protected void onLoadSuccess(MediaContainer container)
	{
		// For example, one child that is a LoginContainer shows page 3. Two children, even if one
		// is a LoginContainer, go to the tabs.
		if (container.getChildCount() == 1 && container.getChildAt(0) instanceof LoginContainer)
		{
			showLoginRequired(((LoginContainer) container.getChildAt(0)).getCustomMessage());
		}
		else
		{
			pagerAdapter.setContainer(container);
			// Runs after setContainer so the saved page index exists in the adapter. The saved
			// tab applies once; a later refresh keeps the tab the user is on.
			if (savedInstanceState != null)
			{
				pager.setCurrentItem(savedInstanceState.getInt("SelectedTab"));
				savedInstanceState = null;
			}
			tabStrip.notifyDataSetChanged();

			showTabs();
			Lager.v(TAG, String.format("tabs container=%s", container.getId()));
		}
	}

	@Override
	public void notifyAdapterContainerChanged()
	{
		// Null before onCreateView has run; in that case there is no adapter to notify yet.
		if (pagerAdapter != null)
		{
			pagerAdapter.notifyDataSetChanged();
		}
	}

	public void refreshActiveFragment()
	{
		// On the tabs page, only the fragment for the current tab reloads. On any other page, the
		// whole container loads again.
		if (mainFlipper.getDisplayedChild() == 1)
		{
			pagerAdapter.getFragmentAt(pager.getCurrentItem()).refresh();
		}
		else
		{
			refresh();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// pager is null if state is saved before the view was created; then no tab is saved, and
		// nothing is restored later.
		if (pager != null)
		{
			outState.putInt("SelectedTab", pager.getCurrentItem());
		}
	}

	private void showTabs()
	{
		if (mainFlipper.getDisplayedChild() != 1)
		{
			mainFlipper.setDisplayedChild(1);
		}
	}

	@Override
	protected void onLoadError(String message)
	{
		lblError.setText(message);

		if (mainFlipper.getDisplayedChild() != 2)
		{
			mainFlipper.setDisplayedChild(2);
		}
	}

	protected void showLoginRequired(String message)
	{
		// The message is parsed as HTML, and its links work because of the movement method set in
		// onCreateView.
		lblLoginMsg.setText(Html.fromHtml(message));

		if (mainFlipper.getDisplayedChild() != 3)
		{
			mainFlipper.setDisplayedChild(3);
		}
	}

	@Override
	protected void onLoadPrepare()
	{
		// Switches to the loading page at the start of every load, including retries started from
		// the error page.
		if (mainFlipper.getDisplayedChild() != 0)
		{
			mainFlipper.setDisplayedChild(0);
		}
	}
}
