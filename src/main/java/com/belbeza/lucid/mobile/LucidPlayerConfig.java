/*
 * Holds an application context and an external-APK flag, both copied from a nested Builder by the
 * private constructor.
 */
package com.belbeza.lucid.mobile;

import android.content.Context;

public final class LucidPlayerConfig {

	final Context context;
    final boolean useExternalApk;
	
	private LucidPlayerConfig(Builder builder) {
		this.context = builder.context;
        this.useExternalApk = builder.useExternalApk;
	}
	
	public static class Builder {

		private Context context;
		private boolean loggingEnabled;
        private boolean useExternalApk;
		
		public Builder(Context context) {
			// Keeps only the application context, so a passed Activity is not held by the builder
			// or the config.
			this.context = context.getApplicationContext();
		}

        public Builder useExternalApk(boolean useExternalApk) {
            this.useExternalApk = useExternalApk;
            return this;
        }
		
		/**
		 * Stored on the builder only; the config constructor does not copy it.
		 */
		public Builder loggingEnabled(boolean loggingEnabled) {
			this.loggingEnabled = loggingEnabled;
			return this;
		}
		
	}
	
}
