package ustc.sse.photobooth.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/*工具类*/
public class Utils {
	/**
	 * The app's picture folder: saved pictures go here and the main screen shows them.
	 */
	public static final String FileFolderPath = Environment.getExternalStorageDirectory().getPath() + "/photobooth/";
	/**
	 * The camera writes its photo here; MainFirstActivity skips this folder with isFile.
	 */
	public static final String FileTmpFolderPath = FileFolderPath + "tmp/";

	/**
	 * Decodes the file subsampled by a power of two, no smaller than it needs to be to fill
	 * width x height, and never scaled up.
	 */
	public static Bitmap GetBitmapFromFile(File f, int width, int height) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(f.getPath(), opts);
		int sample = 1;
		while (opts.outWidth / (sample * 2) >= width && opts.outHeight / (sample * 2) >= height) {
			sample *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		return BitmapFactory.decodeFile(f.getPath(), opts);
	}

	/**
	 * The bitmap's ARGB pixels, row by row.
	 */
	public static int[] BitmapToArray(Bitmap bitmap) {
		int width = bitmap.getWidth(), height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		return pixels;
	}

	/**
	 * Saves the bitmap as a new JPEG in FileFolderPath and tells the media scanner. Returns the
	 * file's path, or null when it can't be written.
	 */
	public static String SaveBitmap(Bitmap bitmap, Context context) {
		File dir = new File(FileFolderPath);
		dir.mkdirs();
		try {
			File f = File.createTempFile("photobooth", ".jpg", dir);
			FileOutputStream out = new FileOutputStream(f);
			try {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			} finally {
				out.close();
			}
			context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(f)));
			return f.getPath();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
