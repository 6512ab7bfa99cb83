/*
 * Each case measures a view holding a 200 by 100 drawable, a 2:1 ratio, with one adjust mode. It
 * then checks that the side left open is derived from the fixed one.
 */
package com.Zendanex.turkeymusic;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /**
     * The adjust attribute goes through an attribute set, as it would from layout XML.
     */
    private static AspectRatioImageView measured(String adjust, int widthSpec, int heightSpec) {
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust).build());
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(200);
        image.setIntrinsicHeight(100);
        view.setImageDrawable(image);
        view.measure(widthSpec, heightSpec);
        return view;
    }

    @Test
    public void sizesOneSideFromTheOtherByTheDrawablesRatio() {
        // A width fixed at 300 gives a height of 300 * 100 / 200 = 150, well under the 1000 limit.
        AspectRatioImageView tall = measured("heightFromWidth",
                MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        assertEquals(300, tall.getMeasuredWidth());
        assertEquals(150, tall.getMeasuredHeight());

        // A height fixed at 50 gives a width of 50 * 200 / 100 = 100.
        AspectRatioImageView wide = measured("widthFromHeight",
                MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(50, MeasureSpec.EXACTLY));
        assertEquals(100, wide.getMeasuredWidth());
        assertEquals(50, wide.getMeasuredHeight());

        // Both sides, in a vertically scrolling parent, which leaves the height unspecified
        AspectRatioImageView scrolled = measured("heightFromWidth|widthFromHeight",
                MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // The exact width of 300 still yields a height of 150.
        assertEquals(300, scrolled.getMeasuredWidth());
        assertEquals(150, scrolled.getMeasuredHeight());
    }
}
