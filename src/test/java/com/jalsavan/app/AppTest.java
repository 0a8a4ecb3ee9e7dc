/*
 * Base class for Robolectric UI tests. Each test starts a fully set-up MainActivity, and the
 * helpers find views by their text or content description, tap them, reach dialog text fields and
 * play touch gestures. The newest showing dialog is searched before the activity window, so a
 * label in an open dialog wins over the same text behind it. After each action the main looper is
 * idled, so posted work has run before the test makes its assertions.
 */
package com.jalsavan.app;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Starts the app as a user would, and finds and taps what is on screen. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected ActivityController<MainActivity> controller;
    protected MainActivity app;

    @Before
    public void start() {
        // setup takes the activity through create, start and resume and into a visible state.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        app = controller.get();
        idle();
    }

    @After
    public void close() {
        // Tears down only an activity the test has not already destroyed.
        if (!app.isDestroyed()) controller.pause().stop().destroy();
        idle();
    }

    protected static void idle() {
        // Runs every task due on the main looper now, without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view on screen (or in the newest dialog) whose text or description is this. */
    protected View view(String text) {
        View found = null;
        Dialog dialog = ShadowDialog.getLatestDialog();
        // getLatestDialog can return a dismissed dialog, so only one that is still showing is
        // searched.
        if (dialog != null && dialog.isShowing()) found = find(dialog.getWindow().getDecorView(), text);
        if (found == null) found = find(app.getWindow().getDecorView(), text);
        assertNotNull("nothing shows " + text, found);
        return found;
    }

    protected void tap(String text) {
        view(text).performClick();
        idle();
    }

    protected static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Finds a shown view by its text or content description. */
    protected static View find(View root, String text) {
        // A view that is not visible is skipped together with all of its children.
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        // String.valueOf turns a missing description into "null", which matches only the text
        // "null".
        if (text.contentEquals(String.valueOf(root.getContentDescription()))) return root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Every view under root, root first. */
    protected static java.util.List<View> all(View root) {
        java.util.List<View> out = new java.util.ArrayList<>();
        out.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(all(((ViewGroup) root).getChildAt(i)));
        }
        return out;
    }

    /** The text field of the newest dialog. */
    protected static android.widget.EditText field() {
        // Returns the first EditText in tree order, parent before children.
        for (View v : all(dialog().getWindow().getDecorView())) if (v instanceof android.widget.EditText) return (android.widget.EditText) v;
        throw new AssertionError("no text field");
    }

    /** A finger down at (x, y), moved by (dx, dy), then up; holdMillis before moving. */
    protected static void drag(View view, float x, float y, float dx, float dy, long holdMillis) {
        // Every event uses t as both its down time and its event time. A hold comes only from
        // advancing the looper clock.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // idleFor advances the clock, so timers posted on the down event, such as a long press,
        // can fire before the move.
        if (holdMillis > 0) shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(holdMillis));
        for (int i = 1; i <= 4; i++) {
            // Four evenly spaced moves. For dx = 100, they land at x + 25, 50, 75 and 100.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x + dx * i / 4, y + dy * i / 4, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        idle();
    }

    protected static void tap(View view, float x, float y) {
        // A tap is a drag with no movement and no hold.
        drag(view, x, y, 0, 0, 0);
    }
}
