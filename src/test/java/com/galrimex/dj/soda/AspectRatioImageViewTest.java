/*
 * Robolectric tests of how AspectRatioImageView measures itself. Each test builds the view from an
 * attribute set, gives it a 200 by 100 bitmap, measures it with an exact width and an at-most
 * height, and checks the measured size. The cases are one bound axis, both axes bound, and a
 * parentId that no ancestor carries.
 */
package com.galrimex.dj.soda;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
    /**
     * axes is the bindAxes value as a layout file would spell it. No parentId is set here, so the
     * FrameLayout parent adds nothing to the result.
     */
    private AspectRatioImageView measure(String axes, int width, int height)
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.bindAxes, axes).build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        FrameLayout frame = new FrameLayout(activity);
        frame.addView(view);
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
        return view;
    }

    @Test
    public void sizesToTheDrawableRatioOnTheBoundAxis()
    {
        // With width 300 bound to a 2:1 drawable, height is 300 * 100 / 200 = 150, which fits
        // under the 1000 limit.
        AspectRatioImageView byWidth = measure("width", 300, 1000);
        assertEquals(300, byWidth.getMeasuredWidth());
        assertEquals(150, byWidth.getMeasuredHeight());

        // Both axes are bound within 300 wide and at most 100 high, so height 100 is the limit and
        // width shrinks to 100 * 200 / 100 = 200.
        AspectRatioImageView both = measure("width|height", 300, 100);
        assertEquals(200, both.getMeasuredWidth());
        assertEquals(100, both.getMeasuredHeight());
    }

    @Test
    public void stopsAtTheRootWhenNoAncestorCarriesTheParentId()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.bindAxes, "width")
                .addAttribute(R.attr.parentId, "@id/scrollview").addAttribute(R.attr.widthRatio, "0.5").build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        // As the content view, the view's ancestors are the activity's own frames, and none of
        // them carries the scrollview id.
        activity.setContentView(view);
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        // 150 is the same height the plain width-bound case gives, so a search that ends at the
        // root changes nothing here.
        assertEquals(150, view.getMeasuredHeight());
    }
}
