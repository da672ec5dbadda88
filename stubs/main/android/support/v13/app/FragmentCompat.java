// Stand-in for the outside support SDK class of this name: it hands a permission request on to
// the platform Fragment's own requestPermissions.
package android.support.v13.app;

import android.app.Fragment;
import android.os.Build;

public class FragmentCompat {

    /**
     * Asks the platform fragment for the permissions. Before API 23 permissions are granted at
     * install time and the platform Fragment has no requestPermissions, so nothing is asked.
     */
    public static void requestPermissions(Fragment fragment, String[] permissions, int requestCode) {
        // Below API 23 no result comes back here; the support library reports the install-time
        // grants to the fragment.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fragment.requestPermissions(permissions, requestCode);
        }
    }
}
