/*
 * Stand-in for android.support.v7.app.MediaRouteButton (library com.android.support:mediarouter-v7, not to be had
 * here): the cast button of the action bar. It draws its remote indicator, a plain cast icon kept in the private
 * field mRemoteIndicator (MuzigridMediaRouteButton recolours it by reflection). It is clickable; CastButtonFactory
 * gives it the click that starts or ends a cast session.
 */
package android.support.v7.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class MediaRouteButton extends View {

    private Drawable mRemoteIndicator;

    public MediaRouteButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mRemoteIndicator = new CastIcon();
        // Unlike the library's button, which opens a route chooser dialog on click, this one does
        // nothing until CastButtonFactory gives it a click listener.
        setClickable(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) (48 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight(), half = Math.min(w, h) / 4;
        mRemoteIndicator.setBounds(w / 2 - half, h / 2 - half, w / 2 + half, h / 2 + half);
        mRemoteIndicator.draw(canvas);
    }

    /** A cast icon: a screen frame open at its lower left corner, with waves from that corner. */
    private static class CastIcon extends Drawable {
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        CastIcon() {
            mPaint.setColor(0xFF333333);
            mPaint.setStyle(Paint.Style.STROKE);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            float u = b.width() / 12f, left = b.left + u, bottom = b.bottom - 2 * u;
            mPaint.setStrokeWidth(u);
            Path frame = new Path();
            frame.moveTo(left, b.top + 5 * u);
            frame.lineTo(left, b.top + 2 * u);
            frame.lineTo(b.right - u, b.top + 2 * u);
            frame.lineTo(b.right - u, bottom);
            frame.lineTo(left + 5 * u, bottom);
            canvas.drawPath(frame, mPaint);
            for (int i = 1; i <= 3; i++) {
                float r = 1.4f * u * i;
                canvas.drawArc(new RectF(left - r, bottom - r, left + r, bottom + r), -90, 90, false, mPaint);
            }
        }

        @Override
        public void setAlpha(int alpha) {
            mPaint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            mPaint.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
