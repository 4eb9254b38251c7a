/*
 * Writes two OBB zips into the app's OBB folder before each test. It then checks that
 * LZFileSupport merges them with patch entries overriding main ones, and that an app which needs
 * expansion files shows a thumbnail taken from the patch. The end-to-end test walks from the
 * launcher activity through the key list and start page to the main screen, building each next
 * started intent with Robolectric and idling the main looper. Every activity it builds is recorded
 * and destroyed after the test.
 */
package com.belbeza.lucid.mobile.app.expansion;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;
import android.widget.ListView;

import com.belbeza.lucid.mobile.LucidPlayer;
import com.belbeza.lucid.mobile.R;
import com.belbeza.lucid.mobile.app.EntitiesRemainingFragment;
import com.belbeza.lucid.mobile.app.download.XAPKFile;
import com.belbeza.lucid.mobile.core.utils.IOUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Expansion files: main.3 and patch.4 .obb zips in the app's OBB folder.
 */
@RunWith(RobolectricTestRunner.class)
public class ExpansionFileTest {

    /** An app whose images ship in expansion files. */
    public static class ObbPlayer extends LucidPlayer {
        @Override
        public boolean getAppNeedsExpansionFile() {
            return true;
        }

        /**
         * The versions 3 and 4 match the main.3 and patch.4 files written in writeObbs.
         */
        @Override
        public XAPKFile[] getXAPKFiles() {
            return new XAPKFile[] {new XAPKFile(true, 3), new XAPKFile(false, 4)};
        }
    }

    /**
     * Robolectric's application; its getObbDir is where obb() writes the zips.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Filled by open() and emptied by destroying each controller in destroyActivities.
     */
    private final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

    @Before
    public void writeObbs() throws IOException {
        // the device's shared storage, where the OBB folder lives
        ShadowEnvironment.addExternalDir("sdcard");
        // Main holds a, b and a red 20x10 thumbnail. Patch overrides a and the thumbnail (green,
        // 30x12) but not b, so each source can be recognised by content.
        obb("main.3", "a", "main a", "b", "main b", "trees/thumbs/ash.png", png(20, 10, Color.RED));
        obb("patch.4", "a", "patch a", "trees/thumbs/ash.png", png(30, 12, Color.GREEN));
    }

    @Test
    public void patchEntryWinsOverMain() throws IOException {
        // The arguments are the main and patch versions. Entries are looked up in the patch first,
        // then in main.
        LiteZipResourceFile zip = LZFileSupport.getExpansionZipFile(app, 3, 4);
        assertEquals("patch a", read(zip, "a"));
        assertEquals("main b", read(zip, "b"));
        // A name found in neither zip gives a null stream.
        assertNull(zip.getInputStream("c"));
        // No patch.5 file exists, so only main is read. The next line is the reverse case, and
        // with neither file present the whole result is null.
        assertEquals("main a", read(LZFileSupport.getExpansionZipFile(app, 3, 5), "a"));
        assertEquals("patch a", read(LZFileSupport.getExpansionZipFile(app, 5, 4), "a"));
        assertNull(LZFileSupport.getExpansionZipFile(app, 5, 6));
    }

    @Test
    @Config(application = ObbPlayer.class)
    public void appShowsImageFromExpansionFile() throws Exception {
        // Resolves the launcher activity through the package manager, because open() needs a
        // component class name.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        launch.setClassName(app, app.getPackageManager().resolveActivity(launch, 0).activityInfo.name);
        Activity activity = open(launch);
        ListView keys = (ListView) activity.findViewById(R.id.key_list);
        // Clicking the first key row makes the activity start the next screen, which is picked up
        // from the shadow below.
        keys.performItemClick(keys.getChildAt(0), 0, keys.getItemIdAtPosition(0));
        activity = open(shadowOf(activity).getNextStartedActivity());
        // the start page hands on to the main screen
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // After 1500 ms of looper time, the start page has started the main screen.
        activity = open(shadowOf(activity).getNextStartedActivity());

        for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof EntitiesRemainingFragment) {
                // Ash's thumbnail: the patch's 30x12 green one, not the 64x64 asset
                ImageView thumb = (ImageView) fragment.getView().findViewById(R.id.thumb_img);
                Bitmap bitmap = ((BitmapDrawable) thumb.getDrawable()).getBitmap();
                assertEquals("30x12", bitmap.getWidth() + "x" + bitmap.getHeight());
                // Red would mean the main file was read; the size check above already excludes the
                // 64x64 asset.
                assertEquals(Color.GREEN.getRGB(), bitmap.getPixel(5, 5));
                return;
            }
        }
        throw new AssertionError("no entities page");
    }

    /** Activities left alive keep the shared database helper open for the next test. */
    @After
    public void destroyActivities() {
        // Each controller from open() is destroyed, so the database helper is released before the
        // next test.
        for (ActivityController<?> controller : started) {
            controller.destroy();
        }
    }

    /**
     * Loads the activity class named in the intent's component. It then runs setup to create,
     * start and resume the activity, and idles the looper so posted work finishes before the
     * caller looks at views.
     */
    private Activity open(Intent intent) throws Exception {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        started.add(controller);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /**
     * Writes name.package.obb, for example main.3 becomes "main.3." plus the package name plus
     * ".obb". Entries come as name/content pairs: String content is UTF-8 encoded and anything
     * else must be a byte array. An odd count fails on the missing content.
     */
    private void obb(String name, Object... entries) throws IOException {
        File dir = app.getObbDir();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, name + "." + app.getPackageName() + ".obb")))) {
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry((String) entries[i]));
                zip.write(entries[i + 1] instanceof String ? ((String) entries[i + 1]).getBytes("UTF-8") : (byte[]) entries[i + 1]);
            }
        }
    }

    /**
     * Fills every pixel with one colour, so any pixel read back, such as (5, 5), shows which image
     * was used.
     */
    private static byte[] png(int width, int height, Color color) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * Expects the entry to exist; a null stream would fail in copy. It decodes as UTF-8 to match
     * how obb() encoded the text.
     */
    private static String read(LiteZipResourceFile zip, String path) throws IOException {
        InputStream in = zip.getInputStream(path);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        IOUtils.copy(in, out);
        in.close();
        return out.toString("UTF-8");
    }
}
