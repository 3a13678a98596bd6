/*
 * Downloads files over HTTP into a given directory, either on the caller's thread through
 * downloadFile or queued through downloadFileInBackground, which reports an absolute path or null
 * to a listener. It also decodes a saved image file into a downsampled Bitmap. Callers share one
 * instance from getInstance, and its executor is shared state: with a single thread, background
 * downloads run one at a time in submit order. After shutdown, the next background request creates
 * a fresh pool.
 */
package com.apptracker.android.util;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.apptracker.android.nativead.ATNativeAdCollection;
import com.apptracker.android.nativead.ATViewWatcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AppMediaDownloader {

  private static AppMediaDownloader instance = new AppMediaDownloader();

  private static final int THREAD_POOL_SIZE = 1;
  private ExecutorService executor = Executors.newFixedThreadPool(THREAD_POOL_SIZE);

  private AppMediaDownloader() {
  }

  public void shutdown() {
    executor.shutdown();
  }

  public File downloadFile(String src, String destDirectory, String destFileName) {
    URL url = null;
    try {
      url = new URL(src);
    } catch (MalformedURLException e) {
      AppLog.e("", AppExceptionHandler.decodeString("") + e);
      return null;
    }

    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection)url.openConnection();
    } catch (IOException e) {
      AppLog.e("", ATViewWatcher.decodeString("") + e);
      return null;
    }
    // With 5-second connect and read limits, a stalled server makes the stream calls throw, and
    // the catch below then discards the partial file.
    connection.setConnectTimeout(5000);
    connection.setReadTimeout(5000);
    connection.setInstanceFollowRedirects(true);

    File file = null;
    try {
      file = new File(destDirectory, destFileName);
      // The output file is created or truncated before the input stream opens, so a failed request
      // leaves an empty file that the catch deletes.
      try (FileOutputStream fileOutput = new FileOutputStream(file); InputStream input = connection.getInputStream()) {
        copyStream(input, fileOutput);
      }
    } catch (Exception ex) {
      AppLog.e("", AppExceptionHandler.decodeString("") + ex);

      // Delete any partial download
      if (file != null) {
        file.delete();
      }
      // A null result is how callers, including the background task, detect failure.
      file = null;
    }

    return file;
  }

  private void copyStream(InputStream input, OutputStream output) throws IOException {

    byte[] buffer = new byte[2048];
    int bytesRead;
    // read returns -1 only at end of stream; each pass writes between 0 and 2048 bytes.
    while ((-1 != (bytesRead = input.read(buffer)))) {
      output.write(buffer, 0, bytesRead);
    }
  }

  public static AppMediaDownloader getInstance() {
    return instance;
  }

  public Bitmap decodeImageFile(File file) {
    Bitmap b = null;
    int IMAGE_MAX_SIZE = 70;

    try {
      // Decode image size
      BitmapFactory.Options o = new BitmapFactory.Options();
      // This first pass reads only the image dimensions without allocating pixels.
      o.inJustDecodeBounds = true;
      FileInputStream fis = new FileInputStream(file);
      BitmapFactory.decodeStream(fis, null, o);
      fis.close();

      // Find the correct scale value. It should be the power of 2.
      int width_tmp = o.outWidth, height_tmp = o.outHeight;
      int scale = 1;
      while (true) {
        // Halving stops once either side would drop below 70; for 600x400, scale goes 2 (300x200),
        // then 4 (150x100), and stops because 50 < 70.
        if (width_tmp / 2 < IMAGE_MAX_SIZE || height_tmp / 2 < IMAGE_MAX_SIZE) {
          break;
        }
        width_tmp /= 2;
        height_tmp /= 2;
        scale *= 2;
      }

      // Decode with inSampleSize
      BitmapFactory.Options o2 = new BitmapFactory.Options();
      o2.inSampleSize = scale;
      fis = new FileInputStream(file);
      // b remains null if decoding fails, and an IOException is logged with null returned.
      b = BitmapFactory.decodeStream(fis, null, o2);
      fis.close();
    } catch (IOException e) {
      AppLog.e("", ATViewWatcher.decodeString("") + e);
    }
    return b;
  }

  @SuppressLint("NewApi")
  public boolean downloadFileInBackground(final String src, final String destDirectory, final String destFileName,
                                          final AppMediaDownloaderListener listener) {


    Runnable task = new Runnable() {
      @Override
      public void run() {
        AppLog.d("", AppExceptionHandler.decodeString("") + src + ATNativeAdCollection.decodeString("") + destDirectory + AppExceptionHandler.decodeString("") + destFileName);

        File file = downloadFile(src, destDirectory, destFileName);
        if (file == null) {
          AppLog.e("", ATNativeAdCollection.decodeString("") + src);
          listener.onCompleted(null);
        } else {
          AppLog.d("", AppExceptionHandler.decodeString("") + src);

          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            if (file.exists()) {
              // setReadable(true, false) grants read access to all users, not only the owner; this
              // call needs API 9.
              file.setReadable(true, false);
            }
          }
          listener.onCompleted(file.getAbsolutePath());
        }
      }
    };

    // Recreating the pool lets requests made after shutdown still run.
    if (executor.isShutdown()) {
      executor = Executors.newFixedThreadPool(THREAD_POOL_SIZE);
    }
    executor.submit(task);
    // The return value is always true; the download's outcome arrives only through the listener,
    // called on the executor thread.
    return true;
  }

  /**
   * onCompleted receives null when the download failed.
   */
  public interface AppMediaDownloaderListener {
    public void onCompleted(String filePath);
  }

}
