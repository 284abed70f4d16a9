/*
 * An ImageView that tilts and shrinks while pressed, fires a custom click callback on release and
 * draws an optional caption. ACTION_DOWN records the touch point and posts SCALE_BEGIN, which
 * tilts 15 degrees toward the touched third. ACTION_UP posts SCALE_END, which restores the view
 * and calls the listener. beginScale builds the shared matrix from a Camera rotation around the
 * content centre set in onLayout. onDraw applies the same matrix to the caption.
 */
package ustc.sse.photobooth.util.control;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class MyImageView extends ImageView {

	private Camera cam = new Camera();
	private Matrix matrix = new Matrix();
	/**
	 * Content size with padding removed, and half of it, recomputed only when layout changes.
	 */
	private int mWidth, mHeight;
	private int mouseX, mouseY;
	private int mCenterWidth, mCenterHeight;
	private float mMinScale = 0.95f;
	private static final int SCALE_BEGIN = 0;
	private static final int SCALE_END = 1;
	Paint paint=new Paint();
	private OnViewClickListener mOnViewClickListener;
	private String text;
	
	class Rotation {
		public Rotation() {
			angleX = 0;
			angleY = 0;
			angleZ = 0;
		}
		public Rotation(int x, int y) {
			angleX = x; angleY = y;
		}
		int angleX;
		int angleY;
		int angleZ;
	}
	private Handler mScaleHandler = new Handler() {
		private float s;
		private Rotation org = new Rotation();
		@Override
		public void handleMessage(Message msg) {
			matrix.set(getImageMatrix());
			switch (msg.what) {
			case SCALE_BEGIN:
				// The fourth root of 0.95 is about 0.987, so a press shrinks the view by roughly
				// 1.3%.
				s = (float) Math.sqrt(Math.sqrt(mMinScale));
				// With mWidth 300, x above 200 gives 15 and x below 100 gives -15. The middle
				// third keeps the last value, which is 0 after a release.
				if (mouseX > mWidth*2/3) {
					org.angleY = 15;
				} else if (mouseX < mWidth/3) {
					org.angleY = -15;
				}

				if (mouseY < mHeight/3) {
					org.angleX = 15;
				} else if (mouseY > mHeight*2/3) {
					org.angleX = -15;
				}
				beginScale(matrix, s, org);
				break;
			case SCALE_END:
				// Release restores scale 1 with no tilt, and then fires the click.
				s = 1f;
				org.angleX = 0;
				org.angleY = 0;
				beginScale(matrix, s, org);
				//执行点击事件
	            if(mOnViewClickListener!=null){
	                mOnViewClickListener.onViewClick(MyImageView.this);
	            }
	            break;
			}
		}
	};

	public MyImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		paint.setColor(Color.WHITE);
		paint.setTextSize(30);
        try{
        	// A null attrs from the one-argument constructor, or a missing "Text" attribute
        	// (resource id 0), throws, and the exception is swallowed, so text stays null.
        	text=context.getResources().getText(attrs.getAttributeResourceValue(null, "Text", 0)).toString();
        }catch (Exception e) {
		}
	}

	public MyImageView(Context context) {
		this(context, null);
	}

	public MyImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public void SetText(String text) {
		this.text=text;
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (changed) {
			// For example, a 200 px wide view with 10 px padding on each side gives mWidth 180 and
			// a centre of 90.
			mWidth = getWidth() - getPaddingLeft() - getPaddingRight();
			mHeight = getHeight() - getPaddingTop() - getPaddingBottom();
			mCenterWidth = mWidth / 2;
			mCenterHeight = mHeight / 2;
			BitmapDrawable bd = (BitmapDrawable) getDrawable();
			if (bd != null)
				bd.setAntiAlias(true);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mouseX = (int) event.getX();
			mouseY = (int) event.getY();
			mScaleHandler.sendEmptyMessage(SCALE_BEGIN);
			break;
		case MotionEvent.ACTION_MOVE:
			// Any move snaps the view back to no tilt and full scale. A drag still ends in
			// SCALE_END, so the listener still fires.
			beginScale(matrix, 1f, new Rotation());
			break;
		case MotionEvent.ACTION_UP:
			mScaleHandler.sendEmptyMessage(SCALE_END);
			break;
		}
		// Returning true for every event keeps the whole gesture here. super.onTouchEvent is not
		// called, so the standard click handling never runs.
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The caption is drawn under the same tilt and scale as the image.
		canvas.concat(matrix);
		if (text!=null) {
			canvas.drawText(text, 15, mHeight-10, paint);
		}
	}

	/**
	 * 执行各次缩放
	 */
	private synchronized void beginScale(Matrix matrix, float scale, Rotation org) {
		// The Camera rotation turns about the origin; the pre and post translations move that
		// pivot to the content centre. postScale comes last, so scaling is about the top-left
		// corner, not the centre. ImageView follows this matrix only when its scale type is
		// MATRIX.
		cam.save();
		cam.rotate(org.angleX, org.angleY, org.angleZ);
		cam.getMatrix(matrix);
		cam.restore();
		// 将图片按比例缩放
		matrix.preTranslate(-mCenterWidth, -mCenterHeight);
		matrix.postTranslate(mCenterWidth, mCenterHeight);
		matrix.postScale(scale, scale);
		setImageMatrix(matrix);
	}

	/**
	 * 组件点击监听接口
	 */
    public interface OnViewClickListener{
        public void onViewClick(MyImageView v);
    }

    /**
     * Holds one listener, replaced on each call; null turns the click off.
     */
    public void setOnClickIntent(OnViewClickListener onViewClickListener){
    	mOnViewClickListener=onViewClickListener;
    }
}
