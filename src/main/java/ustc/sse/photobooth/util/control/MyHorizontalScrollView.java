package ustc.sse.photobooth.util.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * Horizontal strip that remembers whether it has scrolled since the current touch began, so a
 * tap that ends a scroll is not taken as a selection.
 */
public class MyHorizontalScrollView extends HorizontalScrollView {
	private boolean isScrolling;

	public MyHorizontalScrollView(Context context) {
		this(context, null);
	}

	public MyHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// A new touch starts with no scroll behind it.
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			isScrolling = false;
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		isScrolling = true;
	}

	public boolean IsScrolling() {
		return isScrolling;
	}
}
