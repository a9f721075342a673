package com.pelnotra.audioplayer.chromecastaudio.free;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * A rotary knob image that turns through 270 degrees and reports its value to a KnobListener.
 */
public class Knob extends ImageView {
	public interface KnobListener {
		public void onKnobChanged(int value);
	}

	private float angle = 0, theta_old = 0;
	private int min = 0, max = 100;

	public Knob(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	public Knob(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public Knob(Context context) {
		super(context);
		initialize();
	}

	public void setMin(int min) {
		this.min = min;
	}

	public void setMax(int max) {
		this.max = max;
	}

	// Changes the rotation angle of the knob image.
	public void setValue(int value) {
		// This maps a value onto a 0 to 270 degree sweep, so max must not be 0. For example, 50
		// with max 100 gives 135 degrees. The min value is never used.
		angle = (float) value * 270 / max;
		invalidate();
	}

	private KnobListener listener;
	public void setKnobListener(KnobListener l) {
		listener = l;
	}

	
	private float getTheta(float x, float y) {
		// Vector from the view's center to the touch point
		float sx = x - 	(getWidth()/ 2.0f);
		float sy = y - (getHeight()/ 2.0f) ;

		float length = (float) Math.sqrt(sx * sx + sy * sy);

		// Normalize
		float nx = sx / length;
		float ny = sy / length;
		
		// Calculate the theta angle
		float thetaDeg = (float) Math.atan2(ny, nx) * 57.29578f;

		// Make it 0-360 going in increasing order clock-wise on the unit circle
		if (thetaDeg < 0)
			thetaDeg = 360 + thetaDeg;
		else if (thetaDeg > 270) {
			thetaDeg = 270;
		}

		return thetaDeg;
	}


	public void initialize() {
		setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				float x = event.getX(0);
				float y = event.getY(0);
				float theta = getTheta(x,y);
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
					// A finger going down, the first or a second one, resets theta_old, so the
					// first move compares against where this touch began.
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_POINTER_DOWN:
						theta_old = theta;	
						break;
					case MotionEvent.ACTION_MOVE: {
						invalidate();
						float delta_theta = theta - theta_old;
						theta_old = theta;
						// Crossing 0/360 degrees is a short step, not a turn of about 360 the other
						// way.
						if (delta_theta > 180) delta_theta -= 360;
						else if (delta_theta < -180) delta_theta += 360;
						// Only the direction of travel counts: each move event turns the knob by
						// exactly 6 degrees, however far the finger went; no travel, no turn.
						int direction = delta_theta > 0 ? 1 : delta_theta < 0 ? -1 : 0;
						angle += direction * 6;
						// Keep angle within bounds.
						if(angle > 270) angle = 270;
						if(angle < 0) angle = 0;
						// Keep the knob listener updated with the change
						notifyListener((int)angle * max / 270);
						break;
					}
				}
				return true;
			}
		});
	}
	private void notifyListener(int value){
		if(listener != null){
			listener.onKnobChanged(value);
		}
	}

	@Override protected void onDraw(Canvas c) {
		// Rotate the canvas with the current rotation
		c.rotate(angle, getWidth() / 2, getHeight() / 2);
		super.onDraw(c);
	}
}
