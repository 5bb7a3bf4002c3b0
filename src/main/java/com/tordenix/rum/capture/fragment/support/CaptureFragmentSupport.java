/*
 * Mirrors the AndroidX listener for fragments from the android.support.v4 library: view creation
 * and pre-attach feed a tracker owned by this listener object, resume and pause feed the
 * ViewManager singleton, and destruction reaches the tracker with just the fragment's context.
 * Resume and pause build their keys by the same steps, which lets the pause of an instance line up
 * with its earlier resume in ViewManager. The remaining callbacks only call the superclass.
 */
package com.tordenix.rum.capture.fragment.support;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.tordenix.rum.android.sdk.tracker.ActivityTracker;
import com.tordenix.rum.capture.view.ViewManager;

/**
 * Forwards the support library's fragment lifecycle events to ViewManager and ActivityTracker,
 * keying each fragment by class name plus identity hash so instances of one class stay separate.
 */
public class CaptureFragmentSupport extends FragmentManager.FragmentLifecycleCallbacks {

    public static final String TAG = "CaptureFragmentSupport";

    /**
     * One tracker per listener object; a second CaptureFragmentSupport gets a separate tracker
     * with nothing in common with this one.
     */
    public final ActivityTracker fragmentMonitor = new ActivityTracker();

    /**
     * getSimpleName() returns an empty string for anonymous classes, and in that case the binary
     * name such as Outer$1 is used instead.
     */
    private String getFragmentName(Fragment fragment) {
        String simpleName = fragment.getClass().getSimpleName();
        if (!simpleName.isEmpty()) {
            return simpleName;
        } else {
            return fragment.getClass().getName();
        }
    }

    /**
     * Only the context is passed here; no instance key reaches the tracker on destruction.
     */
    @Override
    public void onFragmentDestroyed(@NonNull FragmentManager fm, @NonNull Fragment f) {
        super.onFragmentDestroyed(fm, f);
        fragmentMonitor.onDestroyed(f.getContext());
    }

    @Override
    public void onFragmentPaused(@NonNull FragmentManager fm, @NonNull Fragment f) {
        super.onFragmentPaused(fm, f);

        // Must stay derived exactly like the resume key below, or ViewManager receives a pause for
        // a key it never saw resumed.
        String uniqueFragmentPauseKey = generateUniqueKey(getFragmentName(f), f);
        ViewManager.getInstance().onViewPaused(uniqueFragmentPauseKey);
    }

    @Override
    public void onFragmentPreAttached(@NonNull FragmentManager fm, @NonNull Fragment f, @NonNull Context context) {
        super.onFragmentPreAttached(fm, f, context);

        // Same key derivation as onFragmentViewCreated, so the tracker gets both steps of one
        // fragment instance under one key.
        String uniqueFragmentPreAttachedKey = generateUniqueKey(getFragmentName(f), f);
        fragmentMonitor.onPreAttached(f.getContext(), uniqueFragmentPreAttachedKey);
    }

    @Override
    public void onFragmentResumed(@NonNull FragmentManager fm, @NonNull Fragment f) {
        super.onFragmentResumed(fm, f);
        // The plain name goes to ViewManager alongside the keyed form, so name and key are passed
        // as two separate arguments with the type "fragment".
        String fragmentName = getFragmentName(f);
        String uniqueFragmentResumeKey = generateUniqueKey(fragmentName, f);
        ViewManager.getInstance().onViewResumed(fragmentName, "fragment", uniqueFragmentResumeKey);
    }

    @Override
    public void onFragmentViewCreated(@NonNull FragmentManager fm, @NonNull Fragment f, @NonNull View v, @Nullable Bundle savedInstanceState) {
        super.onFragmentViewCreated(fm, f, v, savedInstanceState);

        String uniqueFragmentViewCreatedKey = generateUniqueKey(getFragmentName(f), f);
        fragmentMonitor.onViewCreated(f.getContext(), uniqueFragmentViewCreatedKey);
    }

    /**
     * A HomeFragment with identity hash 12345 yields "HomeFragment_fragment_12345"; identity
     * hashes can collide, so two instances may on rare occasions get the same key.
     */
    private String generateUniqueKey(String baseKey, Fragment fragment) {
        return baseKey + "_fragment_" + System.identityHashCode(fragment);
    }

    /**
     * From here to the end, every override only delegates to super and forwards nothing.
     */
    @Override
    public void onFragmentActivityCreated(@NonNull FragmentManager fm, @NonNull Fragment f, @Nullable Bundle savedInstanceState) {
        super.onFragmentActivityCreated(fm, f, savedInstanceState);
    }

    @Override
    public void onFragmentAttached(@NonNull FragmentManager fm, @NonNull Fragment f, @NonNull Context context) {
        super.onFragmentAttached(fm, f, context);
    }

    @Override
    public void onFragmentCreated(@NonNull FragmentManager fm, @NonNull Fragment f, @Nullable Bundle savedInstanceState) {
        super.onFragmentCreated(fm, f, savedInstanceState);
    }

    @Override
    public void onFragmentDetached(@NonNull FragmentManager fm, @NonNull Fragment f) {
        super.onFragmentDetached(fm, f);
    }

    @Override
    public void onFragmentPreCreated(@NonNull FragmentManager fm, @NonNull Fragment f, @Nullable Bundle savedInstanceState) {
        super.onFragmentPreCreated(fm, f, savedInstanceState);
    }

    @Override
    public void onFragmentSaveInstanceState(@NonNull FragmentManager fm, @NonNull Fragment f, @NonNull Bundle outState) {
        super.onFragmentSaveInstanceState(fm, f, outState);
    }

    @Override
    public void onFragmentStarted(@NonNull FragmentManager fm, @NonNull Fragment f) {
        super.onFragmentStarted(fm, f);
    }

    @Override
    public void onFragmentStopped(@NonNull FragmentManager fm, @NonNull Fragment f) {
        super.onFragmentStopped(fm, f);
    }

    @Override
    public void onFragmentViewDestroyed(@NonNull FragmentManager fm, @NonNull Fragment f) {
        super.onFragmentViewDestroyed(fm, f);
    }
}
