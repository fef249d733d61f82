/*
 * Small static helpers that close streams, read a stream into a string, open a URL in another app,
 * test for empty strings and read the app's version name.
 */
package com.talvenor.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public final class AppUtils {

  /**
   * Accepts null and swallows any exception from close, so it can sit in a finally block without
   * replacing an earlier error.
   */
  public static void closeQuietly(Closeable file) {
    try {
      if (file != null) {
        file.close();
      }
    } catch (Exception e) {
      // ignore
    }
  }

  /**
   * Reads in 1 KB chunks until end of stream and decodes with the platform default charset; the
   * input stream is closed even when reading fails.
   */
  public static String readToString(InputStream stream) throws IOException {
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    byte[] buff = new byte[1024];

    int i = 0;
    try {
      while ((i = stream.read(buff)) != -1) {
        os.write(buff, 0, i);
      }
      os.close();
    } finally {
      stream.close();
    }

    return os.toString();
  }

  public static void openUrl(Context activity, String url) {
    // ACTION_VIEW with the parsed URI lets the system pick a handler such as a browser; if none
    // exists, startActivity throws ActivityNotFoundException.
    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
    browserIntent.setData(Uri.parse(url));
    activity.startActivity(browserIntent);
  }

  /**
   * Only null and "" count as blank; a string of spaces does not.
   */
  public static boolean isBlank(String str) {
    return (str == null || str.length() == 0);
  }

  public static String getVersionName(Context context, Class cls) {
    try {
      ComponentName comp = new ComponentName(context, cls);
      PackageInfo pinfo;
      // The version is looked up by the component's package name, and null is returned when that
      // package is not installed.
      pinfo = context.getPackageManager().getPackageInfo(comp.getPackageName(), 0);
      return pinfo.versionName;
    } catch (PackageManager.NameNotFoundException e) {
      return null;
    }
  }
}
