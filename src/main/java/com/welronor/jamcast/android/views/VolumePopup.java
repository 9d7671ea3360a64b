/*
 * Volume popup that stays invisible until show() is called, then mirrors and sets the active
 * transport's volume through a seek bar and fades itself out after a period without changes.
 * show() subscribes to volume updates and starts a 3500 ms timer, and each slider change restarts
 * that timer. When the 500 ms fade ends, the view is hidden and unsubscribed. While the user
 * drags, updates are unsubscribed so the thumb is not moved under the finger.
 */
package com.welronor.jamcast.android.views;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.welronor.jamcast.android.AnimationHelper;
import com.welronor.jamcast.android.R;
import com.welronor.jamcast.android.transport.SimpleTransportStateListener;
import com.welronor.jamcast.android.transport.TransportManager;

public class VolumePopup extends LinearLayout {

	private Context context;
	private Handler handler;
	private SeekBar volumeSlider;
	private Animation fadeOut;
	private Runnable fadeOutRunner;

	/**
	 * The same instance is added and removed by show, the drag callbacks and the fade's end.
	 */
	private SimpleTransportStateListener listener = new SimpleTransportStateListener() {
		@Override
		public void onVolumeChange(int volume) {
			volumeSlider.setProgress(volume);
		}
	};

	public VolumePopup(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);

		init(context);
	}

	public VolumePopup(Context context) {
		super(context);

		init(context);
	}

	public void show() {
		// A fade-out still running is dropped without its end, which would hide the popup again.
		setAnimation(null);
		invalidate();
		TransportManager.addActiveTransportListener(listener);
		volumeSlider.setProgress(TransportManager.getActiveTransport()
				.getVolume());
		setVisibility(View.VISIBLE);
		resetFadeOut();
	}

	private void resetFadeOut() {
		// Removing first leaves at most one pending fade, so the popup fades 3500 ms after the
		// last reset rather than after the first.
		handler.removeCallbacks(fadeOutRunner);
		handler.postDelayed(fadeOutRunner, 3500);
	}

	private void init(Context context) {
		this.context = context;
		handler = new Handler();

		fadeOut = AnimationHelper.fadeOut(500);
		fadeOut.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				setVisibility(View.INVISIBLE);
				TransportManager.removeActiveTransportStateListener(listener);
			}
		});

		fadeOutRunner = new Runnable() {
			@Override
			public void run() {
				startAnimation(fadeOut);
			}
		};

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.volume_popup, this, true);
		volumeSlider = (SeekBar) findViewById(R.id.volume_slider);

		volumeSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				TransportManager.addActiveTransportListener(listener);
				TransportManager.getActiveTransport().setVolume(
						seekBar.getProgress());
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				TransportManager.removeActiveTransportStateListener(listener);
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// This also runs for programmatic setProgress calls, so volume updates arriving
				// from the transport keep the popup open as well.
				resetFadeOut();
			}
		});

		setVisibility(View.INVISIBLE);
	}

}
