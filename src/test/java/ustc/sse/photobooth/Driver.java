package ustc.sse.photobooth;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Plays the user, the other apps (the camera) and the system's media store for the tests. */
public class Driver {
	/**
	 * Runs what the main looper holds. The loading overlay's dots animate without end, so the
	 * choreographer is paused: frames run only as the clock moves, here 50 ms at a time.
	 */
	public static void idle() {
		ShadowChoreographer.setPaused(true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	/** A touch event with one pointer at each (x, y) pair, sent to v. */
	public static void touch(View v, int action, float... xy) {
		int n = xy.length / 2;
		int[] ids = new int[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			ids[i] = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		MotionEvent e = MotionEvent.obtain(0, 0, action, n, ids, coords, 0, 1, 1, 0, 0, 0, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
		idle();
	}

	public static void tap(View v) {
		touch(v, MotionEvent.ACTION_DOWN, 5, 5);
		touch(v, MotionEvent.ACTION_UP, 5, 5);
	}

	/**
	 * The system's media store, which Robolectric lacks: it keeps a file:// uri as it is when
	 * Android scans the camera's EXTRA_OUTPUT, and keeps what is put in the gallery.
	 */
	public static class Gallery extends ContentProvider {
		public final List<ContentValues> images = new ArrayList<>();

		@Override public boolean onCreate() { return true; }
		@Override public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}
		@Override public Uri insert(Uri uri, ContentValues values) {
			images.add(values);
			return ContentUris.withAppendedId(uri, images.size());
		}
		@Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), "gallery" + uri.getLastPathSegment()),
					ParcelFileDescriptor.parseMode(mode));
		}
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 1; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri uri) { return null; }
	}

	public static Gallery gallery;

	/** Starts the app, taps Beautify and opens the editor that it starts. */
	public static Activity openEditor() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		gallery = Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
		Activity main = Robolectric.buildActivity(MainFirstActivity.class).setup().get();
		tap(main.findViewById(R.id.btnBeautify));
		Intent intent = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
				.setup().get();
	}

	/** A width x height picture: a colour gradient with a light square in the middle. */
	public static Bitmap picture(int width, int height) {
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++) {
				boolean square = Math.abs(x - width / 2) < width / 5 && Math.abs(y - height / 2) < height / 5;
				pixels[y * width + x] = square ? 0xFFE0E0D0 : 0xFF000000 | (x * 200 / width + 20) << 16 | (y * 200 / height + 30) << 8 | 90;
			}
		return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
	}

	/** The camera: writes a picture where the request's EXTRA_OUTPUT says and answers RESULT_OK. */
	public static void answerCamera(Activity editor, Bitmap photo) throws Exception {
		ShadowActivity.IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
		File out = new File(((Uri) request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		try (FileOutputStream stream = new FileOutputStream(out)) {
			photo.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
		shadowOf(editor).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
		idle();
	}
}
