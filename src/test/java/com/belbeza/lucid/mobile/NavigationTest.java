/*
 * Checks how the user moves through the app: the launcher's list of keys, the start page and its
 * timed hand-off to the main activity, the drawer's pages and key switching, the help, about and
 * settings pages, the back button, and recovery when the main activity opens with no key loaded.
 * Each test drives the screens through a fresh AppDriver and destroys its activities afterwards. A
 * nested application subclass is installed for one test through Config, which makes that test take
 * the path where the licence is refused.
 */
package com.belbeza.lucid.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.BulletSpan;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.belbeza.lucid.mobile.app.FeaturesAvailableFragment;
import com.belbeza.lucid.mobile.app.MainActivity;
import com.belbeza.lucid.mobile.app.SettingsActivity;
import com.belbeza.lucid.mobile.app.StartPageActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import static com.belbeza.lucid.mobile.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starting a key, the drawer, the other pages and back. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    private final AppDriver d = new AppDriver();

    @After
    public void close() {
        d.close();
    }

    /**
     * Reads the action bar title of the main activity, which changes with the pager's page:
     * Features, Entities or Selections.
     */
    private static String title(MainActivity main) {
        return main.getSupportActionBar().getTitle().toString();
    }

    @Test
    public void startOpensTappedKeyAndWelcomeCanBeTurnedOff() throws Exception {
        // launch resolves the manifest's MAIN/LAUNCHER activity for this package and opens it.
        Activity launcher = d.launch();
        assertEquals(Arrays.asList("Common Trees", "Garden Birds"), rows(list(launcher.findViewById(android.R.id.content))));

        // start taps the key, opens the start page, waits 1.5 s and opens the main activity that
        // the start page started. The welcome dialog is left showing.
        MainActivity main = d.start("Garden Birds");
        // The selected key's name, "birds", differs from the title shown in the list.
        assertEquals("birds", d.app.getSelectedKey().getName());
        assertEquals("Features", title(main));
        assertEquals(Arrays.asList("Colours", "Breast", "Cap"), rows(list(main, FeaturesAvailableFragment.class)));
        AlertDialog welcome = dialog();
        assertTrue(texts(welcome.getWindow().getDecorView()).startsWith("Welcome | Choose the features"));
        // Ticking the check box before OK turns the welcome off. The second run below relies on
        // this.
        welcome.findViewById(R.id.check_box).performClick();
        button(welcome, AlertDialog.BUTTON_POSITIVE);

        // leaving the start page early cancels its launch; it then opens main once and finishes
        Activity startPage = d.startPage("Garden Birds");
        // Pausing during the start page's wait must cancel it: after 1.5 s nothing has been
        // started.
        d.controller(startPage).pause();
        idleFor(1500);
        assertNull(shadowOf(startPage).getNextStartedActivity());
        // After resume the wait runs again. The start page then starts main and finishes.
        d.controller(startPage).resume();
        idleFor(1500);
        assertTrue(startPage.isFinishing());
        d.next(startPage);
        // The latest dialog is still the welcome that was dismissed above. If a new welcome had
        // shown, it would be the latest and would be showing.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    /**
     * Reads the family name that the shadow typeface recorded. For the font set from assets, the
     * test expects this to be the asset path.
     */
    private static String font(TextView view) {
        return shadowOf(view.getTypeface()).getFontDescription().getFamilyName();
    }

    @Test
    public void customTypefaceFromAssetsOnLucidViewsAndWelcome() throws Exception {
        MainActivity main = d.start("Common Trees");
        AlertDialog welcome = dialog();
        String assetFont = "fonts/DejaVuSans.ttf";
        // The dialog title has no app id, so its view is found by the platform id name
        // "alertTitle".
        assertEquals(assetFont, font((TextView) welcome.findViewById(
                main.getResources().getIdentifier("alertTitle", "id", "android"))));
        assertEquals(assetFont, font(welcome.getButton(AlertDialog.BUTTON_POSITIVE)));
        // shown scrolls the drawer row into view, so it is a laid-out child whose text view can be
        // checked.
        View row = shown(list(main.findViewById(R.id.left_drawer)), "Features available");
        assertEquals(assetFont, font((TextView) row.findViewById(R.id.text1)));
    }

    /** An app whose key needs a licence; none can be confirmed here. */
    public static class LicensedPlayer extends LucidPlayer {
        /**
         * Always true, so the launcher takes its licence path in the test that installs this
         * class.
         */
        @Override
        public boolean getAppNeedsLicense() {
            return true;
        }
    }

    @Test
    @Config(application = LicensedPlayer.class)
    public void launcherRefusesKeyWithoutLicence() throws Exception {
        Activity launcher = d.launch();
        AlertDialog refusal = dialog();
        // The refusal dialog shows in place of the key list, whose view is absent from the
        // launcher.
        assertTrue(texts(refusal.getWindow().getDecorView()).startsWith("Licence not valid | "));
        assertNull(launcher.findViewById(R.id.key_list));
        // Answering OK on the refusal starts nothing and finishes the launcher.
        button(refusal, AlertDialog.BUTTON_POSITIVE);
        assertNull(shadowOf(launcher).getNextStartedActivity());
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void drawerSwitchesPagesShowsCountsAndPicksKey() throws Exception {
        MainActivity main = d.main("Common Trees");
        ViewPager pager = (ViewPager) main.findViewById(R.id.view_pager);
        Toolbar bar = (Toolbar) main.findViewById(R.id.action_bar);
        // The navigation icon must come from the drawer icon resource, which is checked through
        // the resource id recorded by the drawable's shadow.
        assertEquals(R.drawable.ic_drawer, shadowOf(bar.getNavigationIcon()).getCreatedFromResId());
        assertEquals("Open menu", bar.getNavigationContentDescription());
        // Drawer rows join a label and its count with " | ", and the first row names the current
        // key. containsAll ignores order and any other rows.
        assertTrue(drawerRows(main).containsAll(Arrays.asList(
                "Common Trees", "Features available | 7", "Features chosen | 0", "Entities remaining | 8")));

        // Each drawer entry moves the main pager to its page and changes the bar title.
        drawer(main, "Entities remaining");
        assertEquals(MainActivity.PAGER_ENTITIES_REMAINING, pager.getCurrentItem());
        assertEquals("Entities", title(main));
        drawer(main, "Features chosen");
        assertEquals(MainActivity.PAGER_FEATURES_CHOSEN, pager.getCurrentItem());
        assertEquals("Selections", title(main));

        // Choosing the other key in the drawer loads it, returns the pager to the features page
        // and refreshes the counts; birds has 4 entities.
        drawer(main, "Garden Birds");
        assertEquals("birds", d.app.getSelectedKey().getName());
        assertEquals(MainActivity.PAGER_FEATURES_AVAILABLE, pager.getCurrentItem());
        assertEquals(Arrays.asList("Colours", "Breast", "Cap"), rows(list(main, FeaturesAvailableFragment.class)));
        assertEquals("Garden Birds", drawerRows(main).get(0));
        assertTrue(drawerRows(main).contains("Entities remaining | 4"));
        AbsListView drawer = list(main.findViewById(R.id.left_drawer));
        // The row of the current key is checked and the row of the other key is not.
        assertTrue(((CheckedTextView) shown(drawer, "Garden Birds").findViewById(R.id.text1)).isChecked());
        assertFalse(((CheckedTextView) shown(drawer, "Common Trees").findViewById(R.id.text1)).isChecked());
    }

    @Test
    public void howtoAndAboutShowHtmlWithListItems() throws Exception {
        MainActivity main = d.main("Common Trees");
        drawer(main, "How to use");
        // How to use opens an activity that shows HTML text. Its list items appear as bullet
        // spans, five of them here.
        TextView howto = (TextView) d.next(main).findViewById(R.id.content);
        assertTrue(howto.getText().toString().startsWith("How to use the key\n"));
        assertEquals(5, ((Spanned) howto.getText()).getSpans(0, howto.length(), BulletSpan.class).length);

        drawer(main, "About");
        Activity about = d.next(main);
        // The About text has three bullet items.
        TextView content = (TextView) about.findViewById(R.id.about_content);
        assertTrue(content.getText().toString().contains("\nTwo sample keys come with the app"));
        assertEquals(3, ((Spanned) content.getText()).getSpans(0, content.length(), BulletSpan.class).length);

        // The logo is found by its tag. Clicking it starts a VIEW intent with the address checked
        // below.
        about.getWindow().getDecorView().findViewWithTag("logo").performClick();
        Intent browse = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("https://example.org/", browse.getDataString());
    }

    @Test
    public void settingsSwitchBringsPromptBack() throws Exception {
        MainActivity main = d.main("Common Trees");
        // The first press shows the Find best prompt. Ticking its check box before OK turns the
        // prompt off, so the second press shows no dialog.
        press(main, R.id.action_find_best);
        AlertDialog prompt = dialog();
        prompt.findViewById(R.id.check_box).performClick();
        button(prompt, AlertDialog.BUTTON_POSITIVE);
        press(main, R.id.action_find_best);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        drawer(main, "Settings");
        Activity settings = d.next(main);
        assertTrue(settings instanceof SettingsActivity);
        // The settings screen is a list of preferences under the content view. Its Find best
        // explanation box is unticked because the prompt was turned off, and a click on the row
        // ticks it.
        AbsListView prefs = list(settings.findViewById(android.R.id.content));
        CheckBox box = (CheckBox) shown(prefs, "Find best explanation").findViewById(android.R.id.checkbox);
        assertFalse(box.isChecked());
        click(prefs, "Find best explanation");

        // With the setting ticked again, the prompt returns.
        press(main, R.id.action_find_best);
        assertTrue(texts(dialog().getWindow().getDecorView()).startsWith("Find best | "));
    }

    @Test
    public void backReturnsToDefaultPageThenConfirmsExit() throws Exception {
        MainActivity main = d.main("Common Trees");
        ViewPager pager = (ViewPager) main.findViewById(R.id.view_pager);
        drawer(main, "Entities remaining");

        // Back from any other page first returns the pager to the features page and does not
        // finish the activity.
        main.onBackPressed();
        idle();
        assertEquals(MainActivity.PAGER_FEATURES_AVAILABLE, pager.getCurrentItem());
        assertEquals("Features", title(main));
        assertFalse(main.isFinishing());

        // Back on the features page asks before leaving; OK finishes the activity.
        main.onBackPressed();
        AlertDialog confirm = dialog();
        assertEquals("Exit | Leave the key? | Cancel | OK", texts(confirm.getWindow().getDecorView()));
        button(confirm, AlertDialog.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
    }

    @Test
    public void mainWithoutKeyOffersRestartThatOpensKey() throws Exception {
        // Opens main directly, without the launcher or the start page, so no key is loaded and a
        // restart dialog is shown.
        MainActivity main = d.open(new Intent(d.app, MainActivity.class));
        assertFalse(d.app.getPlayerKey().isInit());
        AlertDialog required = dialog();
        assertEquals("Restart required | The key needs to be loaded again. Press Restart to continue. | Restart",
                texts(required.getWindow().getDecorView()));

        // Restart loads the key, fills the features list and the drawer counts, and starts the
        // start page.
        button(required, AlertDialog.BUTTON_POSITIVE);
        assertTrue(d.app.getPlayerKey().isInit());
        assertTrue(rows(list(main, FeaturesAvailableFragment.class)).contains("Leaf type"));
        assertTrue(drawerRows(main).contains("Entities remaining | 8"));
        assertEquals(StartPageActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
