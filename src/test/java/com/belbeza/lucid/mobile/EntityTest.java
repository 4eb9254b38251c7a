/*
 * Checks the trees key's entities page, the entity pager it opens and the image viewer by driving
 * the app as a user would through an AppDriver. Each test first opens the Common Trees key past
 * its welcome and switches to the entities page, then asserts on list rows. Rows are compared as
 * each row's visible texts joined with " | ", so a row with only a name, such as Holly, has no
 * separator. JUnit builds a new instance for each test, so each test gets its own driver, and the
 * After method destroys what that test opened.
 */
package com.belbeza.lucid.mobile;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.SectionIndexer;

import com.belbeza.lucid.mobile.app.EntitiesRemainingFragment;
import com.belbeza.lucid.mobile.app.ImageViewerActivity;
import com.belbeza.lucid.mobile.app.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import static com.belbeza.lucid.mobile.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The entities remaining page, the entity pager and the image viewer. */
@RunWith(RobolectricTestRunner.class)
public class EntityTest {

    /**
     * The full list in adapter order. The section checks below count positions in this order:
     * Holly is at 2, Scots pine at 5 and the list holds 8 rows.
     */
    private static final List<String> ALL = Arrays.asList("Ash | Fraxinus excelsior", "Beech | Fagus sylvatica",
            "Holly", "Horse chestnut | Aesculus hippocastanum", "Oak | English oak",
            "Scots pine | Pinus sylvestris", "Silver birch | Betula pendula", "Yew");

    /**
     * Building the driver also makes background tasks run as soon as they are started; their
     * results still wait for the main looper to be idled.
     */
    private final AppDriver d = new AppDriver();

    /**
     * Destroys the activities this test opened, newest first, so none carries over into the next
     * test.
     */
    @After
    public void close() {
        d.close();
    }

    /**
     * Opens the key, answers its welcome dialog with OK, then moves the main pager to the entities
     * page through the drawer. Callers look up the list afterwards by its fragment type.
     */
    private MainActivity entities() throws Exception {
        MainActivity main = d.main("Common Trees");
        drawer(main, "Entities remaining");
        return main;
    }

    /** Types in the search field; the list filters on its own thread. */
    private static void search(MainActivity main, String text, List<String> shown) throws InterruptedException {
        // The list is fetched once, before typing, so the same view is polled while the filter
        // runs.
        AbsListView list = list(main, EntitiesRemainingFragment.class);
        ((EditText) main.findViewById(R.id.search_src_text)).setText(text);
        // The list filters off the main thread, so this polls up to 100 times with a 20 ms sleep
        // and a looper idle each time. until never fails by itself, so the assertEquals after it
        // reports a mismatch if time runs out.
        until(() -> rows(list).equals(shown));
        assertEquals(shown, rows(list));
    }

