/*
 * Custom bar that, outside the layout editor, inflates its own layout into itself and turns a tap
 * anywhere on the bar into a request to show the device dialog, passed to whatever listener is set
 * at tap time.
 */
package com.welronor.jamcast.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.welronor.jamcast.android.R;

public class TransportShortcutBar extends LinearLayout {

	public interface TransportShortcutBarListener {

		public void onShowDeviceDialog();
	}

	private TransportShortcutBarListener listener;

	public TransportShortcutBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		init();
	}

	public TransportShortcutBar(Context context) {
		super(context);

		init();
	}

	/**
	 * The click handler reads this field only when tapped, so the listener can be set or replaced
	 * at any time after construction; with none set, taps do nothing.
	 */
	public void setListener(TransportShortcutBarListener listener) {
		this.listener = listener;
	}

	private void init() {
		if (!isInEditMode()) {
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.transport_shortcut_bar, this, true);

			setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (null != listener)
						listener.onShowDeviceDialog();
				}
			});

		}
	}
}
