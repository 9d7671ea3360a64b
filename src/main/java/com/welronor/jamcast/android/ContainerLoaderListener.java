package com.welronor.jamcast.android;

import com.welronor.jamcast.android.meta.MediaContainer;

/**
 * Listens for load events when asking a service to load more data.
 */
public interface ContainerLoaderListener {
	/**
	 * Receives the container once a page load completes without error.
	 */
	void OnLoadSuccess(MediaContainer container);
	void OnLoadError(String message);
	
}
