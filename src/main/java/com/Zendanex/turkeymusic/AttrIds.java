package com.Zendanex.turkeymusic;

/**
 * Attribute arrays read by the custom views.
 */
final class AttrIds {
    static final class Styleables {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
