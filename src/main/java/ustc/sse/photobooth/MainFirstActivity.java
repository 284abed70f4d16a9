/*
 * Shows the start menu as four MyImageView tiles. onStart picks a random file from
 * Utils.FileFolderPath, crops it and sets it as the layout background. It then starts a thread
 * that posts message 0 to mHandler every 3 seconds, and the handler, on the UI thread, swaps the
 * beautify tile's picture for another random file. onStop clears the loop flag and interrupts that
 * thread. Only the beautify tile reacts to a click: it opens BeautyActivity and finishes this
 * screen.
 */
package ustc.sse.photobooth;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.LinearLayout;

import java.io.File;
import java.util.Random;

import ustc.sse.photobooth.beauty.BeautyActivity;
import ustc.sse.photobooth.util.Utils;
import ustc.sse.photobooth.util.control.MyImageView;

/*
 * 主Activity
 * 图像美化
 * 换背景
 * 图像匹配
 * 头脑风暴
 */
public class MainFirstActivity extends Activity implements MyImageView.OnViewClickListener {
	LinearLayout llMain;
	MyImageView btnBeautify,btnBackgroundMix,btnMatchPicture,btnCompletion ;
	/**
	 * Filled in onStart; the ticker starts only when this is non-null and non-empty, so the
	 * handler's nextInt bound is always positive.
	 */
	File[] files;
	Random r=new Random();
	Thread thread;
	/**
	 * Loop flag for the ticker; set true just before each thread starts and false in onStop.
	 */
	boolean shouldContinued=true;
	Runnable runnable=new Runnable() {
		@Override
		public void run() {
			while (shouldContinued) {
				try {
					// An interrupt from onStop ends the sleep early, but the message below is
					// still sent once more before the loop re-reads the flag.
					Thread.sleep(3000);
				} catch (InterruptedException e) {}
				mHandler.sendEmptyMessage(0);
			}
		}
	};
	
	/**
	 * A Handler built with no looper argument binds to the thread that creates it, here the UI
	 * thread, so handleMessage may touch views.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			File ff=files[r.nextInt(files.length)];
			// The shown bitmap is recycled before the next one is decoded, so both are not held at
			// once. Only the bounds are read first, so a file that is not a picture is skipped.
			BitmapFactory.Options bounds=new BitmapFactory.Options();
			bounds.inJustDecodeBounds=true;
			BitmapFactory.decodeFile(ff.getPath(), bounds);
			if (ff.isFile() && bounds.outWidth > 0) {
				((BitmapDrawable)btnBeautify.getDrawable()).getBitmap().recycle();
				System.gc();
				Bitmap bitmap = null;
				try {
					bitmap=BitmapFactory.decodeFile(ff.getPath());
					// The picture is stretched to the tile's content box, so aspect ratio is not
					// kept. For example, a 300x200 tile with 10 px padding on every side gives
					// 280x180.
					bitmap=Bitmap.createScaledBitmap(bitmap, btnBeautify.getWidth()-btnBeautify.getPaddingLeft()-btnBeautify.getPaddingRight(), btnBeautify.getHeight()-btnBeautify.getPaddingTop()-btnBeautify.getPaddingBottom(), true);
				} catch (OutOfMemoryError e) {
					// Retries after forcing collection and finalisation until a bitmap is
					// obtained. An OutOfMemoryError thrown inside this loop is not caught here.
					while(bitmap == null) {	
						System.gc();
						System.runFinalization();
						bitmap=BitmapFactory.decodeFile(ff.getPath());
						bitmap=Bitmap.createScaledBitmap(bitmap, btnBeautify.getWidth()-btnBeautify.getPaddingLeft()-btnBeautify.getPaddingRight(), btnBeautify.getHeight()-btnBeautify.getPaddingTop()-btnBeautify.getPaddingBottom(), true);
					}
				}
				btnBeautify.setImageBitmap(bitmap);
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_first);
        llMain=(LinearLayout)findViewById(R.id.llMain);
        btnBeautify=(MyImageView)findViewById(R.id.btnBeautify);
        btnBeautify.setOnClickIntent(this);
        btnBackgroundMix=(MyImageView)findViewById(R.id.btnBackgroundMix);
        btnBackgroundMix.setOnClickIntent(this);
        btnMatchPicture=(MyImageView)findViewById(R.id.btnMatchPicture);
        btnMatchPicture.setOnClickIntent(this);
        btnCompletion=(MyImageView)findViewById(R.id.btnCompletion);
        btnCompletion.setOnClickIntent(this);
	}

	protected void onStart() {
		// Shows a random picture from Utils.FileFolderPath as the background and starts the
		// ticker; nothing happens if the folder is missing or empty, or the pick is not a picture.
		File f=new File(Utils.FileFolderPath);
		if (f.exists()){
			files=f.listFiles();
			if (files != null && files.length > 0) {
				File ff=files[r.nextInt(files.length)];
				Bitmap bitmap=ff.isFile() ? BitmapFactory.decodeFile(ff.getPath()) : null;
				if (bitmap != null) {
					// Keeps the top-left three quarters of the picture; an 800x600 file gives a
					// 600x450 region starting at (0,0).
					bitmap=Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth()*3/4, bitmap.getHeight()*3/4);
					// setBackground exists only from API 16 (JELLY_BEAN), so older devices use
					// setBackgroundDrawable.
					if(Build.VERSION.SDK_INT< Build.VERSION_CODES.JELLY_BEAN) {
						llMain.setBackgroundDrawable(new BitmapDrawable(bitmap));
			        }else{
			        	llMain.setBackground(new BitmapDrawable(bitmap));
					}
					shouldContinued=true;
					thread=new Thread(runnable);
					thread.start();
				}
			}
		}
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		// thread stays null when onStart found no usable picture, so there is nothing to stop.
		if (thread!=null) {
			shouldContinued=false;
			thread.interrupt();	
		}	
		super.onStop();
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public void onViewClick(MyImageView v) {
		Intent intent=new Intent();
		switch (v.getId()) {
		case R.id.btnBeautify:
			// The static flag is set before the launch so BeautyActivity can read it. finish()
			// closes this menu, which triggers onStop and ends the ticker.
			BeautyActivity.isFirstIn=true;
			intent.setClass(MainFirstActivity.this, BeautyActivity.class);
			startActivity(intent);
			finish();
			break;

		// The other three tiles have no action.
		default:
			break;
		}
	}
}
