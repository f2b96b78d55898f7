/*
 * Checks on SettingsManager storage: V-suffixed settings keep one value per suffix, an integer set
 * written under a name is what the feed lookup reads, a key built by name is absent until written,
 * and a recent list keeps each id once, newest first, at most five.
 */
package com.melnofen.community.fsusd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;

import org.junit.Test;

import java.util.Arrays;

/** The stored settings every job reads: values kept per key, per object for the V-suffixed ones and for keys found by name. */
public class SettingsManagerTest extends AppTest {

	@Test
	public void keepsValuesPerSettingObjectAndName() {
		// The empty suffix and _CAFETERIA are stored apart; each read passes the opposite default,
		// so a shared slot or a missed write would fail.
		SettingsManager.setBooleanV(Setting.CalendarDefaultViewNativeV, "", false);
		SettingsManager.setBooleanV(Setting.CalendarDefaultViewNativeV, "_CAFETERIA", true);
		assertFalse(SettingsManager.getBooleanV(Setting.CalendarDefaultViewNativeV, "", true));
		assertTrue(SettingsManager.getBooleanV(Setting.CalendarDefaultViewNativeV, "_CAFETERIA", false));

		SettingsManager.setIntegerSet(Setting.fromKey("news_selected"), PLUtil.newHashSet(601, 602));
		// The feed lookup returns the set just stored under news_selected.
		assertEquals(PLUtil.getSelectedFeedIDs(1), SettingsManager.getIntegerSet(Setting.fromKey("news_selected")));
		assertFalse(SettingsManager.exists(Setting.fromKey("sports_selected")));
	}

	@Test
	public void recentListPutsTheLatestFirstOnceAndKeepsFive() {
		Setting recent = Setting.fromKey("SPORTSCORE_recent");
		// Adding 1 to 6 then 3: 6 drops the oldest, 1, at the cap of five, giving 6,5,4,3,2, and
		// the repeated 3 moves to the front instead of appearing twice, giving 3,6,5,4,2.
		for (int id : new int[]{1, 2, 3, 4, 5, 6, 3}) SettingsManager.addRecentInteger(recent, id);
		assertEquals(Arrays.asList(3, 6, 5, 4, 2), SettingsManager.getIntegerList(recent));
	}
}
