/*
 * Stand-in for Circle-Progress-View (at.grabner.circleprogress, not served): an arc for the value
 * against the maximum with the value in the middle (as a percentage when the unit is shown), or a
 * turning arc while it spins.
 */
package at.grabner.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgressView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private float value;
    private float maxValue = 100;
    private boolean unitVisible;
    private boolean spinning;

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setValue(float value) {
        this.value = value;
        spinning = false;
        invalidate();
    }

    /**
     * Sets the value at once in this stub, with no animation, unlike the library, which animates
     * the arc toward the new value.
     */
    public void setValueAnimated(float value) {
        setValue(value);
    }

    public void setMaxValue(float maxValue) {
        this.maxValue = maxValue;
        invalidate();
    }

    public void setUnitVisible(boolean unitVisible) {
        this.unitVisible = unitVisible;
        invalidate();
    }

    public void spin() {
        spinning = true;
        invalidate();
    }

    public void stopSpinning() {
        spinning = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = getWidth() / 12f;
        bounds.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(Color.LTGRAY);
        canvas.drawOval(bounds, paint);
        paint.setColor(Color.rgb(0x3F, 0x51, 0xB5));
        if (spinning) {
            canvas.drawArc(bounds, (SystemClock.uptimeMillis() / 3) % 360, 90, false, paint);
            postInvalidateDelayed(16);
            return;
        }
        float fraction = maxValue > 0 ? Math.min(value / maxValue, 1) : 0;
        canvas.drawArc(bounds, -90, 360 * fraction, false, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.DKGRAY);
        paint.setTextSize(getHeight() / 5f);
        paint.setTextAlign(Paint.Align.CENTER);
        String text = unitVisible ? Math.round(100 * fraction) + "%" : String.valueOf((int) value);
        canvas.drawText(text, getWidth() / 2f, getHeight() / 2f - (paint.ascent() + paint.descent()) / 2, paint);
    }
}
