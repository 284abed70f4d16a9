/*
 * Checks three Utils image helpers under Robolectric: decoding a file at reduced size, flattening
 * a bitmap into an ARGB int array, and saving a bitmap as a JPEG in Utils.FileFolderPath,
 * including the broadcast sent for it.
 */
package ustc.sse.photobooth.util;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
	@Test
	public void getBitmapFromFileSubsamplesByPowersOfTwoToFillAndNeverScalesUp() throws Exception {
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "p.png");
		try (FileOutputStream out = new FileOutputStream(f)) {
			Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Expected sampling is the largest halving that keeps both sides at or above the request,
		// so 800x600 at sample 4 gives 200x150 for 190x150, while sample 8 would give 100x75.
		Bitmap fit = Utils.GetBitmapFromFile(f, 190, 150);
		assertEquals(200, fit.getWidth());
		assertEquals(150, fit.getHeight());
		// One extra pixel of height rules out sample 4 (150 < 151), so sample 2 gives 400x300.
		assertEquals(400, Utils.GetBitmapFromFile(f, 190, 151).getWidth());
		// A request larger than the image keeps sample 1, the full width.
		assertEquals(800, Utils.GetBitmapFromFile(f, 1000, 1000).getWidth());
	}

	@Test
	public void bitmapToArrayGivesArgbRowByRow() {
		Bitmap b = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
		// Pixels are stored row by row at y * width + x, so (2,0) lands at index 2 and (0,1) at
		// 1*3+0 = 3.
		b.setPixel(2, 0, 0xFF112233);
		b.setPixel(0, 1, 0xFF445566);
		int[] pixels = Utils.BitmapToArray(b);
		assertEquals(6, pixels.length);
		assertEquals(0xFF112233, pixels[2]);
		assertEquals(0xFF445566, pixels[3]);
	}

	@Test
	public void saveBitmapWritesANewJpegInThePictureFolderOrReturnsNull() throws Exception {
		Bitmap b = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xFF0000FF);
		String first = Utils.SaveBitmap(b, RuntimeEnvironment.getApplication());
		String second = Utils.SaveBitmap(b, RuntimeEnvironment.getApplication());
		assertNotEquals(first, second);
		assertEquals(new File(Utils.FileFolderPath).getCanonicalFile(), new File(first).getParentFile().getCanonicalFile());
		BitmapFactory.Options opts = new BitmapFactory.Options();
		assertEquals(20, BitmapFactory.decodeFile(first, opts).getWidth());
		assertEquals("image/jpeg", opts.outMimeType);
		// Index 0 is the broadcast from the first save, so its path must equal first.
		Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals(first, scan.getData().getPath());

		// Replacing the folder with a plain file at the same path leaves nowhere to write, so the
		// next save is expected to return null.
		for (File f : new File(Utils.FileFolderPath).listFiles()) f.delete();
		new File(Utils.FileFolderPath).delete();
		new File(Utils.FileFolderPath).createNewFile();
		assertNull(Utils.SaveBitmap(b, RuntimeEnvironment.getApplication()));
	}
}
