/*
 * Application subclass holding process-wide state: a static singleton, the key list parsed from
 * keys.xml in onCreate, the selected key and one PlayerKey engine. onCreate must finish before
 * getInstance, getKeys, getKeyCount or getKeyById are used, since they throw IllegalStateException
 * while their fields are null. initKey picks a key, configures PlayerKey from resource defaults,
 * initializes it and saves the chosen key id in a private preference file. Per-key UI options go
 * through getKeyPreference and setKeyPreference into the default shared preferences. The license,
 * EULA and expansion getters return fixed values, and the protected getters can be overridden by
 * subclasses.
 */
package com.belbeza.lucid.mobile;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.belbeza.lucid.mobile.app.database.DatabaseHelper;
import com.belbeza.lucid.mobile.app.database.DatabaseHelperManager;
import com.belbeza.lucid.mobile.app.download.XAPKFile;
import com.belbeza.lucid.mobile.app.expansion.LZFileSupport;
import com.belbeza.lucid.mobile.app.expansion.LiteZipResourceFile;
import com.belbeza.lucid.mobile.app.image.loader.ImageLoader;
import com.belbeza.lucid.mobile.app.image.loader.ImageLoaderConfig;
import com.belbeza.lucid.mobile.app.io.KeysParser;
import com.belbeza.lucid.mobile.app.io.SaxKeysParser;
import com.belbeza.lucid.mobile.app.model.Key;
import com.belbeza.lucid.mobile.app.model.Keys;
import com.belbeza.lucid.mobile.core.PlayerKey;
import com.belbeza.lucid.mobile.core.utils.L;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class LucidPlayer extends Application {
    
    private final String LOG_TAG = LucidPlayer.class.getSimpleName();
    		
    /**
     * Private preference file; in the code here it holds only the SELECTED_KEY id, while
     * VIEW_INDEX and other per-key options live in the default shared preferences.
     */
    private static final String LUCID_PREFS = "LucidPrefs";
    private static final String SELECTED_KEY = "selected_key";
    public static final String VIEW_INDEX = "view_index";

    /**
     * Assigned near the end of onCreate, after keys are parsed, so getInstance throws until then.
     */
    private static LucidPlayer instance;
    /**
     * Stays null until initExpansionFile succeeds; a failed load leaves it null, so the next call
     * tries again.
     */
    private LiteZipResourceFile expansionFile;
	private PlayerKey playerKey;
    private Keys keys;
    /**
     * Set by initKey, or filled lazily from preferences by getSelectedKey.
     */
    private Key selectedKey;

    public PlayerKey getPlayerKey() {
        if (playerKey == null) 
            throw new IllegalStateException("null playerKey");
        return playerKey;
    } 
    
    /**
     * Fixed answers used across the app: no license, no expansion file, no EULA and no shared
     * resources.
     */
    public boolean getAppNeedsLicense() {
        return false;
    }

    public String getAppPublicKey() {
        return "";
    }

    public byte[] getAppSalt() {
        return "".getBytes();
    }
    
    public boolean getAppNeedsExpansionFile() {
        return false;
    }

	public boolean getAppNeedsEula() {
		return false;
	}

    public boolean getUseSharedResources() {
        return false;
    }
   
    public boolean isResourceInExpansionFile(String resource) {
        return false;
    }

    public LiteZipResourceFile getExpansionFile() {
        return expansionFile;
    }

    /**
     * Empty array, so initExpansionFile finds no main or patch entry and passes -1 for both
     * versions.
     */
    public XAPKFile[] getXAPKFiles() {
        return new XAPKFile[0];
    }
   
    /**
     * Each key accessor calls checkKeys first, so a keys.xml that could not be opened or parsed
     * surfaces as IllegalStateException instead of a null dereference.
     */
    public List<Key> getKeys() {
        checkKeys();
        return keys.getKeys();
    }

    public int getKeyCount() {
        checkKeys();
        return keys.getCount();
    }

    public Key getKeyById(int keyId) {
        checkKeys();
        return keys.getKey(keyId);
    }

    private void checkKeys() {
        if (keys == null) 
            throw new IllegalStateException("null keys, keys.xml not found or readable?");
    }

    public static LucidPlayer getInstance() {
    	checkInstance();
        return instance;
    }

    private static void checkInstance() {
        if (instance == null) 
            throw new IllegalStateException("null instance");
    }

    @Override
	public void onCreate() {
		// Order matters: defaults are written first, keys are parsed before instance is published,
		// and the image loader is set up last.
		super.onCreate();
        // set default preferences
        PreferenceManager.setDefaultValues(this, R.xml.key_settings, false);
        // initialize key instance
        L.d(LOG_TAG, "creating new playerKey..");
        this.playerKey = new PlayerKey();
        // parse keys.xml
        keys = loadKeysFromAssets();
        instance = this;
        // init ImageLoader
        initImageLoader(getApplicationContext());
	}

    /**
     * The helper is chosen by the selected key's name and version, so switching keys through
     * initKey changes which database later calls get.
     */
    public DatabaseHelper getDatabaseHelper(Context context) {
        return DatabaseHelperManager.getHelper(context, getSelectedKey().getName(), getSelectedKey().getVersion());
    }

    public void releaseDatabaseHelper(DatabaseHelper databaseHelper) {
        DatabaseHelperManager.releaseHelper();
    }
    
    /**
     * Views are reset before each load; expansion-file use follows getAppNeedsExpansionFile, which
     * is false here.
     */
    public void initImageLoader(Context context) {
    
        ImageLoaderConfig config = new ImageLoaderConfig.Builder()
                .resetViewBeforeLoading(true)
                .useExpansionFile(getAppNeedsExpansionFile())
                .build();
        
        L.d(LOG_TAG, "initImageLoader, config: " + config);
        
        ImageLoader.getInstance().init(context, config);
    }
    
	public void initExpansionFile(Context context) throws IOException {

        // The lock on this makes concurrent callers load the file once; a later caller sees
        // expansionFile set and skips the lookup.
        synchronized(this) {

            int mainVersion = -1;
            int patchVersion = -1;

            // if the expansion zip file has not been loaded..
            if (expansionFile == null) {

                // Goes through the singleton, so this throws IllegalStateException if onCreate has
                // not yet set instance.
                XAPKFile[] xApkFiles = LucidPlayer.getInstance().getXAPKFiles();

                // lookup main/patch versions
                for (XAPKFile xApkFile : xApkFiles) {
                    // If several entries are main or patch, the last one of each kind wins; with
                    // no entries both versions stay -1.
                    if (xApkFile.isMain()) {
                        mainVersion = xApkFile.getVersion();
                    } else if (xApkFile.isPatch()) {
                        patchVersion = xApkFile.getVersion();
                    }
                }

                L.d(LOG_TAG, "initExpansionFile, mainVersion: " + mainVersion + ", patchVersion: " + patchVersion);

                expansionFile = LZFileSupport.getExpansionZipFile(context, mainVersion, patchVersion);

                // Throwing here leaves expansionFile null, so callers see the failure and can
                // retry.
                if (expansionFile == null) {
                    throw new IOException("expansion file not found!");
                }
            }

        }

    }

	/**
	 * With more than one key the saved id is used (default 1); otherwise the first list entry is
	 * taken, which throws IndexOutOfBoundsException on an empty list.
	 */
	public void initKey() {
        L.d(LOG_TAG, "initKey, entered..");
        Key keyToLoad;
        if (getKeyCount() > 1) {
            // multi key apps load the selected key from 
            // their preferences
            keyToLoad = readSelectedKey();
        } else {
            // if only one key exists, load that key
            keyToLoad = getKeys().get(0);
        }
        initKey(keyToLoad);
	}

	/**
	 * selectedKey is assigned before PlayerKey is touched, and the finally block saves its id even
	 * when initialization throws, so the failed key is still the one restored next time.
	 */
	public void initKey(Key keyToLoad) {
        L.d(LOG_TAG, "initKey, key: " + keyToLoad);
        selectedKey = keyToLoad;
        try {
            PlayerKey playerKey = getPlayerKey();
            // An already initialized engine is closed before its options change and it is
            // initialized again.
            if (playerKey.isInit()) {
                playerKey.closeKey();
            }
            playerKey.setAllowMisints(getAllowMisints());
            playerKey.setRetainUncerts(getRetainUncerts());
            playerKey.setMatchingType(getMatchingType());
            playerKey.initKey(getApplicationContext());
        } finally {
            saveSelectedKey(keyToLoad);
        }
	}

	public void restartKey() {
		getPlayerKey().restartKey(getApplicationContext());
	}

    /**
     * Lazy read: the first call without a prior initKey takes the key from the saved id.
     */
    public Key getSelectedKey() {
        if (selectedKey == null) {
            selectedKey = readSelectedKey();
        }
        return selectedKey;
    }

    /**
     * Reads the saved id, default 1, and looks it up in the parsed list; unlike the public
     * accessors it does not call checkKeys.
     */
    private Key readSelectedKey() {
        // lookup selected key id
        int keyId = getLucidPreferences().getInt(SELECTED_KEY, 1);
        // load key from list (from assets)
        return keys.getKey(keyId);
    }

    private void saveSelectedKey(Key selectedKey) {
        final SharedPreferences pref = getLucidPreferences();
        final SharedPreferences.Editor editor = pref.edit();
        editor.putInt(SELECTED_KEY, selectedKey.getId());
        // commit writes synchronously, so the id is on disk before the method returns.
        editor.commit();
    }

    /**
     * Engine defaults come from boolean and integer resources; subclasses may return other values.
     */
    protected boolean getAllowMisints()
    {
     return getApplicationContext().getResources().getBoolean(R.bool.allow_misint_default);
    }

    protected boolean getRetainUncerts()
    {
     return getApplicationContext().getResources().getBoolean(R.bool.retain_uncerts_default);
    }
    
    protected byte getMatchingType()
    {
        // The cast keeps only the low 8 bits, so a resource value of 300 becomes 44.
        return (byte)getApplicationContext().getResources().getInteger(R.integer.matching_type_default);
    }

    protected boolean getConfirmKeyExit() {
        return getApplicationContext().getResources().getBoolean(R.bool.confirm_key_exit);
    }

    public boolean getShowOtherNames()
    {
     return getApplicationContext().getResources().getBoolean(R.bool.show_other_names);
    }

    /**
     * The resource value applies only until a view index has been saved under VIEW_INDEX.
     */
    public int getDefaultViewIndex()
    {
        int defaultValue = getApplicationContext().getResources().getInteger(R.integer.default_view_index);
        return getKeyPreference(VIEW_INDEX, defaultValue);
    }

    /**
     * Reads the same resource as getConfirmKeyExit, so both always agree.
     */
    public boolean confirmKeyExit() {
        return getApplicationContext()
                .getResources().getBoolean(R.bool.confirm_key_exit);
    }

    public boolean hasHowtoPage() {
        return getApplicationContext()
                .getResources().getBoolean(R.bool.has_howto_page);
    }

    public boolean hasStartPage() {
        return getApplicationContext()
                .getResources().getBoolean(R.bool.has_start_page);
    }

    public boolean showStartPageOnRestart() {
        return getApplicationContext()
                .getResources().getBoolean(R.bool.start_page_on_restart);
    }

    public String startPageClassName() {
        return getApplicationContext().getResources().getString(R.string.start_page_class_name);
    }

    public boolean useCustomTypeFace() {
        return getApplicationContext()
                .getResources().getBoolean(R.bool.use_custom_typeface);
    }

    public boolean useTitleAsImageCaption() {
        return getApplicationContext()
                .getResources().getBoolean(R.bool.use_title_as_image_caption);
    }

    public String customTypeFaceName() {
        return getApplicationContext().getResources().getString(R.string.custom_typeface_name);
    }

    /**
     * Same store that onCreate seeds from key_settings, so these reads see those defaults.
     */
    public boolean getKeyPreference(String name, boolean defaultValue) {
        final SharedPreferences pref = getKeyPreferences();
        return pref.getBoolean(name, defaultValue);
    }

    public int getKeyPreference(String name, int defaultValue) {
        final SharedPreferences pref = getKeyPreferences();
        return pref.getInt(name, defaultValue);
    }

    /**
     * Returns the value it stored so callers can use the assignment inline; commit writes
     * synchronously.
     */
    public boolean setKeyPreference(String name, boolean value) {
        final SharedPreferences pref = getKeyPreferences();
        final SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(name, value);
        editor.commit();
        return value;
    }

    public int setKeyPreference(String name, int value) {
        final SharedPreferences pref = getKeyPreferences();
        final SharedPreferences.Editor editor = pref.edit();
        editor.putInt(name, value);
        editor.commit();
        return value;
    }

    private SharedPreferences getKeyPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    private SharedPreferences getLucidPreferences() {
        return getSharedPreferences(LUCID_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Any IOException while opening or parsing is logged and yields null, which checkKeys later
     * reports.
     */
    private Keys loadKeysFromAssets() {
        L.d(LOG_TAG, "loadKeysFromAssets, entered");
        Keys output;
        try {
            InputStream keysStream = getAssets().open("keys.xml");
            KeysParser parser = new SaxKeysParser();
            output = parser.parseKeys(keysStream);
        } catch (IOException ioe) {
            L.e(LOG_TAG, "exception parsing keys: " + ioe.getMessage(), ioe);
            output = null;
        }
        return output;
    }
    
}
