/*
 * Sizes an ImageView so that its content keeps the drawable's intrinsic aspect ratio along the
 * axes picked by the bindAxes attribute. The constructor reads bindAxes, an optional ancestor id
 * and two ratios from styled attributes once, and onMeasure uses them on every measure pass.
 * onMeasure takes the space offered by the measure specs minus padding, may shrink it to a
 * fraction of a named ancestor's size, and then turns the drawable's intrinsic size into EXACTLY
 * specs for the superclass. With no drawable, no bound axis, or a non-positive intrinsic dimension
 * on the axis it needs, it passes the original specs through unchanged.
 */
package com.galrimex.dj.soda;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    /**
     * Which axes follow the drawable's aspect ratio. They are fixed at construction.
     */
    private final boolean widthBound, heightBound;
    /**
     * Id of an ancestor whose size, scaled by the ratios, can cap the available space.
     */
    private final int parentId;
    /**
     * Fractions of that ancestor's width and height. They only matter when parentId is set and at
     * least one of them differs from 1.0.
     */
    private final double widthRatio, heightRatio;
    
    public AspectRatioImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        
        // The last argument 0 means no default style resource. The array is recycled at the end of
        // the constructor, after every value has been copied into a field.
        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        
        // bindAxes is a flag set: bit 0x1 binds the width and bit 0x2 the height, and both may
        // be set. Other bits are ignored.
        this.widthBound     = (typedArray.getInt(R.styleable.AspectRatioImageView_bindAxes, 0) & 0x1) == 0x1;
        this.heightBound    = (typedArray.getInt(R.styleable.AspectRatioImageView_bindAxes, 0) & 0x2) == 0x2;
        
        // NO_ID means no ancestor cap. Both ratios default to 1.0.
        this.parentId     = typedArray.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        this.widthRatio   = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.heightRatio  = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int pLeft   = getPaddingLeft();
        final int pRight  = getPaddingRight();
        final int pTop    = getPaddingTop();
        final int pBottom = getPaddingBottom();
        
        final int pHoriz  = pLeft + pRight;
        final int pVertic = pTop  + pBottom;
        
        // Content space is the spec size minus padding. The spec mode is not consulted, so
        // AT_MOST, EXACTLY and UNSPECIFIED sizes are all treated alike.
        double availableWidth   = (double)MeasureSpec.getSize(widthMeasureSpec)  - (double)pHoriz;
        double availableHeight  = (double)MeasureSpec.getSize(heightMeasureSpec) - (double)pVertic;
        
        // The ancestor cap is skipped when both ratios are 1.0, so an ancestor taken at full size
        // never limits the view.
        if (this.parentId != View.NO_ID && (this.widthRatio != 1.0 || this.heightRatio != 1.0)) {
            View ancestor = this.getParent() instanceof View ? (View)this.getParent() : null;
            
            // Walks up the tree to the first ancestor with the matching id. The walk stops at a
            // parent that is not a View, such as the view root.
            while (ancestor != null) {
                if (ancestor.getId() == this.parentId) {
                    final ViewGroup.LayoutParams ancestorParams = ancestor.getLayoutParams();
                    
                    if (ancestorParams != null) {
                        // A positive fixed layout size is used before the measured size, because
                        // while this pass runs the ancestor's measured size may still be 0 or left
                        // from an earlier pass. MATCH_PARENT and WRAP_CONTENT are negative and
                        // fall back to the measured value. Example: a layout width of 400 with
                        // ratio 0.5 and 20 horizontal padding gives 180.
                        final double parentWidth  = ancestorParams.width  > 0 ? (((double)ancestorParams.width  * this.widthRatio)  - (double)pHoriz) : (((double)ancestor.getMeasuredWidth()  * this.widthRatio)  - (double)pHoriz);
                        final double parentHeight = ancestorParams.height > 0 ? (((double)ancestorParams.height * this.heightRatio) - (double)pVertic) : (((double)ancestor.getMeasuredHeight() * this.heightRatio) - (double)pVertic);

                        // Only shrink the available space to a positive, smaller bound taken from the parent
                        availableHeight = (parentHeight > 0.0 && availableHeight > parentHeight) ? parentHeight : availableHeight;
                        availableWidth  = (parentWidth  > 0.0 && availableWidth  > parentWidth)  ? parentWidth  : availableWidth;
                    }

                    // Only the nearest matching ancestor is used, even when it has no layout
                    // params.
                    break;
                }
                
                ancestor = ancestor.getParent() instanceof View ? (View)ancestor.getParent() : null;
            }
        }
        
        Drawable d = getDrawable();
        
        if (d != null) {
            if (this.widthBound && this.heightBound) {
                final double drawW = (double)d.getIntrinsicWidth();
                final double drawH = (double)d.getIntrinsicHeight();

                if (drawW > 0.0 && drawH > 0.0) {
                    // The drawable is scaled to fit inside both available dimensions. Example:
                    // 300x200 available, 100x50 drawable gives scale = min(3, 4) = 3, so the result is
                    // 300x150 plus padding.
                    double scale = Math.min(Math.abs(availableWidth / drawW), Math.abs(availableHeight / drawH));
                    
                    // Adding 0.5 before the int cast rounds positive values to the nearest pixel.
                    // Padding is added back so that the specs cover the whole view.
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(pHoriz + (int)((drawW * scale) + 0.5), MeasureSpec.EXACTLY), 
                            MeasureSpec.makeMeasureSpec(pVertic + (int)((drawH * scale) + 0.5), MeasureSpec.EXACTLY)
                    );
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (this.widthBound) {
                final double drawW = (double)d.getIntrinsicWidth();

                if (drawW > 0.0) {
                    // The width spec is kept as given. The height is the drawable height scaled by
                    // availableWidth over the intrinsic width. Example: 200 available width and a
                    // 100x50 drawable give a height of 100 plus vertical padding.
                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(pVertic + (int)((((double)d.getIntrinsicHeight() * availableWidth) / drawW) + 0.5), MeasureSpec.EXACTLY)
                    );
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else  if (this.heightBound) {
                final double drawH = (double)d.getIntrinsicHeight();

                if (drawH > 0.0) {
                    // Mirror of the width case: the height spec is kept, and the width is the
                    // intrinsic width scaled by availableHeight over the intrinsic height.
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(pHoriz + (int)((((double)d.getIntrinsicWidth() * availableHeight) / drawH) + 0.5), MeasureSpec.EXACTLY), 
                            heightMeasureSpec
                    );
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                // With no axis bound, the view measures like a plain ImageView.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
