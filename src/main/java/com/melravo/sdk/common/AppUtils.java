/*
 * Static Android helpers for posting work to the main thread, checking whether an Activity is
 * gone, and reading the app's package name and version, with failures returning "" or 0 instead of
 * throwing.
 */
package com.melravo.sdk.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

@SuppressLint("ObsoleteSdkInt")
public class AppUtils {
	public static String getPackageName(Context context) {
		try {
			return context.getPackageName();
		} catch (Throwable ex) {
			return "";
		}
	}

	public static void postDelayed(long delayMs, Runnable runnable) {
		// Creates a fresh main-looper Handler on each call; the runnable runs on the UI thread
		// after at least delayMs.
		new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMs);
	}

	public static void postToMain(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	@SuppressLint("NewApi")
	public static boolean isActivityDestroyed(Activity host) {
		// isDestroyed exists only from API 17, so the version check short-circuits first and older
		// devices rely on isFinishing alone.
		return host.isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && host.isDestroyed());
	}

	public static int getVersionCode(Context context) {
		try {
			// Any failure, such as a missing package or a null context, yields 0.
			return context.getPackageManager().getPackageInfo(getPackageName(context), 0).versionCode;
		} catch (Throwable th) {
			return 0;
		}
	}

	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(getPackageName(context), 0).versionName;
		} catch (Throwable th) {
			return "";
		}
	}
}
