/*
 * Stand-in for androidx.fragment.app.FragmentActivity, which no registry serves: an Activity that
 * owns one FragmentManager.
 */
package androidx.fragment.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
    private final FragmentManager fragmentManager = new FragmentManager();

    public FragmentManager getSupportFragmentManager() {
        return fragmentManager;
    }
}
