/*
 * Static logging front end over android.util.Log that writes only when the app's BuildConfig.DEBUG
 * flag is true. The flag and the package name are read by reflection on first use and kept for
 * later calls. Overloads without a tag use the package name, and Activity overloads use the
 * activity's canonical class name as the tag. If the reflection fails, logging stays off.
 */
package net.dorrilin.common;

import android.app.Activity;
import android.util.Log;

import java.lang.reflect.Field;

public class PLLog {
	/**
	 * Boolean rather than boolean so that null means "not read yet"; each entry point runs _setup
	 * while it is null.
	 */
	private static Boolean enabled;
	private static String packageName;

	private static void _setup() {
        packageName = PLApplication.getContext().getPackageName();
		try {
			// Any failure here, such as a missing class or field, disables logging and is reported
			// through Log.e directly, which bypasses the flag.
			Class<?> buildClass = Class.forName(packageName + ".BuildConfig");
			Field trace;
			trace = buildClass.getField("DEBUG");
			// DEBUG is a static field, so the receiver is null.
			enabled = trace.getBoolean(null);
		} catch (Exception e) {
			Log.e(packageName,
					"Unable to find BuildConfig class in package. Logging disabled.",
					e);
			enabled = false;
		}
	}

	public static void debug(Activity activity, String contents) {
		// getCanonicalName returns null for anonymous or local classes, which gives a null tag.
		debug(activity.getClass().getCanonicalName(), contents);
	}

	public static void debug(String contents) {
		if (enabled == null)
			_setup();
		debug(packageName, contents);
	}

	public static void debug(String tag, String contents) {
		if (enabled == null)
			_setup();
		if (enabled)
			Log.d(tag, contents);
	}

	public static void error(Activity activity, String contents) {
		error(activity.getClass().getCanonicalName(), contents);
	}

	public static void error(Activity activity, String contents, Throwable e) {
		error(activity.getClass().getCanonicalName(), contents, e);
	}

	public static void error(String contents) {
		if (enabled == null)
			_setup();
		error(packageName, contents);
	}

	public static void error(Throwable e) {
		if (enabled == null)
			_setup();
		error(packageName, "", e);
	}

	public static void error(String contents, Throwable e) {
		if (enabled == null)
			_setup();
		error(packageName, contents, e);
	}

	public static void error(String tag, String contents) {
		// Passes a null throwable, so only the message is written.
		error(tag, contents, null);
	}

	public static void error(String tag, String contents, Throwable e) {
		if (enabled == null)
			_setup();
		if (enabled)
			Log.e(tag, contents, e);
	}

	public static void info(Activity activity, String contents) {
		info(activity.getClass().getCanonicalName(), contents);
	}

	public static void info(String contents) {
		if (enabled == null)
			_setup();
		info(packageName, contents);
	}

	public static void info(String tag, String contents) {
		if (enabled == null)
			_setup();
		if (enabled)
			Log.i(tag, contents);
	}

	/**
	 * mask is a Log priority such as Log.WARN, handed to Log.println.
	 */
	public static void log(int mask, String contents) {
		if (enabled == null)
			_setup();
		if (enabled)
			log(mask, packageName, contents);
	}

	public static void log(int mask, String tag, String contents) {
		if (enabled == null)
			_setup();
		if (enabled)
			Log.println(mask, tag, contents);
	}

	public static void log(int mask, String tag, String contents, Throwable e) {
		if (enabled == null)
			_setup();
		if (enabled)
			Log.println(mask, tag, contents + "\n" + Log.getStackTraceString(e));
	}

	public static void printStackTrace(Exception e) {
		if (enabled == null)
			_setup();
		if (enabled)
			Log.e(packageName, null, e);
	}

	public static void printStackTrace(Error e) {
		if (enabled == null)
			_setup();
		if (enabled)
			Log.e(packageName, null, e);
	}

	public static void verbose(Activity activity, String contents) {
		verbose(activity.getClass().getCanonicalName(), contents);
	}

	public static void verbose(String contents) {
		if (enabled == null)
			_setup();
		verbose(packageName, contents);
	}

	public static void verbose(String tag, String contents) {
		if (enabled == null)
			_setup();
		if (enabled)
			Log.v(tag, contents);
	}

	public static void warn(String contents) {
		if (enabled == null)
			_setup();
		warn(packageName, contents);
	}

	public static void warn(String tag, String contents) {
		if (enabled == null)
			_setup();
		if (enabled)
			Log.w(tag, contents);
	}
}
