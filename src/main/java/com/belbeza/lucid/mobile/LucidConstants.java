/*
 * Declares constants shared by implementing classes: two Boolean switches, both set to false, plus
 * string keys for an intent and for three prompt settings.
 */
package com.belbeza.lucid.mobile;

public interface LucidConstants {
	
	final static Boolean USE_EXTERNAL_APK     = false;
	final static Boolean FORCE_EULA           = false;
	
    final static String INTENT_ON_START               = "on_start";
    final static String SETTINGS_PROMPT_WELCOME_MESSAGE = "prompt_welcome_message";
    final static String SETTINGS_PROMPT_RESTART_KEY     = "prompt_restart_key";
    final static String SETTINGS_PROMPT_FIND_BEST       = "prompt_find_best";
    
}
