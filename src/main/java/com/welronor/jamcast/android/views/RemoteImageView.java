/*
 * An image view that shows a spinner, an image or a no-art placeholder by switching a ViewFlipper
 * to child 0, 1 or 2. Callers first call prepare with a URL, which answers from the memory cache
 * or shows the spinner, and call load only when prepare returned true. load queues an ImageLoader
 * on a static six-thread pool, or joins a running loader for the same URL. setImageDrawable
 * delivers the result on the UI thread.
 */
package com.welronor.jamcast.android.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import com.welronor.jamcast.android.ImageLoader;
import com.welronor.jamcast.android.MemoryImageCache;
import com.welronor.jamcast.android.R;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class RemoteImageView extends LinearLayout {
	private static final String TAG = "RemoteImageView";
	private static final int IMAGE_LOADER_THREAD_COUNT = 6;
	/**
	 * Created on first load and again after cancelAll shuts it down.
	 */
	private static ThreadPoolExecutor executor = null;
	/**
	 * Shared by all instances and keyed by URL, so one download can feed several views. prepare
	 * and load lock on loaders; a loader thread's remove, made under other locks, is safe because
	 * the map is a concurrent one.
	 */
	private static ConcurrentHashMap<String,ImageLoader> loaders = new ConcurrentHashMap<String,ImageLoader>();
	
	private String url;
	private ImageView image;
	private ViewFlipper flipper;
	private Context context;
	private Runnable onCompleted = null;

	
	/**************************************************************************
	 * public.
	 **************************************************************************/
	public static synchronized void cancelAll() {
		if(executor != null && !executor.isShutdown()) {
			executor.shutdownNow();
			
			if(loaders != null) {
				loaders.clear();
			}
		}
	}
	
	public RemoteImageView(Context context) {
		super(context);
		init(context);
	}
	
	public RemoteImageView(Context context, AttributeSet attrs) { 
		super(context, attrs);
		init(context);
	}
	
	/**
	 * Returns false when the URL matches the current one ignoring case, or when the cache already
	 * holds it and it was shown. Returns true after switching to the spinner, meaning load must
	 * follow.
	 */
	public boolean prepare(String url) {
		boolean needLoad = false;
		
		if(!url.equalsIgnoreCase(this.url)) { 
			this.url = url;
		
			synchronized (loaders) {
				Drawable drawable = MemoryImageCache.get(url);
				if(drawable != null) {
					setImageDrawable(url, drawable);
					return needLoad;
				}
			}
			
			showLoading();
			needLoad = true;
		}
		
		return needLoad;
	}
	
	/**
	 * With url null, load does nothing and the next prepare treats any URL as new.
	 */
	public void reset() {
		url = null;
	}
	
	/**
	 * The callback is kept per view and replaced by each call, so only the latest one runs when
	 * the image lands.
	 */
	public void load(Runnable onComplete) {		
		synchronized (loaders) {
			if(url != null) {
				this.onCompleted = onComplete;				
				
				if(executor == null || executor.isShutdown()) {
					executor = (ThreadPoolExecutor)Executors.newFixedThreadPool(IMAGE_LOADER_THREAD_COUNT);
				}
				
				ImageLoader loader = loaders.get(url);
				// A finished loader is replaced. A running one gets this view attached instead of
				// starting a second download, unless it has already served its views.
				if(loader == null || loader.isDone() || !loader.addView(this)) {
					loader = new ImageLoader(this, url);
					loaders.put(url, loader);
					executor.execute(loader);
				}
			}
		}
	}
	
	/**
	 * Requires an Activity context for the cast; clears url so any late delivery for the old URL
	 * is ignored.
	 */
	public void setNoAlbumArt() {
		reset();
		
		((Activity)getContext()).runOnUiThread(new Runnable() {
			public void run() {
				flipper.setDisplayedChild(2);	
			}
		});
	}
	
	public ImageView getImageView() {
		return image;
	}
	
	/**
	 * Any delivery drops the URL's loader from the map, so a later load starts fresh. The image is
	 * applied only if this view still wants that URL, which stops a recycled view from showing a
	 * stale picture.
	 */
	public synchronized void setImageDrawable(String url, final Drawable drawable) {	
		loaders.remove(url);
		
		if(url.equalsIgnoreCase(this.url)) {
			((Activity)getContext()).runOnUiThread(new Runnable() {
				public void run() {
					image.setImageDrawable(drawable);	
					flipper.setDisplayedChild(1);
					
					if(onCompleted != null) {
						onCompleted.run();						
					}
					
					// Cleared after running so a second delivery cannot repeat the callback.
					onCompleted = null;
				}
			});	
		}
	}
		
	/**************************************************************************
	 * private.
	 **************************************************************************/
	private void init(Context context) {
		this.context = context;
		LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.remote_imageview, this, true);
        
		flipper = (ViewFlipper)findViewById(R.id.flipper);
		image = (ImageView)findViewById(R.id.image);
	}

	public void showLoading() {
		flipper.setDisplayedChild(0);	
	}
	
	public void setImageResource(int resId) {
		image.setImageResource(resId);
		flipper.setDisplayedChild(1);
	}
}
