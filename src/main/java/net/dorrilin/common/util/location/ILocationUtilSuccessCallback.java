/*
 * Callback given the location from a valid location broadcast.
 */
package net.dorrilin.common.util.location;

import android.location.Location;

public interface ILocationUtilSuccessCallback
{
    void run(Location location);
}
