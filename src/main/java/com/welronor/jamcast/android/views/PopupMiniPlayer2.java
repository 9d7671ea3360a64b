/*
 * A collapsible mini player panel that the activity drives by forwarding its touch events into
 * onActivityDispatchTouchEvent. A GestureDetector turns drags into direct height changes on the
 * inner layout. On ACTION_UP the panel snaps open or shut, depending on which half of its full
 * height it has reached. toggle opens or shuts it from code, animated or not. The full height is
 * taken from the first layout pass, and both paths are blocked while the panel is locked or the
 * popup attribute is off. The listener hears about clicks and the start of each open or close.
 */
package com.welronor.jamcast.android.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

import com.welronor.jamcast.android.Lager;
import com.welronor.jamcast.android.R;

public class PopupMiniPlayer2 extends RelativeLayout {
	private static final String TAG = "PopupMiniPlayer";
	
	private View nowPlayingLayout, nowPlayingListButton, layout;
	private TransportShortcutBar shortcutBar;	
	/**
	 * Full open height in pixels, stays 0 until onLayout first measures a nonzero height; every
	 * resize target and drag clamp depends on it.
	 */
	private int expandedHeight;
	/**
	 * Starts true because the panel is laid out open; only resize updates it, so a drag alone
	 * leaves it unchanged until the snap finishes.
	 */
	private boolean isExpanded = true;
	private boolean isLocked = false;
	private boolean isPopupEnabled;
	/**
	 * Set by onScroll and cleared on ACTION_UP, so a plain tap that never scrolled triggers no
	 * snap.
	 */
	private boolean isScrolling = false;
	private GestureDetector gestureD;
	private MiniPlayerListener listener;

	public interface MiniPlayerListener {
		public void onNowPlayingClick();
		public void onNowPlayingListClick();
		public void onCollapsing();
		public void onExpanding();
	}
	
	
	/**************************************************************************
	 * public.
	 **************************************************************************/
	
	public PopupMiniPlayer2(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Layout previews skip attribute reading and inflation, which leaves gestureD null.
		if (!isInEditMode()) {
			TypedArray array = context.getTheme().obtainStyledAttributes(attrs, R.styleable.MiniPlayer, 0, 0);
			
			try {
				// The popup flag defaults to false, which leaves toggle a no-op.
				isPopupEnabled = array.getBoolean(R.styleable.MiniPlayer_popup, false);
			} finally {
				array.recycle();
			}
			
			init();
		}
	}
	
	/**
	 * Must be called for every activity touch event, including ACTION_UP, because the snap on
	 * release is only detected here.
	 */
	public void onActivityDispatchTouchEvent(MotionEvent event) {
		// simulate the scrollfinished event (ACTION_UP is not handled by onScroll)
		if(event.getAction() == MotionEvent.ACTION_UP) {				
			if(isScrolling) {
				isScrolling = false;
				handleScrollFinished();
			}
		}
		
		// Fed after the ACTION_UP check, so the snap is queued before the detector sees the
		// release.
		gestureD.onTouchEvent(event);
	}
	
	
	public void toggle(boolean show, boolean animate) {		
		if(isLocked || !isPopupEnabled) {
			return;
		}
		
		// Listeners are told when a resize starts. isExpanded changes at once without animation,
		// else when the animation reaches its last frame.
		resize(layout, show ? expandedHeight : 0, animate);
		
		if(show) {
			if(listener != null) {
				listener.onExpanding();
			}
		}
		else if(listener != null) {
			listener.onCollapsing();
		}
	}
	
	public void setListener(MiniPlayerListener listener) {
		this.listener = listener;
	}
	
	public TransportShortcutBar getShortcutBar() {
		return shortcutBar;
	}
	
	public boolean getIsOpen() {
		return isExpanded;
	}
	
	public void setIsLocked(boolean locked) {	
		Lager.v(TAG, locked ? "miniplayer is LOCKED" : "miniplayer is UNLOCKED");
		
		isLocked = locked;
	}
	
	public boolean getIsLocked() {
		return isLocked;
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}
	
	/**************************************************************************
	 * private.
	 **************************************************************************/
	
	private void handleScrollFinished() {		
		// Snaps to whichever end is closer: with expandedHeight 200, a measured height of 120 is
		// over 100 and reopens, while 90 closes.
		if(getMeasuredHeight() > (expandedHeight / 2)) {
			resize(layout, expandedHeight, true);
		}
		else {
			resize(layout, 0, true);
		}
	}
	
	private void resize(View v, final int finalHeight, boolean animate) {
		if(!animate) {			
			v.getLayoutParams().height = finalHeight;
			v.requestLayout();
			isExpanded = finalHeight > 0;
		}
		else {		
			final View view = v;
			// Start and distance come from this view's measured height, while the target height is
			// applied to v.
			final int distance = finalHeight - getMeasuredHeight();
			final int startAt = getMeasuredHeight();
			
			Animation animation = new Animation() {
			    @Override
			    protected void applyTransformation(float interpolatedTime, Transformation t) {
			    	// The last frame writes finalHeight exactly, so rounding in the int cast
			    	// cannot leave the panel a pixel short.
			    	view.getLayoutParams().height = interpolatedTime == 1 
			    			? finalHeight 
			    			: startAt + (int)(distance * interpolatedTime);
			    	
			    	view.requestLayout();
			    	
			    	if(interpolatedTime == 1) {
			    		isExpanded = finalHeight > 0;
			    	}
			    }

			    @Override
			    public boolean willChangeBounds() {
			        return true;
			    }
			};
			
			// Duration grows with distance: 300 px at density 2.0 is 150 dp, giving 300 ms; a zero
			// distance gives a zero-length animation.
			int dp = (int)(Math.abs(distance) / view.getContext().getResources().getDisplayMetrics().density);		
			animation.setDuration(2 * dp); // 2ms per dp			
			view.startAnimation(animation);	
		}
	}
	
	private void init() {
		LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.mini_player_drawer, this, true);
		
		layout = findViewById(R.id.mini_player_layout);
			
		nowPlayingLayout = findViewById(R.id.now_playing_layout);
		if (nowPlayingLayout != null) {
			nowPlayingLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					if(listener != null) {
						listener.onNowPlayingClick();
					}
				}
			});
		}
	
		shortcutBar = (TransportShortcutBar)findViewById(R.id.shortcut_bar);
		nowPlayingListButton = findViewById(R.id.lbl_now_playing_list);
		
		if (nowPlayingListButton != null) {
			nowPlayingListButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					if(listener != null) {
						listener.onNowPlayingListClick();
					}
				}
			});
		}
		
		// Scroll callbacks resize the layout on each move, with no animation.
		gestureD = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {	
				// Like toggle, a drag moves nothing while locked or disabled.
				if(isLocked || !isPopupEnabled) {
					return false;
				}
				isScrolling = true;
				
				// animate the mini player dragging
				
				int h = Math.min(getMeasuredHeight() - (int)distanceY, expandedHeight);
				// Clamps the dragged height to the range 0 to expandedHeight: measured 200 with
				// distanceY 30 gives 170, and distanceY -50 would give 250, which is cut to 200.
				h = Math.max(h, 0);
				
				layout.getLayoutParams().height = h;
				layout.requestLayout();
			
				return false; // pass on to rest of gesture detector
			}
			
		});
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		
		// Captures the height once; if the first pass measures 0, later layouts keep retrying
		// until a nonzero height appears.
		if(expandedHeight == 0) {
			expandedHeight = getMeasuredHeight();
		}
	}
}
