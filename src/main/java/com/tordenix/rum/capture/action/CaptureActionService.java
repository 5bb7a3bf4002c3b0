/*
 * Hooks reach the event in two ways: view-based hooks go through reportView, which names the
 * action by the view's vtp and adds the view's text and id name, while the others pass names
 * straight to report. report reads the static instance that onInstall sets and onUninstall clears,
 * so hooks called outside an install do nothing. Touches are paired from down to up through
 * touchDown on the service, which is state shared by every view's touches.
 */
package com.tordenix.rum.capture.action;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.tordenix.rum.android.sdk.capture.BaseCapture;
import com.tordenix.rum.android.sdk.clock.SyncClock;
import com.tordenix.rum.android.sdk.config.PageRecord;
import com.tordenix.rum.android.sdk.core.AgentConstants;
import com.tordenix.rum.android.sdk.core.AttributeKeys;
import com.tordenix.rum.android.sdk.core.SdkContext;
import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.android.sdk.options.CaptureOptions;
import com.tordenix.rum.android.sdk.util.ViewInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * User actions. TrackInstrument's static hooks land here; while the service is installed and
 * enabled each reports one action event named by its target (a view's vtp, a menu item, a tab id,
 * a dialog button). A touch is a tap when its down and up lie within the touch slop, else a swipe.
 */
public class CaptureActionService extends BaseCapture {
    public static final String TAG = "CaptureActionService";

    public static CaptureActionService instance;

    /**
     * Where the current touch went down, in screen coordinates; null when no touch is down.
     */
    public float[] touchDown;

    public CaptureActionService(SdkContext sdkContext, CaptureOptions options) {
        super(sdkContext, options);
    }

    public static CaptureActionService create(SdkContext sdkContext, CaptureOptions options) {
        return new CaptureActionService(sdkContext, options);
    }

    public static void trackViewOnClick(View view) {
        reportView(AgentConstants.CLICK, view, null);
    }

    public static void reportAction(String name, String type) {
        // The caller's name and type go to report with type first, and nothing about a view is
        // added.
        report(type, name, null, null, null);
    }

    public static void trackMenuItem(MenuItem item) {
        if (item == null) {
            // A null item is logged and dropped; a non-null item is named by its title plus id
            // name, with the title as target name.
            Logger.error(TAG, "trace menu failed, menuItem is null.");
            return;
        }
        report(AgentConstants.CLICK, ViewInfo.getMenuItemVtp(item), String.valueOf(item.getTitle()),
                null, null);
    }

    public static void trackListView(AdapterView<?> adapterView, View view, int position) {
        // The row is named by its view's vtp, whose last index is the row's place among the list's
        // child views.
        reportView(AgentConstants.CLICK, view, null);
    }

    public static void trackExpandableListViewOnChildClick(ExpandableListView listView, View view,
                                                           int groupPosition, int childPosition) {
        reportView(AgentConstants.CLICK, view, null);
    }

