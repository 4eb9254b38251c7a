package com.belbeza.lucid.mobile.app.image.loader;

/**
 * Immutable ImageLoader settings copied from a Builder.
 */
public final class ImageLoaderConfig {

    final boolean resetViewBeforeLoading;
    final boolean useExpansionFile;

    private ImageLoaderConfig(Builder builder) {
        this.resetViewBeforeLoading = builder.resetViewBeforeLoading;
        this.useExpansionFile = builder.useExpansionFile;
    }

    @Override
    public String toString() {
        return "ImageLoaderConfig[resetViewBeforeLoading=" + resetViewBeforeLoading
                + ", useExpansionFile=" + useExpansionFile + "]";
    }

    public static class Builder {

        private boolean resetViewBeforeLoading;
        private boolean useExpansionFile;

        public Builder resetViewBeforeLoading(boolean resetViewBeforeLoading) {
            this.resetViewBeforeLoading = resetViewBeforeLoading;
            return this;
        }

        public Builder useExpansionFile(boolean useExpansionFile) {
            this.useExpansionFile = useExpansionFile;
            return this;
        }

        public ImageLoaderConfig build() {
            return new ImageLoaderConfig(this);
        }

    }

}
