package com.belvovik.mobileads;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;

/**
 * Helper classes for images and bitmaps.
 * 
 */
public class ImageLoader {

	@SuppressWarnings("unused")
	private static final String TAG = ImageLoader.class.getSimpleName();
	
	/**
	 * Downloads an image from the specified URL, synchronously.
	 * 
	 * @param url The URL of the image to be downloaded.
	 * @return The downloaded bitmap, or null if unsuccessful.
	 */
	public static Bitmap downloadBitmap(String url) {
		// A null or empty URL returns null without touching the network.
		Bitmap bitmap = null;
	    if (url == null || url.length() == 0) {
	        return bitmap;
	    }

        InputStream in = null;
        try {
            in = new URL(url).openStream();
            // decodeStream returns null for data it cannot decode. Any exception, such as a
            // malformed URL or an IO failure, also leaves the result null, so callers see null for
            // every failure.
            bitmap = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
        }
        finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception ignore) {
            }
        }

        return bitmap;
	}
	
	/**
	 * Abstract class to load bitmaps in a separate thread and notify upon completion.
	 * Implementations extending this class are responsible for the handling of the bitmap loaded (or not).
	 */
	public static abstract class BitmapLoaderThread extends Thread {
		private String url;
		private Handler handler;

		/**
		 * Constructor.
		 * @param url The URL of the asset to load.
		 */
		public BitmapLoaderThread(String url) {
			this.url = url;
		}

		/**
		 * new Handler() binds to the calling thread's Looper, so start() must be called from a
		 * thread that has one, or it throws.
		 */
		@Override
		public synchronized void start() {
			// Create a handler so onBitmapLoaded will be called on the thread that started the loader
			handler = new Handler();
			super.start();
		}

		@Override
		public void run() {
			// Skips the download entirely if interrupted before running.
			if (isInterrupted()) {
				return;
			}

			// Load bitmap
			final Bitmap bitmap = downloadBitmap(url);

			// Callback
			if (!isInterrupted()) {
				// handler is null only when run() is called directly instead of start(). In that
				// case the callback runs on the current thread.
				if (handler == null) {
					onBitmapLoaded(bitmap);
				}
				else {
					handler.post(new Runnable() {
						public void run() {
							onBitmapLoaded(bitmap);
						}
					});
				}
			}
		}

		/**
		 * Called after loading the bitmap. When the loader was started from the UI thread, this
		 * is called in the UI thread, so you can perform any UI tasks with the bitmap.
		 * 
		 * @param bitmap The loaded bitmap. this will be null in case of failure.
		 */
		protected abstract void onBitmapLoaded(Bitmap bitmap);
	}
	
	/**
	 * Loads a bitmap into an {@link ImageView}.
	 */
	public static final class ImageViewLoader extends BitmapLoaderThread {
		/**
		 * Held weakly so a pending download does not keep the view alive. If the view has been
		 * collected, the bitmap is dropped.
		 */
		private WeakReference<ImageView> imageViewRef;
		private Runnable callback;

		/**
		 * Constructor.
		 * @param url The URL of the asset to load.
		 * @param imageView The target image view.
		 * @param callback Run once after the bitmap has been set, may be null.
		 */
		public ImageViewLoader(String url, ImageView imageView, Runnable callback) {
			super(url);
			imageViewRef = new WeakReference<ImageView>(imageView);
			this.callback = callback;
		}

		@Override
		protected final void onBitmapLoaded(Bitmap bitmap) {
			// On failure the view is left unchanged and the callback is not run.
			if (bitmap == null) {
				return;
			}

			ImageView imageView = imageViewRef.get();
			if (imageView == null) {
				return;
			}

			imageView.setImageBitmap(bitmap);
			if (callback != null) {
				callback.run();
			}
			// Cleared so the callback runs at most once.
			callback = null;
		}
	}
}
