/*
 * ImageView that sizes itself to its drawable's aspect ratio. The constructor reads an adjust bit
 * set, an optional ancestor view id and two ratios. onMeasure first takes the allowed content size
 * from the measure specs minus padding, then may shrink it to a fraction of a matching ancestor's
 * size. It then passes exact specs derived from the drawable's intrinsic size to ImageView. When
 * there is no drawable, or the needed intrinsic dimension is not positive, it measures as a plain
 * ImageView.
 */
package com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final boolean adjustHeightToWidth;
    private final boolean adjustWidthToHeight;
    private final int parentViewId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // Bit 1 makes the height follow the width and bit 2 makes the width follow the height. A
        // value of 3 fits the image inside both limits, and the default of 0 turns adjusting off.
        adjustHeightToWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
        adjustWidthToHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
        // A value of -1 means no ancestor is used to limit the size.
        parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentView, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
        a.recycle();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        final int paddingWidth = this.getPaddingLeft() + this.getPaddingRight();
        final int paddingHeight = this.getPaddingTop() + this.getPaddingBottom();

        double allowedWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double allowedHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

        // Limit the available size by a scaled size of the given ancestor view
        if (parentViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            ViewParent curV = getParent();
            // Walks up the parent chain to the first view whose id matches, then stops. If no
            // ancestor matches, the allowed size stays as it was.
            while (curV != null) {
                if (curV instanceof View && ((View) curV).getId() == parentViewId) {
                    final View curView = (View) curV;
                    final ViewGroup.LayoutParams curLayoutParams = curView.getLayoutParams();
                    final double width;
                    final double height;
                    if (curLayoutParams != null) {
                        // A positive layout width is a fixed pixel size. Other values, such as
                        // match or wrap, fall back to the ancestor's last measured width. Example:
                        // width 400, ratio 0.5 and padding 20 give 400*0.5-20 = 180.
                        if (curLayoutParams.width > 0)
                            width = (double)curLayoutParams.width * widthRatio - paddingWidth;
                        else
                            width = (double)curView.getMeasuredWidth() * widthRatio - paddingWidth;

                        if (curLayoutParams.height > 0)
                            height = (double)curLayoutParams.height * heightRatio - paddingHeight;
                        else
                            height = (double)curView.getMeasuredHeight() * heightRatio - paddingHeight;
                    } else {
                        width = -1;
                        height = -1;
                    }

                    // The limit only shrinks the allowed size and never enlarges it. Results that
                    // are zero or negative are ignored.
                    if (width > 0.0 && allowedWidth > width)
                        allowedWidth = width;
                    if (height > 0.0 && allowedHeight > height)
                        allowedHeight = height;

                    break;
                }
                curV = curV.getParent();
            }
        }

        final Drawable d = this.getDrawable();

        if (d != null) {
            if (adjustHeightToWidth && adjustWidthToHeight) {
                final double iw = d.getIntrinsicWidth();
                final double ih = d.getIntrinsicHeight();

                if (iw > 0.0 && ih > 0.0) {
                    // Fits the image inside the allowed box and keeps its ratio. Example:
                    // intrinsic 200x100 in an allowed 300x300 gives factor min(1.5, 3) = 1.5, so
                    // the content is 300x150 and the padding is then added. The +0.5 rounds to the
                    // nearest pixel.
                    final double factor = Math.min(Math.abs(allowedWidth/iw), Math.abs(allowedHeight/ih));

                    final int width = (int)(iw * factor + 0.5) + paddingWidth;
                    final int height = (int)(ih * factor + 0.5) + paddingHeight;

                    super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustHeightToWidth) {
                final double iw = d.getIntrinsicWidth();
                if (iw > 0.0) {
                    final double ih = d.getIntrinsicHeight();
                    // The width spec passes through unchanged and only the height is forced.
                    // Example: allowed width 300 with intrinsic 200x100 gives a height of
                    // 300*100/200 = 150.
                    final double height = allowedWidth * ih / iw;

                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (height + 0.5) + paddingHeight,
                            MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustWidthToHeight) {
                final double ih = d.getIntrinsicHeight();
                if (ih > 0.0) {
                    final double iw = d.getIntrinsicWidth();
                    // The mirror of the height case. Example: allowed height 150 with intrinsic
                    // 200x100 gives a width of 150*200/100 = 300.
                    final double width = allowedHeight * iw / ih;

                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (width + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            // With no drawable there is no ratio to keep, so the specs pass through unchanged.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
