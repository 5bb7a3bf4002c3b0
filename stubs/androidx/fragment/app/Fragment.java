/*
 * Stand-in for androidx.fragment.app.Fragment, which no registry serves: only the members that the
 * SDK calls, and onAttach, through which the host hands the fragment its context.
 */
package androidx.fragment.app;

import android.content.Context;

public class Fragment {
    private Context context;

    public void onAttach(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
