/*
 * Runs as a JUnit test under Robolectric, either from main or from a test runner, and walks the
 * app through the launcher, the start page, the welcome dialog, the main screen and the open
 * drawer. AppDriver supplies the launch, the step to the next activity and the waits. show and
 * rows print what each screen lists, and save draws a view into a PNG. The steps must run in
 * order, because each one acts on the activity that the previous step left open.
 */
package com.belbeza.lucid.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.belbeza.lucid.mobile.app.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.List;

import static com.belbeza.lucid.mobile.AppDriver.idle;
import static com.belbeza.lucid.mobile.AppDriver.idleFor;
import static com.belbeza.lucid.mobile.AppDriver.list;
import static com.belbeza.lucid.mobile.AppDriver.texts;

/**
 * The app's start here: Robolectric is the host device. It launches the manifest's LAUNCHER
 * activity and follows the app as a first-time user would, printing each screen and writing a PNG
 * of it under target/screens/. Run with `mvn -q test-compile exec:exec@start`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private static final File SCREENS = new File("target/screens");

    /**
     * JUnitCore lets the walk start from a plain main method. The exit status is 0 only when the
     * test passed, so a script can check it.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartApp.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // mkdirs fails silently; if the folder can't be created, the FileOutputStream in save
        // throws instead.
        SCREENS.mkdirs();
        AppDriver device = new AppDriver();
        Activity activity = device.launch();
        show(activity, "1-launcher");

        // with several keys the launcher lists them: tap the first
        AbsListView keyList = list(activity.findViewById(android.R.id.content));
        // When no list is found the tap is skipped; getChildAt(0) is the first row view laid out.
        if (keyList != null) {
            keyList.performItemClick(keyList.getChildAt(0), 0, keyList.getItemIdAtPosition(0));
        }
        activity = device.next(activity);
        show(activity, "2-" + activity.getClass().getSimpleName());

        // the start page hands on to the main screen after its delay
        if (!(activity instanceof MainActivity)) {
            // The 1500 ms wait has to outlast the start page's delay before next is asked for the
            // following activity.
            idleFor(1500);
            activity = device.next(activity);
        }
        // getLatestAlertDialog gives the last dialog Robolectric saw, or null; the isShowing check
        // skips one that is already dismissed.
        AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
        if (welcome != null && welcome.isShowing()) {
            System.out.println("== dialog: " + texts(welcome.getWindow().getDecorView()));
            save(welcome.getWindow().getDecorView(), "3-welcome");
            // The positive button dismisses the dialog, so the main screen is captured without it.
            welcome.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }
        show(activity, "4-main");

        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // Passing false opens the drawer without animation, so there is no slide to wait for
        // before its rows are printed.
        drawer.openDrawer(GravityCompat.START, false);
        idle();
        System.out.println("== drawer:");
        rows((ViewGroup) activity.findViewById(R.id.left_drawer));
        save(activity.getWindow().getDecorView(), "5-drawer");
    }

    /** Prints the title and the rows of the screen's current page, then saves its picture. */
    private static void show(Activity activity, String name) throws Exception {
        idle();
        System.out.println("== " + activity.getClass().getSimpleName() + ", title: "
                + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        View page = activity.findViewById(android.R.id.content);
        // Of the fragments that have a view and a true user-visible hint, the last in the
        // manager's list wins; with none, the whole content view is used. getFragments can return
        // null in the support library, hence the empty-list fallback.
        List<Fragment> fragments = ((FragmentActivity) activity).getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments != null ? fragments : Collections.<Fragment>emptyList()) {
            if (fragment != null && fragment.getUserVisibleHint() && fragment.getView() != null) {
                page = fragment.getView();
            }
        }
        // A page without a list is printed as all its text on one line instead of row by row.
        AbsListView list = list(page);
        if (list != null) {
            rows(list);
        } else {
            System.out.println("   " + texts(page));
        }
        save(activity.getWindow().getDecorView(), name);
    }

    /** The rows the list shows on screen. */
    private static void rows(ViewGroup list) {
        // getChildCount counts only the row views laid out, so rows off screen are not printed,
        // and empty rows are skipped.
        for (int i = 0; i < list.getChildCount(); i++) {
            String row = texts(list.getChildAt(i));
            if (!row.isEmpty()) {
                System.out.println("   " + row);
            }
        }
    }

    private static void save(View view, String name) throws Exception {
        // The bitmap takes the view's laid-out size; a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File(SCREENS, name + ".png");
        // try-with-resources closes the file even when compress throws; the quality of 100 has no
        // effect for lossless PNG.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   (screen saved to " + file + ")");
    }
}
