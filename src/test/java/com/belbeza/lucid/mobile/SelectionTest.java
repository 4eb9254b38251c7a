/*
 * Checks choices made in the Common Trees key: ticking states on the features page, typing numeric
 * values, the features-chosen page, the state pager for states that have a fact sheet, Find best
 * and restart. Each outcome is read in up to three ways: the toast that counts discarded or
 * restored entities, the counts in the drawer, and the PlayerKey's own selections and set of
 * remaining entities. The key is taken from the application when the test instance is built, and
 * the checks assume that the application goes on using that same object.
 */
package com.belbeza.lucid.mobile;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.belbeza.lucid.mobile.app.FeatureActivity;
import com.belbeza.lucid.mobile.app.FeaturesAvailableFragment;
import com.belbeza.lucid.mobile.app.FeaturesChosenFragment;
import com.belbeza.lucid.mobile.app.MainActivity;
import com.belbeza.lucid.mobile.app.StatePagerActivity;
import com.belbeza.lucid.mobile.app.StartPageActivity;
import com.belbeza.lucid.mobile.core.PlayerKey;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;

import static com.belbeza.lucid.mobile.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Choosing states and values in the trees key: the features pages, feature and state pages. */
@RunWith(RobolectricTestRunner.class)
public class SelectionTest {

    private final AppDriver d = new AppDriver();
    /**
     * Fetched before any activity opens. The asserts below read it directly, next to what the
     * screens show.
     */
    private final PlayerKey key = d.app.getPlayerKey();

    @After
    public void close() {
        d.close();
    }

    @Test
    public void tickingStatesDiscardsAndUntickingRestores() throws Exception {
        MainActivity main = d.main("Common Trees");
        AbsListView features = list(main, FeaturesAvailableFragment.class);
        // Tapping a feature row expands its states beneath it in the same list, so the state rows
        // can then be found by their text.
        click(features, "Leaf type");

        // The row's check box toggles the state. Needles discards 6 of the 8 trees, leaves 6
        // features available with 1 chosen, and Leaf edge drops out of the available list.
        click(features, "Needles", R.id.check_box);
        assertEquals("6 entities discarded, 2 remaining", toast());
        assertTrue(drawerRows(main).containsAll(Arrays.asList(
                "Features available | 6", "Features chosen | 1", "Entities remaining | 2")));
        assertFalse(rows(features).contains("Leaf edge"));

        // Unticking restores the same 6 trees, so the counts return to 7 features and 8 entities.
        click(features, "Needles", R.id.check_box);
        assertEquals("6 entities restored, 8 remaining", toast());
        assertTrue(drawerRows(main).containsAll(Arrays.asList("Features available | 7", "Entities remaining | 8")));

        // a state without a fact sheet toggles on a tap of its row
        click(features, "Compound leaf");
        // Compound leaf, state 3, leaves 2 trees. Leaflets and Autumn colour then appear among the
        // available features.
        assertEquals("6 entities discarded, 2 remaining", toast());
        assertTrue(key.isStateSelected(3));
        assertTrue(rows(features).containsAll(Arrays.asList("Leaflets", "Autumn colour")));

        // Silver birch alone scopes Autumn colour; the evergreens' return unscopes it
        click(features, "Compound leaf");
        // Compound leaf was unticked just above, so Bark's states act on all eight trees.
        click(features, "Bark");
        click(features, "White, peeling", R.id.check_box);
        assertTrue(rows(features).contains("Autumn colour"));
        click(features, "White, peeling", R.id.check_box);
        assertFalse(rows(features).contains("Autumn colour"));
    }

    @Test
    public void numericFeatureTakesValueBlankAndNonNumber() throws Exception {
        MainActivity main = d.main("Common Trees");
        // Leaf length is numeric, so its row starts a feature page for feature 5 instead of
        // expanding.
        click(list(main, FeaturesAvailableFragment.class), "Leaf length");
        Intent started = shadowOf(main).peekNextStartedActivity();
        assertEquals(5, started.getIntExtra("feature_id", -1));
        FeatureActivity feature = d.next(main);
        assertEquals("Leaf length", feature.getSupportActionBar().getTitle());
        assertTrue(texts(feature.findViewById(R.id.numeric_view)).contains("Units: cm"));
        EditText input = (EditText) feature.findViewById(R.id.numeric_input);

        // a blank Done before any value leaves the counts as they were
        type(input, " ");
        // Ticking Needles after the blank entry leaves exactly 6 and 8, the same as Needles alone,
        // which shows that the blank stored no value.
        AbsListView features = list(main, FeaturesAvailableFragment.class);
        click(features, "Leaf type");
        click(features, "Needles", R.id.check_box);
        assertEquals(new HashSet<>(Arrays.asList(6, 8)), key.getEntitiesRemainingIdSet());
        click(features, "Needles", R.id.check_box);

        // A value of 2 cm keeps three trees. The next value replaces it instead of adding to it.
        type(input, "2");
        assertEquals("5 entities discarded, 3 remaining", toast());
        assertEquals(new HashSet<>(Arrays.asList(6, 7, 8)), key.getEntitiesRemainingIdSet());
        // a new value replaces the old one's matches
        type(input, "11");
        assertEquals(new HashSet<>(Arrays.asList(1, 2, 3, 5, 7)), key.getEntitiesRemainingIdSet());
        // a leading point is a decimal point: 0.5, not 1, which Yew's range holds
        type(input, ".5");
        assertEquals(new HashSet<>(Arrays.asList(7)), key.getEntitiesRemainingIdSet());

        // A blank entry after a value clears the feature and restores the seven trees that .5 had
        // discarded.
        type(input, " ");
        assertFalse(key.isFeatureSelected(5));
        assertEquals("7 entities restored, 8 remaining", toast());

        // not a number: kept as NaN, which no entity's range holds
        type(input, "abc");
        // Text that is not a number still selects the feature, and it discards all 8 trees.
        assertTrue(key.isFeatureSelected(5));
        assertTrue(Double.isNaN(key.getFeatureInputValue(5).getValue()));
        assertEquals("8 entities discarded, 0 remaining", toast());
    }

