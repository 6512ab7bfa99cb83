package com.Zendanex.turkeymusic;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that can size one dimension from the other using the drawable's intrinsic aspect
 * ratio. It can also cap its size by an ancestor's size scaled by multipliers from XML.
 */
public class AspectRatioImageView extends ImageView {

    private final boolean adjustHeightFromWidth, adjustWidthFromHeight;
    private final double heightRatio, widthRatio;
    private final int boundsViewId;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // The adjust attribute is a bit mask: bit 1 enables height-from-width and bit 2 enables
        // width-from-height. A value of 3 enables both, and 0 keeps plain ImageView measuring.
        adjustHeightFromWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
        adjustWidthFromHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
        boundsViewId = a.getResourceId(R.styleable.AspectRatioImageView_sizeBoundsView, -1);		// View ID (or -1) of the view to use to constrain maximum size

        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);	// Multiplier for the width of the new bounds
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);	// Multiplier for the height of the new bounds
        // Must come after every read, since the TypedArray cannot be used once recycled.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int pad_hor = getPaddingLeft() + getPaddingRight();
        int pad_ver = getPaddingTop() + getPaddingBottom();

        // These bounds exclude padding; padding is added back when the final specs are built.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - pad_hor;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - pad_ver;

        // If we were given a view ID to use to constrain our max bounds, grab it and try to use it
        if(boundsViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0) ) {
            View boundsFromView = null;     // View with the width/height we're to use as our maximum bounds

            ViewParent vp = this.getParent();
            // Only ancestors are searched, never siblings. The walk ends at the root, whose parent
            // is not a View.
            while(vp instanceof View) {     // Start walking up the parents until we find the view to use
                if(((View)vp).getId() == boundsViewId) {    // We found it
                    boundsFromView = ((View)vp);
                    break;
                }
                vp = vp.getParent();
            }

            if(boundsFromView != null) {
                // Try to get either the view's LayoutParams width or current actual width
                ViewGroup.LayoutParams lp = boundsFromView.getLayoutParams();
                if(lp != null) {
                    /** Scale the view's LayoutParams size, or its measured size when the
                     * LayoutParams give none, using the multipliers from the XML layout.
                     */
                    final double bw = ( (lp.width > 0) ? ((double)lp.width) : ((double)boundsFromView.getMeasuredWidth()) ) * widthRatio;
                    final double bh = ( (lp.height > 0) ? ((double)lp.height) : ((double)boundsFromView.getMeasuredHeight()) ) * heightRatio;

                    // Now subtract our own padding from the bounds width, and that's our result
                    final double w = bw - pad_hor, h = bh - pad_ver;

                    // Only if the above calculations succeeded in non-zero positive values,
                    // use them instead of the passed-in width/height specs.
                    if(w > 0 && maxWidth > w) {
                        maxWidth = w;
                    }
                    if(h > 0 && maxHeight > h) {
                        maxHeight = h;
                    }
                }
            }
        }

        // Now try use the ImageView's actual image width/height,
        // but now do some scaling against the max bounds we calculated above
        boolean setMeasuredDimension = false;

        final Drawable d = getDrawable();
        if (d != null) {
            if (adjustHeightFromWidth && adjustWidthFromHeight) {
                /** This mode will scale both width AND height against the maximum
                 * When possible, it retains the image's aspect ratio.
                 * It will always do the math for both, and will then use the smaller value.
                 * Compute the aspect ratio.
                 * Avoid divide by zero errors too.
                 */
                final double w = d.getIntrinsicWidth(), h = d.getIntrinsicHeight();
                // Drawable 200x100 with bounds 300x300 gives ratio min(1.5, 3) = 1.5, so it
                // measures 300x150 plus padding. Adding 0.5 before the int cast rounds to the
                // nearest pixel.
                if(w > 0 && h > 0) {
                    // An UNSPECIFIED height (a vertically scrolling parent gives one of size 0)
                    // bounds nothing, so the width alone sets the ratio.
                    final double ratio = (heightMode == MeasureSpec.UNSPECIFIED) ? Math.abs(maxWidth / w)
                            : Math.min(Math.abs(maxWidth / w), Math.abs(maxHeight / h));

                    super.onMeasure(
                        MeasureSpec.makeMeasureSpec((int)( 0.5 + (w*ratio) ) + pad_hor, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec((int)( 0.5 + (h*ratio) ) + pad_ver, MeasureSpec.EXACTLY) );
                    setMeasuredDimension = true;
                }
            }
            else if (adjustHeightFromWidth) {
                /** This mode scales the height from the width so that the aspect ratio is maintained.
                 */
                final double w = d.getIntrinsicWidth();
                if(w > 0) {
                    // The width spec passes through unchanged and only the height is forced
                    // EXACTLY. With maxWidth 300 and a 200x100 drawable, the height is 150 +
                    // pad_ver.
                    super.onMeasure(widthMeasureSpec,
                        MeasureSpec.makeMeasureSpec((int)( 0.5 + maxWidth * d.getIntrinsicHeight() / w ) + pad_ver,
                        MeasureSpec.EXACTLY) );
                    setMeasuredDimension = true;
                }
            }
            else if (adjustWidthFromHeight) {
                // Like above, only provide the opposite dimension scaling
                final double h = d.getIntrinsicHeight();
                if(h > 0) {
                    super.onMeasure(
                        MeasureSpec.makeMeasureSpec((int)( 0.5 + maxHeight * d.getIntrinsicWidth() / h ) + pad_hor,
                        MeasureSpec.EXACTLY), heightMeasureSpec);

                    setMeasuredDimension = true;
                }
            }
        }

        // Reached when there is no drawable, no flag is set, or the intrinsic size is not positive
        // (for example -1 when unknown).
        if(!setMeasuredDimension) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
