/*
 * Checks that each action hook in TrackInstrument reports exactly one action event, with the
 * expected type and view-path name, while the "action" page is on, and nothing while it is off.
 * fireEveryHook builds a small view tree, fires every hook once in a fixed order, and returns the
 * expected "type name" strings in that same order. The first test compares those strings with the
 * reported events one by one, and it reads single events by index (0 for the first click, 9 for
 * the swipe, 12 for the dialog), so the firing order must not change. The touch test shows that a
 * gesture needs an earlier ACTION_DOWN and is classed against the platform's scaled touch slop.
 */
package com.tordenix.rum.capture.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import com.tordenix.rum.RumTestCase;
import com.tordenix.rum.android.sdk.event.EventRecord;
import com.tordenix.rum.android.sdk.track.TrackInstrument;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CaptureActionServiceTest extends RumTestCase {
    /**
     * Expected path of the button: the root LinearLayout at index 0, then the button as child
     * index 1 (it follows the TextView), then '#' and the id's entry name.
     */
    private static final String BUTTON = "LinearLayout[0]/Button[1]#button1";

    private LinearLayout root;
    private Button button;

    /**
     * Builds the tree that BUTTON describes; the TextView is added first so that the button lands
     * at child index 1, and every test must call this before any hook that uses button.
     */
    private void layout() {
        root = new LinearLayout(app);
        root.addView(new TextView(app));
        button = new Button(app);
        button.setId(android.R.id.button1);
        button.setText("Save");
        root.addView(button);
    }

    private List<EventRecord> actions() {
        return eventsWith("event_type", "action");
    }

    /**
     * List views make their row views only during layout, so measuring and laying out at an exact
     * 800x800 is what lets getChildAt return rows.
     */
    private static void layOut(View view) {
        int spec = View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY);
        view.measure(spec, spec);
        view.layout(0, 0, 800, 800);
    }

    /**
     * The tests vary only the action and the position; down time and meta state are fixed at 0.
     */
    private static MotionEvent touch(int action, float x, float y) {
        return MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
    }

    /**
     * Fires each action hook once; returns the "type name" of the action each should report.
     */
    private List<String> fireEveryHook() {
        layout();
        Object owner = new Object();
        List<String> expected = new ArrayList<>();

        TrackInstrument.trackViewOnClick(button);
        expected.add("click " + BUTTON);
        // The test for unpressed clicks shows that the owner-taking overload reports nothing for
        // an unpressed view, so the button is pressed before that call.
        button.setPressed(true);
        TrackInstrument.trackViewOnClick(owner, button);
        expected.add("click " + BUTTON);
        // clickView is handed the path directly, so the reported name is that string with no view
        // lookup.
        TrackInstrument.clickView(Object.class, "id", "name", "Main/vtp");
        expected.add("click Main/vtp");

        // A PopupMenu supplies a real MenuItem; the expected name joins its title and the id's
        // entry name, as "Copy#copy".
        MenuItem item = new PopupMenu(app, button).getMenu().add(0, android.R.id.copy, 0, "Copy");
        TrackInstrument.trackMenuItem(owner, item);
        expected.add("click Copy#copy");
        TrackInstrument.trackMenuItem(item);
        expected.add("click Copy#copy");

        ListView list = new ListView(app);
        list.setAdapter(new ArrayAdapter<>(app, android.R.layout.simple_list_item_1, List.of("a", "b")));
        layOut(list);
        // Row 1 is the second TextView inflated from simple_list_item_1, whose id is text1, so the
        // expected name ends in TextView[1]#text1.
        TrackInstrument.trackListView(list, list.getChildAt(1), 1);
        expected.add("click ListView[0]/TextView[1]#text1");
        ExpandableListView expandable = new ExpandableListView(app);
        List<Map<String, String>> groups = List.of(Map.of("t", "group"));
        List<List<Map<String, String>>> children = List.of(List.of(Map.of("t", "child")));
        String[] from = {"t"};
        int[] to = {android.R.id.text1};
        expandable.setAdapter(new SimpleExpandableListAdapter(app,
                groups, android.R.layout.simple_expandable_list_item_1, from, to,
                children, android.R.layout.simple_list_item_1, from, to));
        // Group 0 is expanded before layout, so its child row sits at index 1, after the group row
        // at index 0.
        expandable.expandGroup(0);
        layOut(expandable);
        TrackInstrument.trackExpandableListViewOnChildClick(expandable, expandable.getChildAt(1), 0, 0);
        expected.add("click ExpandableListView[0]/TextView[1]#text1");
        TrackInstrument.trackExpandableListViewOnGroupClick(expandable, expandable.getChildAt(0), 0);
        expected.add("click ExpandableListView[0]/TextView[0]#text1");

        // Down and up only 1 px apart stay within the slop, so the pair counts as a tap (expected
        // index 8).
        TrackInstrument.trackViewOnTouch(button, touch(MotionEvent.ACTION_DOWN, 10, 10));
        TrackInstrument.trackViewOnTouch(button, touch(MotionEvent.ACTION_UP, 11, 10));
        expected.add("tap " + BUTTON);
        // The finger moves 290 px right and 10 px down, so this is a swipe, and the first test
        // expects direction "right" at index 9.
        TrackInstrument.trackViewOnTouch(button, touch(MotionEvent.ACTION_DOWN, 10, 10));
        TrackInstrument.trackViewOnTouch(button, touch(MotionEvent.ACTION_MOVE, 150, 15));
        TrackInstrument.trackViewOnTouch(button, touch(MotionEvent.ACTION_UP, 300, 20));
        expected.add("swipe " + BUTTON);

        TrackInstrument.trackTabHost("tab_settings");
        expected.add("click tab_settings");

        RadioGroup radios = new RadioGroup(app);
        RadioButton first = new RadioButton(app);
        RadioButton second = new RadioButton(app);
        second.setId(android.R.id.button2);
        radios.addView(first);
        radios.addView(second);
        // The hook gets the checked id; the expected name is the path of the radio button that
        // carries that id, which is child index 1.
        TrackInstrument.trackRadioGroup(radios, android.R.id.button2);
        expected.add("click RadioGroup[0]/RadioButton[1]#button2");

        // The dialog needs a started Activity to show in. Its button path runs through the
        // dialog's own window views, so the expected name is computed with ViewInfo, and the first
        // test checks it only loosely.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AlertDialog dialog = new AlertDialog.Builder(activity).setPositiveButton("OK", null).show();
        TrackInstrument.trackDialog(dialog, DialogInterface.BUTTON_POSITIVE);
        View ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        expected.add("click " + com.tordenix.rum.android.sdk.util.ViewInfo.getViewVtp(ok));
        return expected;
    }

    @Test
    public void everyActionHookReportsOneActionWithItsTypeAndName() {
        start(page("action", true));
        List<String> expected = fireEveryHook();

        List<String> reported = new ArrayList<>();
        for (EventRecord action : actions()) {
            reported.add(action.get("action.type") + " " + action.get("action.name"));
        }
        assertEquals(expected, reported);
        // Target name comes from the button's text and the resource id from its id entry name.
        EventRecord first = actions().get(0);
        assertEquals("Save", first.get("action.target_name"));
        assertEquals("button1", first.get("action.target.resource_id"));
        EventRecord swipe = actions().get(9);
        assertEquals("right", swipe.get("action.gesture.direction"));
        // The start x comes from the DOWN event (10) and the end y from the UP event (20).
        assertEquals(10f, swipe.get("action.position.start_x"));
        assertEquals(20f, swipe.get("action.position.end_y"));
        String dialogButton = (String) actions().get(12).get("action.name");
        assertTrue(dialogButton, dialogButton.startsWith("DecorView[0]/") && dialogButton.endsWith("#button1"));
        assertEquals("OK", actions().get(12).get("action.target_name"));
    }

    @Test
    public void noActionWhileTheActionPageIsOff() {
        // With the page off, every hook still has to run without throwing, and nothing may be
        // recorded.
        start(page("action", false));
        fireEveryHook();
        assertTrue(actions().isEmpty());
    }

    @Test
    public void unpressedClicksAndNullMenuItemsReportNothingAndThrowNothing() {
        start(page("action", true));
        layout();
        // Nothing is fired in between, so a report here could only come from the unpressed click
        // or the null arguments.
        TrackInstrument.trackViewOnClick(new Object(), button);
        TrackInstrument.trackViewOnClick(new Object(), null);
        TrackInstrument.trackMenuItem(new Object(), null);
        TrackInstrument.trackMenuItem(null);
        assertTrue(actions().isEmpty());
    }

    /**
     * An up with no down, or after a cancel, is no gesture; a move within the slop is a tap; a
     * mostly vertical swipe goes up or down.
     */
    @Test
    public void touchGesturesFollowTheTouchSlop() {
        start(page("action", true));
        layout();
        // An UP with no DOWN before it, then a DOWN that is cancelled and followed by a far UP at
        // y 200: neither may give an action, so a cancel must clear the pending down.
        TrackInstrument.trackViewOnTouch(button, touch(MotionEvent.ACTION_UP, 10, 10));
        TrackInstrument.trackViewOnTouch(button, touch(MotionEvent.ACTION_DOWN, 10, 10));
        TrackInstrument.trackViewOnTouch(button, touch(MotionEvent.ACTION_CANCEL, 10, 10));
        TrackInstrument.trackViewOnTouch(button, touch(MotionEvent.ACTION_UP, 10, 200));
        assertTrue(actions().isEmpty());

        // First pair: y moves by exactly the slop, which still counts as a tap. Second pair: y
        // drops by slop + 1 and x moves only 10, which is a swipe with direction "up".
        int slop = android.view.ViewConfiguration.get(app).getScaledTouchSlop();
        TrackInstrument.trackViewOnTouch(button, touch(MotionEvent.ACTION_DOWN, 10, 100));
        TrackInstrument.trackViewOnTouch(button, touch(MotionEvent.ACTION_UP, 10, 100 - slop));
        TrackInstrument.trackViewOnTouch(button, touch(MotionEvent.ACTION_DOWN, 10, 100));
        TrackInstrument.trackViewOnTouch(button, touch(MotionEvent.ACTION_UP, 20, 99 - slop));
        assertEquals(2, actions().size());
        assertEquals("tap", actions().get(0).get("action.type"));
        assertEquals("swipe", actions().get(1).get("action.type"));
        assertEquals("up", actions().get(1).get("action.gesture.direction"));
    }
}
