/*
 * Draws a white, anti-aliased dot of radius 5 centred at (5,5), filling a 10x10 box. MyProgressBar
 * lays out five of these as its moving dots.
 */
package ustc.sse.photobooth.util.control;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class CircleElement extends View {
	private Paint mPaint = new Paint();

	public CircleElement(Context context) {
		this(context, null);
	}

	public CircleElement(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CircleElement(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mPaint.setAntiAlias(true);
		mPaint.setColor(Color.WHITE);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The position and radius are fixed and do not follow the view's size, so a view narrower
		// than 10 px clips the dot.
		canvas.drawCircle(5, 5, 5, mPaint);
	}
}
