package com.belbeza.lucid.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.belbeza.lucid.mobile.app.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app as a user would: launches the manifest's launcher, follows started activities,
 * taps list rows by their text and answers dialogs. close() destroys what it opened.
 */
public class AppDriver {

    public final LucidPlayer app = (LucidPlayer) RuntimeEnvironment.getApplication();
    private final List<ActivityController<?>> opened = new ArrayList<>();

    public AppDriver() {
        // background tasks run at once; their results wait on the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T open(Intent intent) throws Exception {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        idle();
        return controller.get();
    }

    /** The controller of an activity opened here, to pause, resume or recreate it. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> ActivityController<T> controller(T activity) {
        for (ActivityController<?> controller : opened) {
            if (controller.get() == activity) {
                return (ActivityController<T>) controller;
            }
        }
        throw new AssertionError("not opened here: " + activity);
    }

    /** Opens the activity the given one started last. */
    public <T extends Activity> T next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started by " + from, intent);
        return open(intent);
    }

    /** Idles the main looper until the condition holds (or 2 s pass), for work on other threads. */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
    }

    /** A finger tap at the view's centre, then the wait that confirms a single tap. */
    public static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idleFor(500);
    }

    /** The page a pager shows now. */
    public static View current(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page shown");
    }

    /** Presses the action bar button of the menu item. */
    public static void press(Activity activity, int itemId) {
        activity.findViewById(itemId).performClick();
        idle();
    }

    /** Types the text and presses the keyboard's Done. */
    public static void type(EditText field, String text) {
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
    }

    public Activity launch() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(launch, 0);
        return open(launch.setClassName(app, info.activityInfo.name));
    }

    /** Taps the key in the launcher's list and opens the start page it starts. */
    public Activity startPage(String keyTitle) throws Exception {
        Activity launcher = launch();
        click(list(launcher.findViewById(android.R.id.content)), keyTitle);
        return next(launcher);
    }

    /** Opens the key's start page and waits it out. */
    public MainActivity start(String keyTitle) throws Exception {
        Activity startPage = startPage(keyTitle);
        idleFor(1500);
        return next(startPage);
    }

    /** Starts the key and answers the welcome with OK. */
    public MainActivity main(String keyTitle) throws Exception {
        MainActivity main = start(keyTitle);
        button(dialog(), AlertDialog.BUTTON_POSITIVE);
        return main;
    }

    public static AlertDialog dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue("no dialog showing", dialog != null && dialog.isShowing());
        return dialog;
    }

    public static void button(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    public static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }

    /** The first list under the view, or null. */
    public static AbsListView list(View view) {
        if (view instanceof AbsListView) {
            return (AbsListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            AbsListView list = list(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    /** The list of the activity's page (fragment) of the given type. */
    public static AbsListView list(FragmentActivity activity, Class<? extends Fragment> page) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (page.isInstance(fragment)) {
                return list(fragment.getView());
            }
        }
        throw new AssertionError("no " + page.getSimpleName());
    }

    /** Each row's visible texts joined with " | ". */
    public static List<String> rows(AbsListView list) {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add(texts(adapter.getView(i, null, list)));
        }
        return rows;
    }

    /** Position of the first enabled row whose first text is the given text. */
    public static int row(AbsListView list, String text) {
        List<String> rows = rows(list);
        for (int i = 0; i < rows.size(); i++) {
            if (list.getAdapter().isEnabled(i) && (rows.get(i) + " |").startsWith(text + " |")) {
                return i;
            }
        }
        throw new AssertionError("no row " + text + " in " + rows);
    }

    /** The row as the list shows it, scrolled into view. */
    public static View shown(AbsListView list, String text) {
        int pos = row(list, text);
        if (pos < list.getFirstVisiblePosition() || pos > list.getLastVisiblePosition()) {
            list.setSelection(pos);
            idle();
        }
        return list.getChildAt(pos - list.getFirstVisiblePosition());
    }

    public static void click(AbsListView list, String text) {
        View view = shown(list, text);
        int pos = list.getPositionForView(view);
        list.performItemClick(view, pos, list.getItemIdAtPosition(pos));
        idle();
    }

    /** Taps a view inside the row. */
    public static void click(AbsListView list, String text, int viewId) {
        shown(list, text).findViewById(viewId).performClick();
        idle();
    }

    public static void drawer(MainActivity main, String text) {
        click(list(main.findViewById(R.id.left_drawer)), text);
    }

    public static List<String> drawerRows(MainActivity main) {
        return rows(list(main.findViewById(R.id.left_drawer)));
    }

    public static String texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return String.join(" | ", out);
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString().trim());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Destroys the activities opened, last first, so each hands its database helper back. */
    public void close() {
        for (int i = opened.size() - 1; i >= 0; i--) {
            opened.get(i).pause().stop().destroy();
        }
    }
}
