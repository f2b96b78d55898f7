package com.melnofen.community.fsusd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts the app as a phone would (the launcher activity from the manifest, under Robolectric, against the stand-in
 * server) and prints each screen it reaches until the home screen. Not part of the test suite; run it with
 * mvn -q test -Dtest=RunApp [-Ddistrict=fairview] [-Duser=jparker -Dpassword=Parent123]
 */
public class RunApp extends AppTest {

	private static void show(Activity screen) {
		// Waiting through waitFor for two seconds of clock time lets pending loads finish before
		// the screen's text is printed.
		long until = System.currentTimeMillis() + 2000;
		waitFor(() -> System.currentTimeMillis() > until);
		System.out.println("== " + screen.getClass().getSimpleName() + " ==\n" + texts(screen.getWindow().getDecorView()));
	}

	@Test
	public void run() throws Exception {
		// Without a user the run stops at the screen after the district is chosen.
		String district = System.getProperty("district", "fairview"), user = System.getProperty("user");
		ChooseDistrict chooser = StartTest.launch();
		show(chooser);
		((EditText) chooser.findViewById(R.id.search_field)).setText(district);
		RecyclerView results = chooser.findViewById(android.R.id.list);
		// Search results arrive in the background; the first one is taken.
		waitFor(() -> results.getChildCount() > 0);
		show(chooser);
		results.getChildAt(0).performClick();
		// A district can lead to Login or to HomeScreen, so the screen is taken as any Activity.
		Activity next = next(chooser, Activity.class);
		show(next);
		if (user != null) {
			Login login = next instanceof Login ? (Login) next : StartTest.openLogin((HomeScreen) next);
			show(login);
			StartTest.typePassword(login, user, System.getProperty("password"));
			waitFor(login::isFinishing);
			// The home screen is built from the intent Login started on success.
			show(Robolectric.buildActivity(HomeScreen.class, shadowOf(login).getNextStartedActivity()).setup().get());
		}
	}
}
