package com.melnofen.community.fsusd;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.AsyncTask;
import android.os.Bundle;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;

import androidx.core.content.FileProvider;


import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.util.TempCache;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** Base of the app's tests: the stand-in server runs, and the main looper is idled while background work finishes. */
@RunWith(AppTest.Runner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class AppTest {

	/**
	 * Robolectric whose sandbox takes Apache HttpClient from the app's classes, not the framework's few old org.apache.http
	 * classes; and which shares the stand-in server (and the org.json it speaks) across sandboxes, one server a JVM.
	 */
	public static class Runner extends RobolectricTestRunner {
		public Runner(Class<?> testClass) throws InitializationError {
			super(testClass);
		}

		@Override
		protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
			return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("org.apache.http.")
					.doNotAcquirePackage("stubserver.").doNotAcquirePackage("org.json.").build();
		}
	}

	@Before
	public void startServer() throws Exception {
		StubServer.start();
		StubServer.reset();
		// the app keeps its settings and database in statics that outlive one test's application
		PLUtil.clearSettings();
		DatabaseUtil.clearDatabase();
		// nor the caches in statics: the organizations (kept a second), the file provider's roots (the last test's folders)
		((TempCache) field(Organization.class, null, "cache")).put("orgs", null, 0);
		((Map<?, ?>) field(FileProvider.class, null, "sCache")).clear();
		// Registered again on every test's application, because each test has its own tracker. The
		// field is initialised when the test object is built, before any @Before method runs.
		RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(screens);
		// Picasso's provider is set up by hand on this test's application, so the app's image
		// loading is bound to the current application.
		Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
	}

	/** The screens a test opened, destroyed after it so that their receivers do not hear the next test's broadcasts. */
	private final ActivityTracker screens = new ActivityTracker();

	private static class ActivityTracker implements Application.ActivityLifecycleCallbacks {
		/**
		 * A LinkedHashSet keeps creation order, so the screens are torn down oldest first.
		 */
		final Set<Activity> open = new LinkedHashSet<>();
		public void onActivityCreated(Activity a, Bundle b) { open.add(a); }
		public void onActivityDestroyed(Activity a) { open.remove(a); }
		public void onActivityStarted(Activity a) { }
		public void onActivityResumed(Activity a) { }
		public void onActivityPaused(Activity a) { }
		public void onActivityStopped(Activity a) { }
		public void onActivitySaveInstanceState(Activity a, Bundle b) { }
	}

	@After
	public void closeScreens() throws ReflectiveOperationException {
		// These hidden framework steps are reached by reflection, because the screens were built
		// by helpers whose controllers are not kept.
		Method pause = Activity.class.getDeclaredMethod("performPause"), destroy = Activity.class.getDeclaredMethod("performDestroy");
		pause.setAccessible(true);
		destroy.setAccessible(true);
		// Iterates over a copy, because performDestroy reaches onActivityDestroyed, which removes
		// the screen from the set during the loop.
		for (Activity activity : new ArrayList<>(screens.open)) {
			// Pause comes before destroy, the order the lifecycle requires.
			for (Method step : new Method[]{pause, destroy}) {
				try {
					step.invoke(activity);
				} catch (InvocationTargetException ignored) {
					// a step the screen has passed already
				}
			}
		}
		// let the work their teardown started deliver, before the next test's main looper replaces this one
		long end = System.currentTimeMillis() + 20000;
		// Idles only while pool threads are busy, for at most 20 s. Each pass runs the results
		// they posted to the main looper.
		while (((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0 && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * With a null instance this reads a static field.
	 */
	private static Object field(Class<?> owner, Object instance, String name) throws ReflectiveOperationException {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(instance);
	}

	/** Idles the main looper until the condition holds, for at most 20 seconds. */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Idles before each check, so the condition sees work already posted. The condition is
			// tried at least once even if the deadline has passed.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				// Polling every 20 ms leaves background threads time to post, up to roughly 1000
				// tries in 20 s.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Waits for the activity to start another, and starts that one as the system would. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T next(Activity from, Class<T> expected) {
		// A one-element array lets the lambda hand back the intent it took.
		Intent[] started = new Intent[1];
		// the first-run wizard that each new home screen starts is passed over unless it is the one asked for
		waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null
				&& (expected == SetupWizard.class || !started[0].getComponent().getClassName().equals(SetupWizard.class.getName())));
		try {
			Class<?> target = Class.forName(started[0].getComponent().getClassName());
			assertTrue("started " + target, expected.isAssignableFrom(target));
			// Built with the started intent so its extras arrive, then taken through setup's
			// create, start and resume.
			return (T) Robolectric.buildActivity(target.asSubclass(Activity.class), started[0]).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** All the texts a view tree shows. */
	protected static String texts(View view) {
		StringBuilder out = new StringBuilder();
		// Checks only the view's own visibility, so a visible text inside a GONE parent is still
		// counted. CalendarTest.shown uses isShown instead.
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) out.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
		}
		return out.toString();
	}

	/** Clicks the child of the group that shows the text. */
	protected static void click(ViewGroup group, String text) {
		for (int i = 0; i < group.getChildCount(); i++) {
			// The first child in order whose texts contain the substring is clicked, so a shorter
			// text can match a longer row.
			if (texts(group.getChildAt(i)).contains(text)) {
				group.getChildAt(i).performClick();
				return;
			}
		}
		throw new AssertionError("no " + text + " in " + texts(group));
	}
}