    @Test
    public void entitiesListSearchesAndOpensPager() throws Exception {
        MainActivity main = entities();
        AbsListView list = list(main, EntitiesRemainingFragment.class);
        // The unfiltered list must match ALL first, so each filter below is measured against a
        // known start.
        assertEquals(ALL, rows(list));

        // Expands the search view so that its text field exists and is shown before text is typed.
        main.findViewById(R.id.search_button).performClick();
        // Matching ignores case, so "ASH" finds Ash. The empty string brings all eight rows back,
        // and "pinus" matches on the second text of a row.
        search(main, "ASH", Arrays.asList("Ash | Fraxinus excelsior"));
        search(main, "", ALL);
        search(main, "pinus", Arrays.asList("Scots pine | Pinus sylvestris"));
        // the keyboard's Search and a visit to another page keep the filter; search reopens with it
        ((EditText) main.findViewById(R.id.search_src_text)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // opening and closing the drawer rebuilds the menu; the search field stays on the bar
        DrawerLayout layout = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        // Passing false turns the animation off, so one idle settles each change of the drawer.
        layout.openDrawer(GravityCompat.START, false);
        idle();
        layout.closeDrawer(GravityCompat.START, false);
        idle();
        assertTrue(main.findViewById(R.id.search_src_text).isShown());
        assertEquals("pinus", ((EditText) main.findViewById(R.id.search_src_text)).getText().toString());
        assertEquals(Arrays.asList("Scots pine | Pinus sylvestris"), rows(list));
        // Going to another page and back must leave the filtered rows in place.
        drawer(main, "Features available");
        drawer(main, "Entities remaining");
        assertEquals(Arrays.asList("Scots pine | Pinus sylvestris"), rows(list));
        main.findViewById(R.id.search_button).performClick();
        assertEquals("pinus", ((EditText) main.findViewById(R.id.search_src_text)).getText().toString());
        search(main, "", ALL);

        // Tapping the row starts the entity pager. peek reads the started intent without consuming
        // it, so d.next can still open it.
        click(list, "Oak");
        Intent started = shadowOf(main).peekNextStartedActivity();
        assertEquals(5, started.getIntExtra("entity_id", -1));
        Activity pager = d.next(main);
        // current picks the child page whose left edge equals the pager's scroll offset, which is
        // the page on screen.
        View page = current((ViewPager) pager.findViewById(R.id.view_pager));
        assertTrue(texts(page).startsWith("Oak | 1 of 2 | Oak\n\nA broad, long-lived tree"));
        assertEquals(View.VISIBLE, page.findViewById(R.id.gallery).getVisibility());
    }

    @Test
    public void entityListSectionsFindFirstNameOfEachLetter() throws Exception {
        // The entities adapter also serves as the section indexer. Its sections are one-letter
        // strings, and joining them makes a letter's index in the string equal to its section
        // number.
        SectionIndexer sections = (SectionIndexer) list(entities(), EntitiesRemainingFragment.class).getAdapter();
        String letters = String.join("", (String[]) sections.getSections());
        // Section 0 is a space in front of A, so letters.indexOf('A') is 1, not 0.
        assertEquals(" ABCDEFGHIJKLMNOPQRSTUVWXYZ", letters);
        assertEquals(0, sections.getPositionForSection(letters.indexOf('A')));
        assertEquals(2, sections.getPositionForSection(letters.indexOf('H')));
        assertEquals(5, sections.getPositionForSection(letters.indexOf('S')));
        // a letter no name starts with gives the place it would take
        assertEquals(5, sections.getPositionForSection(letters.indexOf('P')));
        // Z comes after every name, so it gives 8, the size of the list.
        assertEquals(8, sections.getPositionForSection(letters.indexOf('Z')));
        // Position 3, Horse chestnut, falls in the H section, which starts with Holly at 2.
        assertEquals(letters.indexOf('H'), sections.getSectionForPosition(3));
    }

    @Test
    public void imageViewerOpensFromThumbnailAndGalleryAndTogglesFullScreen() throws Exception {
        MainActivity main = entities();
        // Taps the thumbnail inside the Ash row rather than the row itself; a tap on the row opens
        // the entity pager instead.
        click(list(main, EntitiesRemainingFragment.class), "Ash", R.id.thumb_img);
        ImageViewerActivity viewer = d.next(main);
        ViewPager images = (ViewPager) viewer.findViewById(R.id.view_pager);
        assertEquals("Ash", viewer.getSupportActionBar().getTitle());
        assertEquals(2, images.getAdapter().getCount());
        View image = current(images);
        assertEquals("Ash, summer | 1 of 2", texts(image));

        // tap waits 500 ms after lifting the finger, so the tap counts as a single tap. The first
        // tap sets the full-screen window flag and hides the action bar; the second tap shows the
        // bar again.
        tap(image.findViewById(R.id.image_view));
        assertTrue((viewer.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertFalse(viewer.getSupportActionBar().isShowing());
        tap(image.findViewById(R.id.image_view));
        assertTrue(viewer.getSupportActionBar().isShowing());

        // The main activity is still alive behind the viewer, so its list can be clicked again to
        // reach the viewer by way of the gallery.
        click(list(main, EntitiesRemainingFragment.class), "Oak");
        Activity pager = d.next(main);
        ViewPager gallery = (ViewPager) current((ViewPager) pager.findViewById(R.id.view_pager)).findViewById(R.id.pager);
        gallery.setCurrentItem(1, false); // the swipe to the second image
        idle();
        // Tapping the gallery opens the viewer at the image the gallery shows, so the second
        // image's caption "2 of 2" is expected.
        tap(gallery);
        viewer = d.next(pager);
        assertEquals("Oak", viewer.getSupportActionBar().getTitle());
        assertEquals("Oak leaves and acorns | 2 of 2", texts(current((ViewPager) viewer.findViewById(R.id.view_pager))));
    }
}
