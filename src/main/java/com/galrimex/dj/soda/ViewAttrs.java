package com.galrimex.dj.soda;

/**
 * The attribute sets the app's own views read.
 */
final class ViewAttrs
{
    static final class Styleable
    {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
