package com.belbeza.lucid.mobile.app.expansion;

import android.content.Context;

import java.io.File;
import java.io.IOException;

/**
 * Finds the app's expansion files in its OBB folder.
 */
public class LZFileSupport {

    /**
     * Opens main.<mainVersion>.<package>.obb and patch.<patchVersion>.<package>.obb, whichever
     * exist. Returns null when neither does.
     */
    public static LiteZipResourceFile getExpansionZipFile(Context context, int mainVersion, int patchVersion)
            throws IOException {
        File mainFile = getObbFile(context, "main", mainVersion);
        File patchFile = getObbFile(context, "patch", patchVersion);

        if (mainFile == null && patchFile == null) {
            return null;
        }
        return new LiteZipResourceFile(mainFile, patchFile);
    }

    private static File getObbFile(Context context, String type, int version) {
        File file = new File(context.getObbDir(), type + "." + version + "." + context.getPackageName() + ".obb");
        return file.isFile() ? file : null;
    }

}
