/*
 * Callback run when a location broadcast reports no valid fix.
 */
package net.dorrilin.common.util.location;

public interface ILocationUtilFailureCallback
{
    void run();
}
