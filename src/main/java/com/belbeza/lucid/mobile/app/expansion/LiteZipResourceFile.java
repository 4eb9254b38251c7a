package com.belbeza.lucid.mobile.app.expansion;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads entries from the main and patch expansion zip files; an entry in the patch wins over the
 * same entry in the main file.
 */
public class LiteZipResourceFile {

    // Patch first, so its entries are found before the main file's; a missing file is null.
    private final ZipFile[] mZipFiles;

    LiteZipResourceFile(File mainFile, File patchFile) throws IOException {
        mZipFiles = new ZipFile[] {
                patchFile != null ? new ZipFile(patchFile) : null,
                mainFile != null ? new ZipFile(mainFile) : null
        };
    }

    /**
     * Returns null when the entry is in neither file. The caller closes the stream.
     */
    public InputStream getInputStream(String path) throws IOException {
        for (ZipFile zipFile : mZipFiles) {
            if (zipFile != null) {
                ZipEntry entry = zipFile.getEntry(path);
                if (entry != null) {
                    return zipFile.getInputStream(entry);
                }
            }
        }
        return null;
    }

}
