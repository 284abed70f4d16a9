/*
 * A ViewGroup of five 10x10 white dots that sweep across the screen in a loop. Each dot chains
 * three TranslateAnimations, 1 second each. The first eases from the dot's offset to 3/7 of the
 * screen width, the second crawls 50 px linearly, and the third eases off past the right edge. The
 * first is then restarted. Listeners carry the dot, its index and the first animation between
 * legs. The screen size read in the constructor fixes every distance.
 */
package ustc.sse.photobooth.util.control;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;

import java.util.ArrayList;

public class MyProgressBar extends ViewGroup {
	private ArrayList<View> ces = new ArrayList<View>();
	private int screenW, screenH;
	private AccelerateDecelerateInterpolator adinterpolator=new AccelerateDecelerateInterpolator();
	private LinearInterpolator lninterpolator=new LinearInterpolator();
	public MyProgressBar(Context context) {
		this(context, null);
	}

	public MyProgressBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MyProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		for (int i=0; i<5; i++) {
			CircleElement ce = new CircleElement(context);
			LayoutParams param = new LayoutParams(10, 10);
			param.width = 10;
			param.height = 10;
			ce.setLayoutParams(param);
			ces.add(ce);
			addView(ce);
		}
		// context must be an Activity, otherwise the cast throws ClassCastException.
		screenW = ((Activity)context).getWindowManager().getDefaultDisplay().getWidth();
		screenH = ((Activity)context).getWindowManager().getDefaultDisplay().getHeight();
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Every layout pass recreates and restarts all five animations; dot i starts (4-i) seconds
		// after the pass, so the last dot moves first.
		for (int i=0; i<5; i++) {
			CircleElement ce=(CircleElement)ces.get(i);
			// Places dot i at i*20 px from the left and 1 px down, 10 px tall. The animation
			// offsets below are added to this position.
			ce.layout(i*20, 1, screenW-i*20, 11);
			// Integer math with the multiplication first: screenW 1080 gives 3240/7 = 462.
			TranslateAnimation ta = new TranslateAnimation(i*20, screenW*3/7, 0, 0);
			ta.setInterpolator(adinterpolator);
			ta.setStartTime(AnimationUtils.currentAnimationTimeMillis()+(4-i)*1000);
			ta.setDuration(1000);
			TaAnimationListener taListener = new TaAnimationListener();
			taListener.i = i;
			taListener.ce = ce;
			ta.setAnimationListener(taListener);
			// startAnimation would reset the start time to the next frame; setAnimation keeps it.
			ce.setAnimation(ta);
		}
	}

	class TaAnimationListener implements Animation.AnimationListener {
		int i;
		public CircleElement ce;
		@Override
		public void onAnimationEnd(Animation arg0) {
			// Continues from where the first leg stopped; with screenW 1080 it moves from 462 to
			// 512.
			TranslateAnimation ta2 = new TranslateAnimation(screenW*3/7, screenW*3/7+50, 0, 0);
			ta2.setInterpolator(lninterpolator);
			ta2.setDuration(1000);
			Ta2AnimationListener taListener = new Ta2AnimationListener();
			taListener.am = arg0;
			// The first leg is kept so the cycle can restart from it after the third leg.
			taListener.i = i;
			taListener.ce = ce;
			ta2.setAnimationListener(taListener);
			ce.startAnimation(ta2);
		}
		@Override
		public void onAnimationRepeat(Animation arg0) {}
		@Override
		public void onAnimationStart(Animation arg0) {}
	}

	class Ta2AnimationListener implements Animation.AnimationListener {
		int i;
		public CircleElement ce;
		public Animation am;
		@Override
		public void onAnimationEnd(Animation arg0) {
			// Ends beyond the right edge; for dot 4 on a 1080 px screen the target is 1160.
			TranslateAnimation ta3 = new TranslateAnimation(screenW*3/7+50, screenW+i*20, 0, 0);
			ta3.setInterpolator(adinterpolator);
			ta3.setDuration(1000);
			ta3.setAnimationListener(new Animation.AnimationListener(){
				@Override
				public void onAnimationEnd(Animation arg0) {
					// startAnimation starts the first leg on the next frame, without the initial
					// (4-i) second delay. The dots stay staggered because each one restarts when
					// its own third leg ends.
					ce.startAnimation(am);
				}
				@Override
				public void onAnimationRepeat(Animation arg0) {}
				@Override
				public void onAnimationStart(Animation arg0) {}
			});
			ce.startAnimation(ta3);
		}
		@Override
		public void onAnimationRepeat(Animation arg0) {}
		@Override
		public void onAnimationStart(Animation arg0) {}
	}
}