    @Test
    public void featuresChosenListsChoicesUnderGroupsAndUnticks() throws Exception {
        MainActivity main = d.main("Common Trees");
        AbsListView features = list(main, FeaturesAvailableFragment.class);
        click(features, "Leaf type");
        // Ticks one state in each of two features that sit under different groups.
        click(features, "Simple broad leaf", R.id.check_box);
        click(features, "Bark");
        click(features, "Rough, furrowed", R.id.check_box);

        drawer(main, "Features chosen");
        AbsListView chosen = list(main, FeaturesChosenFragment.class);
        // The chosen page lists groups with their features, collapsed. Tapping a feature expands
        // its chosen states beneath it.
        assertEquals(Arrays.asList("Leaves", "Leaf type", "Bark and fruit", "Bark"), rows(chosen));
        click(chosen, "Leaf type");
        assertEquals(Arrays.asList("Leaves", "Leaf type", "Simple broad leaf", "Bark and fruit", "Bark"), rows(chosen));
        View row = shown(chosen, "Simple broad leaf");
        assertTrue(((CheckBox) row.findViewById(R.id.check_box)).isChecked());

        // Unticking on the chosen page clears state 2 in the key and restores 3 trees, which
        // leaves the 5 that Rough, furrowed keeps on its own.
        click(chosen, "Simple broad leaf", R.id.check_box);
        assertFalse(key.isStateSelected(2));
        assertEquals("3 entities restored, 5 remaining", toast());
    }

    @Test
    public void stateWithFactSheetOpensStatePagerThatSelects() throws Exception {
        MainActivity main = d.main("Common Trees");
        AbsListView features = list(main, FeaturesAvailableFragment.class);
        click(features, "Fruit");
        // Cone has a fact sheet, so its row starts the state pager for state 18 instead of
        // toggling.
        click(features, "Cone");
        assertEquals(18, shadowOf(main).peekNextStartedActivity().getIntExtra("state_id", -1));

        StatePagerActivity pager = d.next(main);
        ViewPager states = (ViewPager) pager.findViewById(R.id.view_pager);
        // The pager holds Fruit's five states and opens on Cone, the fifth page.
        assertEquals(5, states.getAdapter().getCount());
        assertEquals(4, states.getCurrentItem());
        View page = current(states);
        assertTrue(texts(page).startsWith("Fruit | Cone | A cone | 1 of 2 | Cone"));

        // The check box on the page selects the state in the key, as the check box in the list
        // does.
        page.findViewById(R.id.check_box).performClick();
        idle();
        assertTrue(key.isStateSelected(18));
        assertEquals("6 entities discarded, 2 remaining", toast());
    }

    @Test
    public void findBestExpandsBestFeatureThenTheNext() throws Exception {
        MainActivity main = d.main("Common Trees");
        // a rotation: the pager keeps its restored pages
        main = d.controller(main).recreate().get();
        idle();
        AbsListView features = list(main, FeaturesAvailableFragment.class);

        // The menu items are shown as text buttons and are read through their views.
        assertEquals("Find best", texts(main.findViewById(R.id.action_find_best)));
        assertEquals("Restart", texts(main.findViewById(R.id.action_restart)));
        press(main, R.id.action_find_best);
        AlertDialog prompt = dialog();
        // Only the dialog title is compared; the rest of the text is split off at the first " | ".
        assertEquals("Find best", texts(prompt.getWindow().getDecorView()).split(" \\| ")[0]);
        // The first Find best expands Fruit, showing Acorn, and scrolls Fruit to the top. Leaf
        // type stays collapsed, so Needles is absent.
        button(prompt, AlertDialog.BUTTON_POSITIVE);
        assertTrue(rows(features).contains("Acorn"));
        assertFalse(rows(features).contains("Needles"));
        assertEquals(row(features, "Fruit"), features.getFirstVisiblePosition());

        // A second press expands the next feature, Leaf type, and scrolls to it.
        press(main, R.id.action_find_best);
        button(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(rows(features).contains("Needles"));
        assertEquals(row(features, "Leaf type"), features.getFirstVisiblePosition());
    }

    @Test
    public void restartClearsSelectionsAfterPrompt() throws Exception {
        MainActivity main = d.main("Common Trees");
        AbsListView features = list(main, FeaturesAvailableFragment.class);
        click(features, "Leaf type");
        // Ticks one state so that restart has something to clear.
        click(features, "Needles", R.id.check_box);

        press(main, R.id.action_restart);
        AlertDialog prompt = dialog();
        assertTrue(texts(prompt.getWindow().getDecorView()).startsWith("Restart key | Clear all your selections"));
        // OK clears the selections, brings back all 8 entities and Leaf edge, and starts the start
        // page again.
        button(prompt, AlertDialog.BUTTON_POSITIVE);

        assertEquals("Key restarted, 8 entities remaining", toast());
        assertFalse(key.isStateSelected(1));
        assertTrue(drawerRows(main).containsAll(Arrays.asList("Features chosen | 0", "Entities remaining | 8")));
        assertTrue(rows(features).contains("Leaf edge"));
        assertEquals(StartPageActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
