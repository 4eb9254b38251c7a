package com.belbeza.lucid.mobile.app.download;

/**
 * One APK expansion file of the app: the main or the patch file, and its version.
 */
public class XAPKFile {

    private final boolean mIsMain;
    private final int mFileVersion;

    public XAPKFile(boolean isMain, int fileVersion) {
        mIsMain = isMain;
        mFileVersion = fileVersion;
    }

    public boolean isMain() {
        return mIsMain;
    }

    public boolean isPatch() {
        return !mIsMain;
    }

    public int getVersion() {
        return mFileVersion;
    }

}
