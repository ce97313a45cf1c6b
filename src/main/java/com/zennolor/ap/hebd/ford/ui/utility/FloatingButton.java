/*
 * A custom View that paints a round button in code: a filled and stroked circle centred on one
 * corner, wrapped text, and an optional icon. setContent stores the corner choice, text and icon
 * resource, then invalidates. onDraw resizes the view to 101x100 dp and draws the circle. It then
 * lays out the text with StaticLayout at offsets chosen by alignment and line count, and finally
 * decodes, scales and draws the icon. One Paint is reused for the circle, stroke and icon, so each
 * step sets the style it needs first.
 */
package com.zennolor.ap.hebd.ford.ui.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import com.zennolor.dokodemodiga.R;

public class FloatingButton extends View {
    public final int size = 100;
    /**
     * Picks the corner that holds the circle's centre: 0 is bottom-left, 2 is top-right, 3 is
     * bottom-right, and any other value is top-left.
     */
    private int alignment = 0;
    private String text = "";
    /**
     * Zero means no icon, and it also switches the text to the wrap width and offsets used without
     * an icon.
     */
    private int iconResId = 0;
    private Paint paint;

    public FloatingButton(Context context) {
        super(context);
        paint = new Paint();
    }

    public FloatingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
    }

    public FloatingButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint = new Paint();
    }

    /**
     * Converts dp to pixels with the display density and writes them into the current layout
     * params, which must already exist, so the view needs a parent first. Example: at density 2,
     * 101x100 dp becomes 202x200 px; the casts drop fractions.
     */
    private void setSizeDp(int width, int height) {
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        int vWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float)width, getResources().getDisplayMetrics());
        int vHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float)height, getResources().getDisplayMetrics());
        layoutParams.width = vWidth;
        layoutParams.height = vHeight;
        setLayoutParams(layoutParams);
        invalidate();
    }

    /**
     * text must not be null, since onDraw reads its length.
     */
    public void setContent(int alignment, String text, int resourceId) {
        this.alignment = alignment;
        this.text = text;
        this.iconResId = resourceId;
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        setSizeDp(101, 100);

        int fillColor = android.support.v4.content.ContextCompat.getColor(this.getContext(), R.color.floating_button);
        paint.setColor(fillColor);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);

        // Circle centre and radius
        int x = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
        int y = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
        // With a 99 dp radius around a point 1 dp from each edge, only about a quarter of the
        // circle falls inside the 101x100 dp view.
        int radius = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 99, getResources().getDisplayMetrics());

        // Configure location
        switch(alignment) {
            default:
                break;
            // Moves x to the right edge and keeps y at 1 dp, giving the top-right corner.
            case 2:
                x = getWidth();
                break;
            // Sets x to the right edge, then falls through into case 0, which moves y to the
            // bottom edge, giving the bottom-right corner.
            case 3:
                x = getWidth();
            case 0:
                y = getHeight();
                break;
        }
        canvas.drawCircle(x, y, radius, paint);

        // draw stroke
        int strokeColor = android.support.v4.content.ContextCompat.getColor(this.getContext(), R.color.menu_blue1);
        // The stroke uses the same centre and radius as the fill. A stroke is centred on its path,
        // so half of the 2 dp width lies outside the filled area.
        int strokeWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(strokeColor);
        canvas.drawCircle(x, y, radius, paint);

        // 텍스트를 렌더링하러가쟈
        int fontSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());

        // These settings persist on the shared paint and apply to the later drawBitmap call. The
        // text itself is drawn with its own TextPaint.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(android.support.v4.content.ContextCompat.getColor(this.getContext(), R.color.white));
        paint.setTypeface(Typeface.DEFAULT_BOLD);

        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(android.support.v4.content.ContextCompat.getColor(this.getContext(), R.color.white));
        textPaint.setTextSize(fontSize);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        /* Configure text style here ! */

        StaticLayout staticLayout;
        int left, top;
        if (this.iconResId == 0) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Without an icon, the text wraps at five sixths of the canvas width, for example
                // 250 px on a 300 px canvas. API 23 and later use the builder; older versions use
                // the constructor with the same settings.
                staticLayout = StaticLayout.Builder.obtain(text, 0, text.length(), textPaint, canvas.getWidth () * 5 / 6)
                        .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                        .setLineSpacing(0.0f, 1.0f)
                        .setIncludePad(true)
                        .build();
            } else {
                staticLayout = new StaticLayout(text, textPaint, canvas.getWidth () * 5 / 6, Layout.Alignment.ALIGN_NORMAL, 1, 0, true);
            }
            // Paired with the restore after the layout is drawn, so the translate does not shift
            // the icon drawn afterward.
            canvas.save();
            if(alignment == 3) {
                left = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
            } else {
                left = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
            }
            // The text offsets are fixed dp values; alignment 3 shifts the text further right than
            // the other alignments.
            top = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 55, getResources().getDisplayMetrics());
        } else {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // With an icon, the text wraps at eleven fifteenths of the canvas width, for
                // example 220 px on a 300 px canvas.
                staticLayout = StaticLayout.Builder.obtain(text, 0, text.length(), textPaint, canvas.getWidth() * 11 / 15)
                        .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                        .setLineSpacing(0.0f, 1.0f)
                        .setIncludePad(true)
                        .build();
            } else {
                staticLayout = new StaticLayout(text, textPaint, canvas.getWidth() * 11 / 15, Layout.Alignment.ALIGN_NORMAL, 1, 0, true);
            }
            canvas.save();
            // Single-line text sits lower (35 dp) than wrapped text (25 dp). The icon offsets
            // below branch on the same line count.
            if(staticLayout.getLineCount() == 1) {
                if(alignment == 3) {
                    left = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
                } else {
                    left = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
                }
                top =  (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35, getResources().getDisplayMetrics());
            } else {
                if(alignment == 3) {
                    left = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
                } else {
                    left = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
                }
                top = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, getResources().getDisplayMetrics());
            }
        }

        canvas.translate(left, top);
        staticLayout.draw(canvas);
        canvas.restore();

        // Draw the icon
        int icon_size = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
        if(this.iconResId != 0) {
            // The resource is decoded again on every draw, and it must decode to a bitmap, since
            // its width is read right away.
            Bitmap src = BitmapFactory.decodeResource(getResources(), this.iconResId);
            int img_width = src.getWidth();
            int img_height = src.getHeight();

            // Scales uniformly so the bitmap's width becomes 40 dp and its height keeps its
            // proportion. Example: a 96 px wide source at density 2 gets a scale of 80 / 96, about
            // 0.83.
            float scale = ((float)icon_size)/img_width;
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            Bitmap resized = Bitmap.createBitmap(src, 0, 0, img_width, img_height, matrix, true);
            // createBitmap may return the source itself when no change is needed, so the source is
            // recycled only when a new bitmap was made.
            if (resized != src) {
                src.recycle();
            }
            int img_sx, img_sy;
            // The icon offsets follow the text's line count, keeping icon and text in the same
            // relative positions.
            if(staticLayout.getLineCount() == 1) {
                if(alignment == 3) {
                    img_sx = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 33, getResources().getDisplayMetrics());
                } else {
                    img_sx = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, getResources().getDisplayMetrics());
                }
                img_sy = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 51, getResources().getDisplayMetrics());
            } else {
                if(alignment == 3) {
                    img_sx = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 37, getResources().getDisplayMetrics());
                } else {
                    img_sx = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, getResources().getDisplayMetrics());
                }
                img_sy = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 54, getResources().getDisplayMetrics());
            }

            canvas.drawBitmap(resized, img_sx, img_sy, paint);
            // Recycled right after drawing because a fresh copy is decoded on the next draw.
            resized.recycle();
        }
    }
}
