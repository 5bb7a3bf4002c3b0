/*
 * Builds the names and ids that action capture reports for views, menu items and other objects.
 * The vtp walks parents up to the top of the hierarchy. Id names come from Resources and are null
 * where there is no named id.
 */
package com.tordenix.rum.android.sdk.util;

import android.content.res.Resources;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.tordenix.rum.android.sdk.core.SdkContext;

/**
 * Names the targets of user actions. A view's "vtp" is its path from the root, each step the
 * simple class name with its index among its siblings, followed by its id's entry name when it
 * has one, e.g. "LinearLayout[0]/Button[1]#ok".
 */
public class ViewInfo {

    public static Class<?> getObjectClass(Object object) {
        return object == null ? null : object.getClass();
    }

    public static String getObjectName(Object object) {
        return object == null ? null : object.getClass().getSimpleName();
    }

    public static String getObjectId(Object object) {
        // The identity hash in hex; it stays fixed for the object's lifetime but is not guaranteed
        // unique across objects.
        return object == null ? null : Integer.toHexString(System.identityHashCode(object));
    }

    public static String getViewVtp(View view) {
        StringBuilder path = new StringBuilder();
        View current = view;
        while (current != null) {
            ViewParent parent = current.getParent();
            // The top view's parent is null or not a ViewGroup, so the top always gets index 0;
            // every other view gets its position among its parent's children.
            int index = parent instanceof ViewGroup ? ((ViewGroup) parent).indexOfChild(current) : 0;
            // Steps are prepended, with a slash only when something already follows: first
            // "Button[1]", then "LinearLayout[0]/Button[1]".
            path.insert(0, current.getClass().getSimpleName() + "[" + index + "]" + (path.length() > 0 ? "/" : ""));
            // The walk stops at the first parent that is not a View.
            current = parent instanceof View ? (View) parent : null;
        }
        String idName = getIdName(view.getResources(), view.getId());
        return idName == null ? path.toString() : path + "#" + idName;
    }

    /**
     * A menu item is named by its title, followed by its id's entry name (in the app's resources)
     * when it has one.
     */
    public static String getMenuItemVtp(MenuItem item) {
        SdkContext sdk = SdkContext.current();
        // A MenuItem has no Resources of its own, so the app's are taken from SdkContext; with no
        // SDK the title alone names the item, and a null title gives "null".
        String idName = getIdName(sdk == null ? null : sdk.getContext().getResources(), item.getItemId());
        return idName == null ? String.valueOf(item.getTitle()) : item.getTitle() + "#" + idName;
    }

    /**
     * The entry name of a resource id, null for View.NO_ID and for ids with no entry (generated).
     */
    public static String getIdName(Resources resources, int id) {
        if (id == View.NO_ID || resources == null) {
            return null;
        }
        try {
            return resources.getResourceEntryName(id);
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }
}
