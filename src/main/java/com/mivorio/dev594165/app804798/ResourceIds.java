package com.mivorio.dev594165.app804798;

/**
 * Resource ids the views read by name. StyleableAttrs holds the attribute arrays of the
 * declare-styleable entries in res/values/attrs.xml.
 */
public final class ResourceIds {

    private ResourceIds() {
    }

    public static final class StyleableAttrs {
        /** fitMode, heightRatio, referenceView, widthRatio: indices 0 to 3 as AspectRatioImageView reads them. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private StyleableAttrs() {
        }
    }
}
