/*
 * getTwoWayCommsWebUrl appends PLUtil's reach domain and the redirect to one static StringBuilder
 * and returns it; text accumulates until clearTwoWayCommsWebUrl empties it.
 */
package net.dorrilin.common.reach;

import net.dorrilin.common.PLUtil;

public class ReachUtils {

    private static final StringBuilder twoWayCommsWebUrl = new StringBuilder();

    public static StringBuilder getTwoWayCommsWebUrl(String redirectUrl) {
        return twoWayCommsWebUrl.append(PLUtil.getReachDomainUrl()).append(redirectUrl);
    }

    public static void clearTwoWayCommsWebUrl() {
        twoWayCommsWebUrl.setLength(0);
    }
}
