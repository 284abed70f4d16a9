/*
 * Robolectric tests of the main screen: its four captioned tiles, which tile starts the editor,
 * and how pictures in the app folder feed the backdrop and the changing Beautify tile. Each test
 * builds the activity through setup, so it is created, started and resumed before the assertions
 * run. The folder tests write their files into Utils.FileFolderPath before building the activity.
 */
package ustc.sse.photobooth;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

import ustc.sse.photobooth.beauty.BeautyActivity;
import ustc.sse.photobooth.util.Utils;
import ustc.sse.photobooth.util.control.MyImageView;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainFirstActivityTest {
	@Test
	public void startShowsTheFourTilesAndBeautifyOpensTheEditor() {
		MainFirstActivity main = Robolectric.buildActivity(MainFirstActivity.class).setup().get();
		int[] tiles = {R.id.btnBeautify, R.id.btnBackgroundMix, R.id.btnMatchPicture, R.id.btnCompletion};
		String[] captions = {"图像美化", "换背景", "图像匹配", "头脑风暴"};
		// Tiles and captions are paired by index. The caption sits in the tile's private field
		// text, read by reflection, and a non-zero size shows the tile was laid out.
		for (int i = 0; i < 4; i++) {
			MyImageView tile = (MyImageView) main.findViewById(tiles[i]);
			assertEquals(View.VISIBLE, tile.getVisibility());
			assertTrue(tile.getWidth() > 0 && tile.getHeight() > 0);
			assertEquals(captions[i], ReflectionHelpers.getField(tile, "text"));
		}
		// The matching tile starts nothing, so the next started activity is still null.
		Driver.tap(main.findViewById(R.id.btnMatchPicture));
		assertNull(shadowOf(main).getNextStartedActivity());

		Driver.tap(main.btnBeautify);
		assertEquals(BeautyActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// The static isFirstIn flag on the editor class is left true when the editor is started
		// from here, and main finishes itself.
		assertTrue(BeautyActivity.isFirstIn);
		assertTrue(main.isFinishing());
	}

	@Test
	public void picturesInTheFolderBecomeTheBackdropAndTheTileChangesEveryThreeSeconds() throws Exception {
		File folder = new File(Utils.FileFolderPath);
		folder.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(folder, "a.jpg"))) {
			Driver.picture(80, 60).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		ActivityController<MainFirstActivity> controller = Robolectric.buildActivity(MainFirstActivity.class).setup();
		MainFirstActivity main = controller.get();
		Bitmap backdrop = ((BitmapDrawable) main.llMain.getBackground()).getBitmap();
		// An 80x60 picture becomes a 60x45 backdrop: three quarters of each side, so the 4:3 shape
		// is kept.
		assertEquals(60, backdrop.getWidth());
		assertEquals(45, backdrop.getHeight());

		Bitmap placeholder = ((BitmapDrawable) main.btnBeautify.getDrawable()).getBitmap();
		// Waits in real time, up to 6 s (twice the three-second period in the test name), until
		// something is queued on the main looper. The change arrives from outside that looper, so
		// it stays idle until then. Driver.idle() then runs what was posted.
		long until = System.currentTimeMillis() + 6000;
		while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < until) {
			Thread.sleep(50);
		}
		Driver.idle();
		Bitmap shown = ((BitmapDrawable) main.btnBeautify.getDrawable()).getBitmap();
		assertNotSame(placeholder, shown);
		// The new tile picture is exactly as wide as the tile's inner area: its width less the
		// left and right padding.
		assertEquals(main.btnBeautify.getWidth() - main.btnBeautify.getPaddingLeft() - main.btnBeautify.getPaddingRight(), shown.getWidth());
		controller.stop();
		// Stopping the activity clears shouldContinued.
		assertFalse(main.shouldContinued);
	}

	@Test
	public void aFileThatIsNotAPictureIsSkipped() throws Exception {
		File notes = new File(Utils.FileFolderPath, "notes.txt");
		notes.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(notes)) {
			out.write("notes".getBytes());
		}
		MainFirstActivity main = Robolectric.buildActivity(MainFirstActivity.class).setup().get();
		// A folder holding only a non-picture file gives no backdrop and no thread.
		assertNull(main.llMain.getBackground());
		assertNull(main.thread);

		Bitmap shown = ((BitmapDrawable) main.btnBeautify.getDrawable()).getBitmap();
		((Handler) ReflectionHelpers.getField(main, "mHandler")).sendEmptyMessage(0);
		Driver.idle();
		assertSame(shown, ((BitmapDrawable) main.btnBeautify.getDrawable()).getBitmap());
		assertFalse(shown.isRecycled());
		notes.delete();
	}

	@Test
	public void withoutThePictureFolderNothingHappens() {
		// The test begins by asserting the folder is absent, so it needs storage where no earlier
		// step created it.
		assertFalse(new File(Utils.FileFolderPath).exists());
		MainFirstActivity main = Robolectric.buildActivity(MainFirstActivity.class).setup().get();
		assertNull(main.llMain.getBackground());
		assertNull(main.thread);
	}
}
