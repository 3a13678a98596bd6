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
   * @param tag, class name
   * @param text, message text
   */
  public static void d(String tag, String text) {
    if (logEnabled || inspectEnabled) {
      if (text.length() > 4000) {
        new StringBuilder().append(preText).append(text.substring(0, 4000));
        d(tag, text.substring(4000));
      } else {
        new StringBuilder().append(preText).append(text);
      }
    }
  }

  /**
   * user-facing info log
   *
   * @param text, message text
   */
  public static void ui(String text) {
  }

  /**
   * user-facing error log
   *
   * @param text, message text
   */
  public static void ue(String text) {
    if (userLogEnabled) {
      Log.e("", text);
    }
  }

  /**
   * user-facing warning log
   *
   * @param text, message text
   */
  public static void uw(String text) {
    if (userLogEnabled) {
      Log.w("", text);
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
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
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
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        WebView.setWebContentsDebuggingEnabled(enable);
      }
    }
  }

  /**
   * info level log
   *
   * @param tag, class name
   * @param text, message text
   */
  public static void i(String tag, String text) {
    if (logEnabled || inspectEnabled) {
      new StringBuilder().append(preText).append(text);
    }
  }

  /**
   * verbose level log
   *
   * @param tag, class name
   * @param text, msg text
   */
  public static void v(String tag, String text) {
    if (logEnabled || inspectEnabled) {
      new StringBuilder().append(preText).append(text);
    }
  }

  /**
   * warning level log
   *
   * @param tag, class name
   * @param text, message text
   */
  public static void w(String tag, String text) {
    if (logEnabled || inspectEnabled) {
      Log.w(tag, preText + text);
    }
  }

  /**
   * error level log
   *
   * @param tag, class name
   * @param text, message text
   */
  public static void e(String tag, String text) {
    if (logEnabled || inspectEnabled) {
      Log.e(tag, preText + text);
    }
  }

  /**
   * To Track time for a particular objective
   *
   * @param tag tag
   * @param text text
   */
  public static void timeTrack(String tag, String text) {
    if (logEnabled || inspectEnabled) {
      Date now = new Date();
      CharSequence formattedTime = DateFormat.format(ATTriple.decodeString(""), now.getTime());
      new StringBuilder().append(ATNativeAdCollection.decodeString("")).append(text)
          .append(ATTriple.decodeString("")).append(formattedTime);
    }
  }

  /**
   * This prints stack trace of exception obj
   *
   * @param tag, class name
   * @param exception, exception object
   */
  public static void printStackTrace(String tag, Exception exception) {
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