    public static void trackViewOnTouch(View view, MotionEvent event) {
        CaptureActionService service = instance;
        if (service == null || !service.isEnabled()) {
            return;
        }
        // getActionMasked strips the pointer index, so downs and ups compare as plain actions;
        // moves and other actions fall through to default and are ignored.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // touchDown is a single field on the service, so one touch is followed at a time
                // and a second down before an up replaces the first; raw coordinates are on
                // screen, so the distance holds even if the view moves.
                service.touchDown = new float[]{event.getRawX(), event.getRawY()};
                break;
            case MotionEvent.ACTION_UP:
                float[] down = service.touchDown;
                service.touchDown = null;
                // An up with no recorded down, such as one after a cancel or one whose down came
                // before install, is dropped.
                if (down == null) {
                    return;
                }
                float dx = event.getRawX() - down[0];
                float dy = event.getRawY() - down[1];
                int slop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
                // Squared distances avoid a square root. With slop 8: dx 5 and dy 6 give 25 + 36 =
                // 61 <= 64, a tap; dx 30 and dy -10 give 1000 > 64, a swipe.
                if (dx * dx + dy * dy <= (float) slop * slop) {
                    reportView(AgentConstants.TAP, view, null);
                    return;
                }
                Map<String, Object> swipe = new HashMap<>();
                // The larger axis wins and ties go horizontal; screen y grows downward, so a
                // positive dy is "down". Thus dx 30 and dy -10 give "right".
                swipe.put(AttributeKeys.ACTION_GESTURE_DIRECTION, Math.abs(dx) >= Math.abs(dy)
                        ? (dx > 0 ? "right" : "left") : (dy > 0 ? "down" : "up"));
                swipe.put(AttributeKeys.ACTION_POSITION_START_X, down[0]);
                swipe.put(AttributeKeys.ACTION_POSITION_START_Y, down[1]);
                swipe.put(AttributeKeys.ACTION_POSITION_END_X, event.getRawX());
                swipe.put(AttributeKeys.ACTION_POSITION_END_Y, event.getRawY());
                reportView(AgentConstants.SWIPE, view, swipe);
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled touch clears the down point, so no action is reported for it.
                service.touchDown = null;
                break;
            default:
                break;
        }
    }

    public static void trackTabHost(String tabId) {
        // The tab id serves as both name and target name, and no resource id is looked up.
        report(AgentConstants.CLICK, tabId, tabId, null, null);
    }

    /**
     * Named by the checked button; a cleared group (no button checked) is no user's pick.
     */
    public static void trackRadioGroup(RadioGroup group, int checkedId) {
        // findViewById searches the group's descendants and gives null for the -1 of a cleared
        // group.
        View button = group.findViewById(checkedId);
        if (button != null) {
            reportView(AgentConstants.CLICK, button, null);
        }
    }

    /**
     * An AlertDialog's button is named as a view; any other choice by the dialog and its which.
     */
    public static void trackDialog(DialogInterface dialog, int which) {
        // getButton gives null for a which that is not a button, such as a list item index: which
        // 2 on an AlertDialog gives the name "AlertDialog[2]".
        View button = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which) : null;
        if (button != null) {
            reportView(AgentConstants.CLICK, button, null);
        } else {
            String name = dialog.getClass().getSimpleName() + "[" + which + "]";
            report(AgentConstants.CLICK, name, name, null, null);
        }
    }

    /**
     * A view's action: named by its vtp, its target name the view's text (else its class), its
     * resource id the entry name of its id.
     */
    public static void reportView(String type, View view, Map<String, Object> extra) {
        // The check is made here as well as in report, so the vtp walk and id lookup are skipped
        // while the capture is off.
        if (instance == null || !instance.isEnabled()) {
            return;
        }
        // Buttons are TextViews, so a button's target name is its label, and a null text becomes
        // "null".
        String targetName = view instanceof TextView
                ? String.valueOf(((TextView) view).getText()) : view.getClass().getSimpleName();
        report(type, ViewInfo.getViewVtp(view), targetName,
                ViewInfo.getIdName(view.getResources(), view.getId()), extra);
    }

    public static void report(String type, String name, String targetName, String resourceId,
                              Map<String, Object> extra) {
        CaptureActionService service = instance;
        if (service == null || !service.isEnabled()) {
            return;
        }
        // A HashMap allows the null values that target name and resource id often are.
        Map<String, Object> attributes = new HashMap<>();
        attributes.put("timestamp", SyncClock.timestamp());
        attributes.put(AttributeKeys.EVENT_TYPE, AgentConstants.ACTION);
        attributes.put(AttributeKeys.ACTION_TYPE, type);
        attributes.put(AttributeKeys.ACTION_NAME, name);
        attributes.put(AttributeKeys.ACTION_TARGET_NAME, targetName);
        attributes.put(AttributeKeys.ACTION_TARGET_RESOURCE_ID, resourceId);
        if (extra != null) {
            // Extra keys go in last, so they overwrite any base attribute with the same key.
            attributes.putAll(extra);
        }
        Logger.debug(TAG, "action %s: %s", type, name);
        CaptureOptions.report(AgentConstants.ACTION, attributes);
    }

    @Override
    public String captureName() {
        return "action";
    }

    @Override
    public String captureType() {
        return "action";
    }

    @Override
    public void onInstall(PageRecord page) {
        instance = this;
    }

    @Override
    public void onUninstall(PageRecord page) {
        instance = null;
    }
}
