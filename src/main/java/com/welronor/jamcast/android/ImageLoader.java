package com.welronor.jamcast.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;

import com.welronor.jamcast.android.views.RemoteImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpException;

/**
 * Loads one URL for every view waiting on it: memory cache first, then disk, then network. Results
 * go into both caches. run is single-use, because it clears and nulls views at the end.
 */
public class ImageLoader implements Runnable {
	private static final String TAG = "ImageLoader";
	private String url;
	/**
	 * Shared by all instances and created by the first constructor. DST_IN keeps destination
	 * pixels only where the mask is opaque.
	 */
	private static Paint xferPaint;

	private boolean isDone;

	private ArrayList<RemoteImageView> views = new ArrayList<RemoteImageView>();

	public ImageLoader(RemoteImageView view, String url) {
		this.views.add(view);
		this.url = url;

		if (xferPaint == null) {
			xferPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			xferPaint.setColor(0xffff0000);
			xferPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		}
	}

	public String getUrl() {
		return this.url;
	}

	public boolean isDone() {
		return this.isDone;
	}

	/**
	 * Lets another view needing the same URL share this load; it locks the same list that run
	 * iterates. Returns false once run has served its views, and the caller then starts a new load.
	 */
	public boolean addView(RemoteImageView view) {
		ArrayList<RemoteImageView> waiting = views;
		if (waiting == null) {
			return false;
		}
		synchronized (waiting) {
			return !isDone && waiting.add(view);
		}
	}

	public void run() {
		try {
			BitmapDrawable drawable = MemoryImageCache.get(this.url);

			if (drawable != null)
				Lager.v(TAG, "got from memcache!");
			if (drawable == null) {
				Bitmap bmp = DiskImageCache.getBitmap(this.url);
				if (bmp == null) {
					Lager.d(getClass().getSimpleName(),
							String.format("Downloading image %s", this.url));
					InputStream downloadStream = HttpHelper.getContentStream(this.url);
					ByteArrayOutputStream memStream = new ByteArrayOutputStream();

					// Copies the body in 8 KB chunks until read returns -1 at end of stream. The
					// stream is closed even when a read fails.
					byte[] buffer = new byte[8 * 1024];
					try {
						while (true) {
							int read = downloadStream.read(buffer);
							if (read == -1) {
								break;
							}
							memStream.write(buffer, 0, read);
						}
					} finally {
						downloadStream.close();
					}
					memStream.flush();
					buffer = memStream.toByteArray();
					memStream.close();
					bmp = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
					if (bmp == null) {
						throw new IOException(String.format("Not an image: %s", this.url));
					}
					// The raw downloaded bytes are stored on disk, not the decoded bitmap.
					DiskImageCache.put(url, buffer);
				}

				drawable = new BitmapDrawable(JamcastApplication.getContext().getResources(), bmp);

				MemoryImageCache.put(this.url, drawable);
			}

			if (this.views != null) {
				synchronized (views) {
					// Views that come after this are refused by addView and load on their own.
					this.isDone = true;
					// update all views
					for (RemoteImageView view : views) {
						view.setImageDrawable(this.url, drawable);
					}
				}
			}
		} catch (Exception ex) {
			// Any failure, including a non-200 status or bytes that are no image, shows the
			// no-art image on every waiting view.
			if (this.views != null){
				synchronized (views) {
					this.isDone = true;
					// set all view's art if img url is bad
					for (RemoteImageView view : views) {
						view.setNoAlbumArt();
					}
				}
			}
				
			
			// An HttpException message already names the status and URL, so no stack trace is
			// logged for it.
			if (ex instanceof HttpException) {
				Lager.w(getClass().getSimpleName(), ex.getMessage());
			} else {
				Lager.w(getClass().getSimpleName(),
						Lager.getStackTraceString(ex));
			}
		} finally {
			// cleanup ...
			if (this.views != null) {
				synchronized (views) {
					this.views.clear();
				}
			}
			this.views = null;
			// Already set where the views were served; set again for a run that served none.
			this.isDone = true;
		}
	}

	/**
	 * Returns a mutable ARGB_8888 copy with 4 px rounded corners and leaves the source bitmap
	 * unchanged.
	 */
	private Bitmap roundCorners(Bitmap bmp) {
		Bitmap bitmap = bmp.copy(Bitmap.Config.ARGB_8888, true);
		Bitmap roundMask = Bitmap.createBitmap(bitmap.getWidth(),
				bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(roundMask);
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setColor(0xFFFF0000);

		// draw a rounded rect on the canvas
		canvas.drawRoundRect(new RectF(0, 0, roundMask.getWidth(),
				roundMask.getHeight()), 4.0f, 4.0f, p);

		// draw the bitmap on the canvas but only the part
		// where the canvas was drawn
		Canvas c = new Canvas(bitmap);
		// With DST_IN, the corners outside the rounded mask become transparent.
		c.drawBitmap(roundMask, 0, 0, xferPaint);

		return bitmap;
	}
}
