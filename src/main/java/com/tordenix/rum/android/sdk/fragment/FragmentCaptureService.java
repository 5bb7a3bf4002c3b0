/*
 * Hooks fragment lifecycle tracking into each activity the app creates. onInstall registers this
 * object for activity lifecycle events on the Application, and onUninstall removes it. When an
 * activity is created, reflection finds a FragmentActivity, fetches its fragment manager and
 * registers a CaptureFragmentAndroidX callback on it. If the androidx classes or methods can't be
 * resolved, the code retries with the support library and CaptureFragmentSupport. The other
 * lifecycle callbacks do nothing.
 */
package com.tordenix.rum.android.sdk.fragment;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.android.sdk.options.CaptureOptions;
import com.tordenix.rum.android.sdk.capture.BaseCapture;
import com.tordenix.rum.android.sdk.core.SdkContext;
import com.tordenix.rum.android.sdk.config.PageRecord;
import com.tordenix.rum.capture.fragment.androidx.CaptureFragmentAndroidX;
import com.tordenix.rum.capture.fragment.support.CaptureFragmentSupport;

import java.lang.reflect.InvocationTargetException;
import java.util.Objects;

public class FragmentCaptureService extends BaseCapture implements Application.ActivityLifecycleCallbacks {
    public static final String TAG = "CaptureFragmentService";
    public static FragmentCaptureService instance;
    public final Application application;

    public static FragmentCaptureService create(SdkContext context, CaptureOptions config) {
        return new FragmentCaptureService(context, config);
    }

    public FragmentCaptureService(SdkContext context, CaptureOptions options) {
        super(context, options);
        // The context must be an Application: a different type throws ClassCastException, and a
        // null context fails with the given message.
        this.application = Objects.requireNonNull((Application) context.getContext(), "Application is required");
    }

    @Override
    public String captureName() {
        return "fragment";
    }

    @Override
    public String captureType() {
        return "view";
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Logger.log(TAG, "ActivityLifecycleIntegration onActivityCreated fragment");
        try {
            // The class is loaded by name, so an app without androidx fragment throws
            // ClassNotFoundException and moves on to the support-library attempt.
            Class<?> fragmentActivityClass = Class.forName("androidx.fragment.app.FragmentActivity");
            // An activity that is not an androidx FragmentActivity returns here, and the support
            // library is never tried for it.
            if (!fragmentActivityClass.isInstance(activity)) {
                return;
            }
            Logger.log(TAG, "ActivityLifecycleIntegration add androidx. start");
            Object fragmentActivity = fragmentActivityClass.cast(activity);
            Object fragmentManager = fragmentActivityClass.getMethod("getSupportFragmentManager").invoke(fragmentActivity);
            // This throws if the androidx Fragment class is absent, which sends control to the
            // support attempt before any callback object is created.
            Class.forName("androidx.fragment.app.Fragment");
            // Each activity gets a new callbacks object, built through its no-argument
            // constructor.
            Object fragmentManagerCallbacks = CaptureFragmentAndroidX.class.newInstance();

            // The true argument makes the fragment manager also report events from child
            // fragments, recursively.
            fragmentManager.getClass().getMethod("registerFragmentLifecycleCallbacks", FragmentManager.FragmentLifecycleCallbacks.class, boolean.class)
                    .invoke(fragmentManager, fragmentManagerCallbacks, true);
            Logger.log(TAG, "ActivityLifecycleIntegration add androidx. end");
            // Returning here skips the support-library attempt once androidx registration has
            // succeeded.
            return;
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException |
                 InstantiationException e) {
            // androidx fragment not present or couldn't be assigned or didn't match the expected signature
        }
        // Runs only when the first attempt threw one of the caught exceptions, and tries the older
        // support fragment library. A failure here is logged, not rethrown.
        try {
            Class<?> fragmentActivityClass = Class.forName("android.support.v4.app.FragmentActivity");
            // As in the androidx branch, an activity that is not a support FragmentActivity is
            // skipped.
            if (!fragmentActivityClass.isInstance(activity)) {
                return;
            }
            Logger.log(TAG, "ActivityLifecycleIntegration add android support. start");
            Object fragmentActivity = fragmentActivityClass.cast(activity);
            Object fragmentManager = fragmentActivityClass.getMethod("getSupportFragmentManager").invoke(fragmentActivity);
            Object fragmentManagerCallbacks = CaptureFragmentSupport.class.newInstance();

            fragmentManager.getClass().getMethod("registerFragmentLifecycleCallbacks", android.support.v4.app.FragmentManager.FragmentLifecycleCallbacks.class, boolean.class)
                    .invoke(fragmentManager, fragmentManagerCallbacks, true);
            Logger.log(TAG, "ActivityLifecycleIntegration add android support. end");
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException |
                 InstantiationException e) {
            // Only the exception message is logged; the activity carries on without fragment
            // capture.
            Logger.e(TAG, "onActivityCreated error: %s", e.getMessage());
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        // do nothing
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        // do nothing
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        // do nothing
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // do nothing
    }

    @Override
    public void onInstall(PageRecord record) {
        Logger.d(TAG, "start install");
        // From this point each new activity passes through onActivityCreated; activities created
        // before install are not hooked.
        application.registerActivityLifecycleCallbacks(this);
        Logger.d(TAG, "end install");
    }

    @Override
    public void onUninstall(PageRecord record) {
        Logger.d(TAG, "start uninstall");
        // This stops hooking new activities, but fragment callbacks already registered on existing
        // fragment managers stay in place.
        application.unregisterActivityLifecycleCallbacks(this);
        Logger.d(TAG, "end uninstall");
    }
}
