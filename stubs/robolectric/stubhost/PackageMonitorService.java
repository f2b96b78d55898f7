// Stand-in for the device's package monitor (com.android.internal.content.PackageMonitor) under Robolectric, for every
// run: the share sheet that the calendar notes' share button opens watches the installed apps through a package manager
// call that Robolectric lacks. Here it watches nothing.
package stubhost;

import android.content.Context;
import android.os.Handler;
import android.os.UserHandle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.android.internal.content.PackageMonitor", isInAndroidSdk = false)
public class PackageMonitorService {

	@Implementation
	protected void register(Context context, UserHandle user, Handler handler) {
	}

	@Implementation
	protected void unregister() {
	}
}
