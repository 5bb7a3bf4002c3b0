package com.tordenix.rum.capture.action;

import android.content.DialogInterface;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.RadioGroup;

import com.tordenix.rum.android.sdk.capture.BaseCapture;
import com.tordenix.rum.android.sdk.config2.PageRecord;
import com.tordenix.rum.android.sdk.core.SdkContext;
import com.tordenix.rum.android.sdk.options.CaptureOptions;

// TODO(#5): report action events.
public class CaptureActionService extends BaseCapture {
    public static CaptureActionService instance;

    public CaptureActionService(SdkContext sdkContext, CaptureOptions options) {
        super(sdkContext, options);
    }

    public static CaptureActionService create(SdkContext sdkContext, CaptureOptions options) {
        return new CaptureActionService(sdkContext, options);
    }

    public static void trackViewOnClick(View view) {
    }

    public static void reportAction(String name, String type) {
    }

    public static void trackMenuItem(MenuItem item) {
    }

    public static void trackListView(AdapterView<?> adapterView, View view, int position) {
    }

    public static void trackExpandableListViewOnChildClick(ExpandableListView listView, View view,
                                                           int groupPosition, int childPosition) {
    }

    public static void trackViewOnTouch(View view, MotionEvent event) {
    }

    public static void trackTabHost(String tabId) {
    }

    public static void trackRadioGroup(RadioGroup group, int checkedId) {
    }

    public static void trackDialog(DialogInterface dialog, int which) {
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
