/*
 * Stand-in for the support library's android.support.v4.app.Fragment, which no registry serves:
 * only the members that the SDK calls, and onAttach, through which the host hands the fragment its
 * context.
 */
package android.support.v4.app;

import android.content.Context;

public class Fragment {
    private Context context;

    /**
     * Stored here; the real getContext asks the host instead.
     */
    public void onAttach(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
