/*
 * A navigation menu row with a title, an icon, an optional decorator image and a selection stripe.
 * Icons can come from a resource ID or from a URL loaded through RemoteImageView's
 * prepare-then-load sequence. The XML constructor reads the title and icon from styled attributes
 * after the child views are bound.
 */
package com.welronor.jamcast.android.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welronor.jamcast.android.R;

public class SourceMenuItemView extends LinearLayout {
	private TextView txtTitle;
	private RemoteImageView icon, decorator;
	private Context context;
	/**
	 * Mirrors the last setIsSelected value; the colors are the visible state.
	 */
	private boolean isSelected;
	private View selectedIndicator;
	
	/**************************************************************************
	 * public.
	 **************************************************************************/
	public SourceMenuItemView(Context context) {
		super(context);
		this.context = context;
		
		init();
	}
	
	public SourceMenuItemView(Context context, AttributeSet atts) {
		super(context, atts);
		this.context = context;
		
		// Must come before the attribute reads, since setTitle and setIcon use the views it binds.
		init();
		
		TypedArray a = context.getTheme().obtainStyledAttributes(atts, R.styleable.SourceMenuItemView, 0, 0);
		
		try {
			setTitle(a.getText(R.styleable.SourceMenuItemView_text));
			// The default of -1 is skipped by setIcon(int).
			setIcon(a.getResourceId(R.styleable.SourceMenuItemView_icon, -1));
		} finally {
			a.recycle();
		}
	}
	
	public boolean getIsSelected() {
		return isSelected;
	}
	
	public void setTitle(CharSequence title) {
		txtTitle.setText(title);
	}
	
	public void setIsSelected(boolean val) {
		isSelected = val;
		// The stripe gets an opaque color and the row a partly transparent one, from their 0xff
		// and 0x99 alpha bytes; 0 makes both fully transparent.
		selectedIndicator.setBackgroundColor(val ? 0xff6eb43f : 0);
		setBackgroundColor(val ? 0x99192229 : 0);
	}
	
	public void setIcon(String url) {
		// Loads only when prepare reports the URL is new and not cached; the callback passed does
		// nothing.
		if(icon.prepare(url)) {
			 icon.load(new Runnable() {
				public void run() {
					
				}
			});
		}
	}
	
	public void setDecorator(String url) {
		// The decorator is shown at once, and carries the loading spinner until its image arrives.
		decorator.setVisibility(VISIBLE);
		
		if(decorator.prepare(url)) {
			decorator.load(null);	
		}
	}
	
	public void setIcon(int id) {
		// Negative IDs leave the current icon in place.
		if(id >= 0) {
			icon.setImageResource(id);
		}
	}
	
	public void hideIcon() {
		// INVISIBLE keeps the icon's space in the layout, so titles stay aligned with rows that
		// have icons.
		icon.setVisibility(INVISIBLE);
	}
	
	/**************************************************************************
	 * private.
	 **************************************************************************/
	private void init() {
		LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.source_menu_item, this, true);	
		
		txtTitle = (TextView)findViewById(R.id.list_item_label);
		icon = (RemoteImageView)findViewById(R.id.icon);
		decorator = (RemoteImageView)findViewById(R.id.icon_decorator);
		selectedIndicator = findViewById(R.id.selected_indicator);
	}
}
