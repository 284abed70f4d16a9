/*
 * Checks the IsScrolling flag of MyHorizontalScrollView: it is expected to turn on once the strip
 * scrolls and stay on through a move event, clearing only when a new touch goes down.
 */
package ustc.sse.photobooth.util.control;

import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class MyHorizontalScrollViewTest {
	@Test
	public void isScrollingFromAScrollUntilTheNextTouchStarts() {
		MyHorizontalScrollView strip = new MyHorizontalScrollView(RuntimeEnvironment.getApplication());
		View content = new View(RuntimeEnvironment.getApplication());
		// Content five times wider than the 100-pixel strip, measured and laid out, leaves room
		// for scrollTo(40) to move the strip instead of being clamped to zero.
		content.setMinimumWidth(500);
		strip.addView(content);
		strip.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY));
		strip.layout(0, 0, 100, 50);
		assertFalse(strip.IsScrolling());
		strip.scrollTo(40, 0);
		assertTrue(strip.IsScrolling());
		strip.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 5, 5, 0));
		assertTrue(strip.IsScrolling());
		strip.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertFalse(strip.IsScrolling());
	}
}
