/*
 * Runs one-time database upgrade steps keyed by build number, recording each completed step as a
 * boolean preference named build_ plus the number in the databaseReset preferences. A fresh
 * install only records the current build. Otherwise it takes the highest recorded build, calls by
 * reflection the to_ method of each listed version above it that is not yet recorded, stops at the
 * first failure, and finally records the current build. Admin and community apps use separate
 * version lists.
 */
package net.dorrilin.common.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil;

public class UpgradeManager {
    /**
     * Build numbers that have an upgrade step, tried in list order; each needs a public
     * to_<number>(Data) method, since getMethod finds only public methods.
     */
    private static List<Integer> upgradeVersionsAdmin = PLUtil.newArrayList();
    private static List<Integer> upgradeVersionsCommunity = PLUtil.newArrayList(1904000);
    private static final String PREFIX = "build_";

    public void upgrade() {
        SharedPreferences prefs = PLApplication.getContext().getSharedPreferences
                ("databaseReset", Context.MODE_PRIVATE);
        Map<String, ?> buildMap = prefs.getAll();

        // Completely new install, just mark the current build number as completed
        if (buildMap.isEmpty()) {
            prefs.edit().putBoolean(PREFIX + String.valueOf(PLUtil.getBuildNumber()), true)
                    .apply();

            return;
        }

        Integer lastBuild = latestVersion(buildMap.keySet());
        Data helper = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);

        List<Integer> builds = PLUtil.isAdminApp() ? upgradeVersionsAdmin : upgradeVersionsCommunity;
        String methodName;

        for (Integer version : builds) {
            // Only execute upgrades that are newer than the most recent found in preferences
            if (version <= lastBuild) {
                continue;
            }

            String upgradeKey = PREFIX + version;

            // Don't run the same upgrade twice
            if (prefs.getBoolean(upgradeKey, false)) {
                continue;
            }

            methodName = "to_" + version;

            try {
                PLLog.debug("Performing database upgrade for build " + version);
                // Failures of the step itself arrive wrapped in InvocationTargetException and
                // leave its key unrecorded.
                UpgradeManager.class.getMethod(methodName, Data.class).invoke(this, helper);

                // upgrade performed successfully, store it as such here
                prefs.edit().putBoolean(upgradeKey, true).apply();
                continue;
            } catch (NoSuchMethodException e) {
                PLLog.error("No such upgrade method: " + methodName + "()");
            } catch (IllegalAccessException e) {
                PLLog.error("Not allowed to call upgrade method " + methodName + "()", e);
            } catch (InvocationTargetException e) {
                PLLog.error("Error invoking upgrade method " + methodName + "()", e);
            }

            // break and don't try anything else after a failed upgrade
            break;
        }

        // finish up by adding the current build number
        prefs.edit().putBoolean(PREFIX + String.valueOf(PLUtil.getBuildNumber()), true).apply();
        // Pairs with getHelper above; the fresh-install return exits before the helper is
        // acquired.
        OpenHelperManager.releaseHelper();
    }

    /**
     * Strips the six-character build_ prefix, so build_1904000 becomes 1904000, then sorts
     * ascending, reverses, and returns the largest. Every key must carry that prefix and a numeric
     * rest, or parseInt throws; upgrade never passes an empty set because it returns early for
     * one.
     */
    public Integer latestVersion(Set<String> buildKeys) {
        List<Integer> builds = new ArrayList();

        for (String buildName : buildKeys) {
            builds.add(Integer.parseInt(buildName.substring(6)));
        }

        Collections.sort(builds);
        Collections.reverse(builds);

        return builds.get(0);
    }

    /**
     * Upgrade step for build 1904000, calling DatabaseUtil.deleteWhere on the StreamItem table
     * with a null condition.
     */
    public void to_1904000(Data helper) {
        DatabaseUtil.deleteWhere("StreamItem", null);
    }
}
