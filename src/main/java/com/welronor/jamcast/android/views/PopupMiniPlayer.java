/*
 * Wraps an inflated mini-player layout whose inner panel can open and close in place, and forwards
 * taps on its now-playing areas to one listener. Opening and closing work only when the popup
 * styled attribute is true, which starts the panel at height 0; the one-argument constructor
 * leaves it false, so toggle has no effect there. toggle updates the open flag first and then
 * resizes the panel, either at once or through a height animation. A lock flag makes toggle ignore
 * every request.
 */
package com.welronor.jamcast.android.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

import com.welronor.jamcast.android.Lager;
import com.welronor.jamcast.android.R;

public class PopupMiniPlayer extends RelativeLayout {

    private static final String TAG = "PopupMiniPlayer";

    public interface MiniPlayerListener {
        void onExpanding();
        void onCollapsing();
        void onNowPlayingClick();
        void onNowPlayingListClick();
    }

    private MiniPlayerListener listener;

    private boolean isExpanded;

    private View layout;
    private View nowPlayingLayout;
    private View nowPlayingListButton;
    /**
     * Panel height in raw pixels: the fixed height for an instant expand, and the height that
     * animations step through.
     */
    private int expandedHeight = 180;

    private TransportShortcutBar shortcutBar;

    private boolean isLocked = false;
    private boolean isPopupEnabled = false;

    public PopupMiniPlayer(Context context) {
        super(context);
        init();
    }

    public PopupMiniPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);

        // In the layout editor, the constructor returns before init, so no child views are
        // inflated or looked up.
        if (isInEditMode()) {
            return;
        }

        TypedArray array = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.MiniPlayer, 0, 0);

        try {
            // The popup flag defaults to false.
            isPopupEnabled = array.getBoolean(R.styleable.MiniPlayer_popup, false);
        } finally {
            array.recycle();
        }
        init();
    }

    public boolean getIsOpen() {
        return isExpanded;
    }

    public void setIsLocked(boolean isLocked) {
        Lager.v(TAG, (isLocked ? "miniplayer is LOCKED" : "miniplayer is UNLOCKED"));
        this.isLocked = isLocked;
    }

    public boolean getIsLocked() {
        return this.isLocked;
    }

    public void setListener(MiniPlayerListener listener) {
        this.listener = listener;
    }

    public TransportShortcutBar getShortcutBar() {
        return shortcutBar;
    }

    /**
     * isExpanded changes before any animation runs, so getIsOpen reports the target state at once;
     * a request for the state already held does nothing.
     */
    public void toggle(boolean expanding, boolean animate) {
        if (isLocked) {
            return;
        }
        if (isPopupEnabled) {
            if (expanding) {
                if (!isExpanded) {
                    isExpanded = true;
                    expand(layout, animate);
                }
            }
            else { // collapsing
                if (isExpanded) {
                    isExpanded = false;
                    collapse(layout, animate);
                }
            }
        }
    }

    private void init() {
        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.mini_player_drawer, this, true);

        layout = findViewById(R.id.mini_player_layout);
        if (isPopupEnabled) {
            // A popup panel starts closed at height 0, matching isExpanded's false default.
            layout.getLayoutParams().height = 0;
        }

        nowPlayingLayout = findViewById(R.id.now_playing_layout);
        // Either now-playing view may be absent from the inflated layout, so each click handler is
        // attached only when its view is found.
        if (nowPlayingLayout != null) {
            nowPlayingLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onNowPlayingClick();
                    }
                }
            });
        }
        shortcutBar = (TransportShortcutBar) findViewById(R.id.shortcut_bar);

        nowPlayingListButton = findViewById(R.id.lbl_now_playing_list);
        if (nowPlayingListButton != null) {
            nowPlayingListButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onNowPlayingListClick();
                    }
                }
            });
        }
    }

    private void expand(final View v, boolean animate) {
        // An instant expand leaves a fixed 180 px height, whereas an animated one ends at
        // WRAP_CONTENT, and onExpanding is called only for the animated path.
        if (!animate) {
            v.getLayoutParams().height = expandedHeight;
            v.requestLayout();
        }
        else {
            Animation a = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    // Height grows linearly from 0 to expandedHeight, then switches to WRAP_CONTENT on
                    // the last frame so the content sets the final height.
                    v.getLayoutParams().height = interpolatedTime == 1
                            ? LayoutParams.WRAP_CONTENT
                            : (int) (expandedHeight * interpolatedTime);
                    v.requestLayout();
                }

                @Override
                public boolean willChangeBounds() {
                    return true;
                }
            };

            // Duration is the height in dp times 2 milliseconds: at density 2, 180 / 2 = 90,
            // giving 180 ms; at density 1 it is 360 ms.
            a.setDuration((int) (expandedHeight / v.getContext().getResources().getDisplayMetrics().density) * 2);

            if (listener != null) {
                listener.onExpanding();
            }

            v.startAnimation(a);
        }
    }

    private void collapse(final View v, boolean animate) {
        // The instant collapse sets the height straight to 0 and does not call onCollapsing.
        if (!animate) {
            v.getLayoutParams().height = 0;
            v.requestLayout();
        }
        else {
            final int initialHeight = expandedHeight;

            Animation a = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    // Always starts from expandedHeight, not the current height, and reaches 0 when
                    // interpolatedTime is 1.
                    v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    // At interpolatedTime 0.5 the height is 180 - 90 = 90 px.
                    v.requestLayout();
                }

                @Override
                public boolean willChangeBounds() {
                    return true;
                }
            };

            // Uses the same formula as expand, so opening and closing take equal time at any
            // density.
            a.setDuration((int) (initialHeight / v.getContext().getResources().getDisplayMetrics().density) * 2);

            if (listener != null) {
                listener.onCollapsing();
            }

            v.startAnimation(a);
        }
    }
}
