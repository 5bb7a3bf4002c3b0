/*
 * Stand-in for the support library's android.support.v4.app.FragmentActivity, which no registry
 * serves: an Activity that owns one FragmentManager.
 */
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
    private final FragmentManager fragmentManager = new FragmentManager();

    public FragmentManager getSupportFragmentManager() {
        return fragmentManager;
    }
}
