package com.apptracker.android.util;

import android.os.Build;
import android.text.format.DateFormat;
import android.util.Log;
import android.webkit.WebView;

import com.apptracker.android.nativead.ATNativeAdCollection;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

/**
 * This class acts as a wrapper for log in Apptracker SDK, if enableLog(true);
 * or inspectLog(true) is set then errors and warnings are logged, else they
 * are hidden.
 */
public class AppLog {

  private static boolean logEnabled = false; //Check if developer has enabled SDK log (true/false)

  private static boolean inspectEnabled = false; //Check if Developer has enabled inspect mode for WebView (true/false)

  private static boolean userLogEnabled = true; //Whether user-facing logs are printed

  private static String preText = ""; //Text to be prepended before every log

  /**
   * debug level log, split in chunks of 4000 characters
   *
   * @param TAG, class name
   * @param TEXT, message text
   */
  public static void d(String TAG, String TEXT) {
    if (logEnabled || inspectEnabled) {
      if (TEXT.length() > 4000) {
        new StringBuilder().append(preText).append(TEXT.substring(0, 4000));
        d(TAG, TEXT.substring(4000));
      } else {
        new StringBuilder().append(preText).append(TEXT);
      }
    }
  }

  /**
   * user-facing info log
   *
   * @param TEXT, message text
   */
  public static void ui(String TEXT) {
  }

  /**
   * user-facing error log
   *
   * @param TEXT, message text
   */
  public static void ue(String TEXT) {
    if (userLogEnabled) {
      Log.e("", TEXT);
    }
  }

  /**
   * user-facing warning log
   *
   * @param TEXT, message text
   */
  public static void uw(String TEXT) {
    if (userLogEnabled) {
      Log.w("", TEXT);
    }
  }

  /**
   * To enable or disable user logs
   *
   * @param enable boolean
   */
  public static void enableUserLog(boolean enable) {
    userLogEnabled = enable;
  }


  /**
   * To enable or disable logs
   *
   * @param enable boolean
   */
  public static void enableLog(boolean enable) {
    new StringBuilder().append(ATNativeAdCollection.decodeString("")).append(enable);
    logEnabled = enable;

    if (enable || !(logEnabled || inspectEnabled)) {
      if (Build.VERSION.SDK_INT >= 19) {
        WebView.setWebContentsDebuggingEnabled(enable);
      }
    }
  }

  /**
   * To enable or disable inspect log.
   * By inspect log we can debug or troubleshoot HTML content
   * in Webview using chrome dev tools.
   *
   * @param enable boolean
   */
  public static void inspectLog(boolean enable) {
    inspectEnabled = enable;

    if (enable || !(logEnabled || inspectEnabled)) {
      if (Build.VERSION.SDK_INT >= 19) {
        WebView.setWebContentsDebuggingEnabled(enable);
      }
    }
  }

  /**
   * info level log
   *
   * @param TAG, class name
   * @param TEXT, message text
   */
  public static void i(String TAG, String TEXT) {
    if (logEnabled || inspectEnabled) {
      new StringBuilder().append(preText).append(TEXT);
    }
  }

  /**
   * verbose level log
   *
   * @param TAG, class name
   * @param TEXT, msg text
   */
  public static void v(String TAG, String TEXT) {
    if (logEnabled || inspectEnabled) {
      new StringBuilder().append(preText).append(TEXT);
    }
  }

  /**
   * warning level log
   *
   * @param TAG, class name
   * @param TEXT, message text
   */
  public static void w(String TAG, String TEXT) {
    if (logEnabled || inspectEnabled) {
      Log.w(TAG, preText + TEXT);
    }
  }

  /**
   * error level log
   *
   * @param TAG, class name
   * @param TEXT, message text
   */
  public static void e(String TAG, String TEXT) {
    if (logEnabled || inspectEnabled) {
      Log.e(TAG, preText + TEXT);
    }
  }

  /**
   * To Track time for a particular objective
   *
   * @param TAG tag
   * @param TEXT text
   */
  public static void timeTracK(String TAG, String TEXT) {
    if (logEnabled || inspectEnabled) {
      Date now = new Date();
      CharSequence formattedTime = DateFormat.format(ATTriple.decodeString(""), now.getTime());
      new StringBuilder().append(ATNativeAdCollection.decodeString("")).append(TEXT)
          .append(ATTriple.decodeString("")).append(formattedTime);
    }
  }

  /**
   * This prints stack trace of exception obj
   *
   * @param TAG, class name
   * @param exception, exception object
   */
  public static void printStackTrace(String TAG, Exception exception) {
    if (logEnabled || inspectEnabled) {
      StringWriter errors = new StringWriter();
      PrintWriter pw = new PrintWriter(errors);
      exception.printStackTrace(pw);
      errors.toString();

    }
  }

  /**
   * Text to be prepended before every log
   *
   * @param text
   */
  public static void setPreText(String text) {
    preText = text;
  }

}
