package mobi.evraren.veriff.fragment;

import android.app.Fragment;

/**
 * Platform fragment base of the library's fragments (the screens use the platform fragment
 * manager).
 */
public abstract class BaseFragment extends Fragment {
}
