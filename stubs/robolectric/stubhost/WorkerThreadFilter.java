// Stand-in for the device's android.widget.Filter under Robolectric, for every run: on a device a filter runs on a worker
// thread and publishes on the main one, while Robolectric's ShadowFilter filters on the caller's thread. This empty
// shadow takes the place of Robolectric's, so that the platform's own Filter runs.
package stubhost;

import android.widget.Filter;

import org.robolectric.annotation.Implements;

@Implements(Filter.class)
public class WorkerThreadFilter {
}
