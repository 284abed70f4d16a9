/*
 * Robolectric tests of the photo editor, driven through Driver. It asks the camera for a photo and
 * shows it, builds preview strips, and applies a tapped effect in background work behind a loading
 * overlay. It also places, drags, scales and removes stickers, saves and shares the result, and
 * returns to the main screen. AsyncTask work is queued in a list instead of run, so a test can see
 * the overlay while work is pending and then run it with runBackgroundWork. Expected pixels come
 * from calling LibImageFilter or LibImageOperation directly on pixRaw and passing the result
 * through shown.
 */
package ustc.sse.photobooth.beauty;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ustc.sse.photobooth.LibImageFilter;
import ustc.sse.photobooth.LibImageOperation;
import ustc.sse.photobooth.MainFirstActivity;
import ustc.sse.photobooth.R;
import ustc.sse.photobooth.util.Utils;
import ustc.sse.photobooth.util.control.MyProgressBar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ustc.sse.photobooth.Driver.*;
import static ustc.sse.photobooth.beauty.ImageFilterTest.shown;

@RunWith(RobolectricTestRunner.class)
public class BeautyActivityTest {
	/**
	 * Holds AsyncTask bodies in submission order until runBackgroundWork runs them.
	 */
	final List<Runnable> background = new ArrayList<>();

	@Before
	public void holdBackgroundWork() {
		// Replaces the AsyncTask executor with the list's add, so no task runs on its own.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
	}

	void runBackgroundWork() {
		while (!background.isEmpty()) background.remove(0).run();
		idle();
	}

	/**
	 * Opens the editor and answers its camera request with a 640x480 gradient picture.
	 */
	static BeautyActivity editorWithPhoto() throws Exception {
		BeautyActivity editor = (BeautyActivity) openEditor();
		answerCamera(editor, picture(640, 480));
		return editor;
	}

	static int[] photo(BeautyActivity editor) {
		return Utils.BitmapToArray(((BitmapDrawable) ((ImageView) editor.findViewById(R.id.content)).getDrawable()).getBitmap());
	}

	/**
	 * Opens the sticker strip, taps its index-th entry and returns the frame's last child, where
	 * the new sticker is expected to be.
	 */
	static ImageView placeSticker(BeautyActivity editor, int index) {
		tap(editor.btnMaterial);
		tap(editor.llMaterial.getChildAt(index));
		return (ImageView) editor.fmLayout.getChildAt(editor.fmLayout.getChildCount() - 1);
	}

	static void assertBackOnMainScreen(Activity editor) {
		assertEquals(MainFirstActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
		assertTrue(editor.isFinishing());
	}

	@Test
	public void theEditorAsksTheCameraForAPhotoInTheTmpFolder() throws Exception {
		BeautyActivity editor = (BeautyActivity) openEditor();
		for (View strip : new View[] {editor.llFilter, editor.llOperation, editor.llMaterial})
			assertEquals(View.GONE, ((View) strip.getParent()).getVisibility());
		assertEquals(View.GONE, editor.llLoading.getVisibility());
		assertEquals(View.GONE, editor.btnSave.getVisibility());
		Intent camera = shadowOf(editor).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera is told, through a file uri, to write to tmp.png in the tmp folder.
		assertEquals(Utils.FileTmpFolderPath + "tmp.png", ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());

		// With checkActivities on, starting an intent that no activity answers fails, as on a
		// device with no camera. The editor then shows the toast asserted below.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		tap(editor.btnStartCamera);
		assertEquals("没有找到储存目录", ShadowToast.getTextOfLatestToast());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// isFirstIn is reset and earlier intents are cleared, so the new editor acts as a fresh
		// entry and any request it makes is the only one seen. With storage removed, it shows a
		// toast and asks the camera for nothing.
		BeautyActivity.isFirstIn = true;
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		BeautyActivity unmounted = Robolectric.buildActivity(BeautyActivity.class).setup().get();
		assertEquals("没有储存卡", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(unmounted).getNextStartedActivityForResult());
	}

	@Test
	public void thePhotoIsShownFittedAndPutInTheGalleryAndRetakeAsksAgain() throws Exception {
		BeautyActivity editor = (BeautyActivity) openEditor();
		answerCamera(editor, picture(1280, 1000));
		Bitmap shown = ((BitmapDrawable) ((ImageView) editor.findViewById(R.id.content)).getDrawable()).getBitmap();
		// A 1280x1000 photo is shown at 640x500, half of each side. pixRaw holds that many pixels,
		// and the thumbnail holds 180x180.
		assertEquals(640, shown.getWidth());
		assertEquals(500, shown.getHeight());
		assertEquals(640 * 500, editor.pixRaw.length);
		assertEquals(180 * 180, editor.pixThumbnailRaw.length);
		// The camera's photo is put into the gallery provider once.
		assertEquals(1, gallery.images.size());

		placeSticker(editor, 0);
		// A sticker makes Save visible; retaking hides it again.
		assertEquals(View.VISIBLE, editor.btnSave.getVisibility());
		tap(editor.btnStartCamera);
		assertEquals(View.GONE, editor.btnSave.getVisibility());
		ShadowActivity.IntentForResult retake = shadowOf(editor).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, retake.intent.getAction());
		// A cancelled retake keeps the editor open and the same bitmap on screen.
		shadowOf(editor).receiveResult(retake.intent, Activity.RESULT_CANCELED, new Intent());
		assertFalse(editor.isFinishing());
		assertSame(shown, ((BitmapDrawable) ((ImageView) editor.findViewById(R.id.content)).getDrawable()).getBitmap());

		// A cancelled first request, by contrast, sends the user back to the main screen.
		BeautyActivity.isFirstIn = true;
		BeautyActivity cancelled = Robolectric.buildActivity(BeautyActivity.class).setup().get();
		ShadowActivity.IntentForResult request = shadowOf(cancelled).getNextStartedActivityForResult();
		shadowOf(cancelled).receiveResult(request.intent, Activity.RESULT_CANCELED, new Intent());
		assertBackOnMainScreen(cancelled);
	}

	@Test
	public void aTappedPreviewAppliesItsEffectToTheWholePhotoBehindTheOverlay() throws Exception {
		BeautyActivity editor = editorWithPhoto();
		tap(editor.btnFilter);
		// Child 1 of the filter strip is Dusk, as the expected pixels below show.
		tap(editor.llFilter.getChildAt(1));
		assertEquals(View.VISIBLE, editor.llLoading.getVisibility());
		assertEquals("正在处理图像", editor.txtLoading.getText().toString());
		// The overlay's progress bar holds five children.
		assertEquals(5, new MyProgressBar(editor).getChildCount());
		// Back is ignored while the work is pending.
		tap(editor.btnBack);
		assertFalse(editor.isFinishing());
		runBackgroundWork();
		assertEquals(View.GONE, editor.llLoading.getVisibility());
		assertEquals(View.VISIBLE, editor.btnSave.getVisibility());
		int[] expected = new int[editor.pixRaw.length];
		// The expected result is computed from pixRaw at the photo's size.
		LibImageFilter.Dusk(editor.pixRaw, editor.pWidth, editor.pHeight, expected);
		assertArrayEquals(shown(expected, editor.pWidth, editor.pHeight), photo(editor));

		tap(editor.btnOperation);
		// Child 6 of the distortion strip is MirrorLR. Its expected result is again made from
		// pixRaw, not from the Dusk result on screen, so each effect starts from the raw photo.
		tap(editor.llOperation.getChildAt(6));
		runBackgroundWork();
		LibImageOperation.MirrorLR(editor.pixRaw, editor.pWidth, editor.pHeight, expected);
		assertArrayEquals(shown(expected, editor.pWidth, editor.pHeight), photo(editor));

		View strip = (View) editor.llOperation.getParent();
		// A scroll between down and up marks the strip as scrolling. The up that ends it then
		// selects nothing: no overlay and no queued work.
		touch(strip, MotionEvent.ACTION_DOWN, 50, 50);
		strip.scrollTo(100, 0);
		touch(strip, MotionEvent.ACTION_UP, 50, 50);
		assertEquals(View.GONE, editor.llLoading.getVisibility());
		assertTrue(background.isEmpty());
	}

	@Test
	public void aTappedStickerGoesOverThePhotoWithItsCornerAtTheCentre() throws Exception {
		BeautyActivity editor = editorWithPhoto();
		ImageView sticker = placeSticker(editor, 5);
		// The sticker strip holds one entry per drawable id from mat_bs to mat_bs_108 inclusive,
		// each tagged with that id. This relies on those ids being consecutive, which is why index
		// 5 is mat_bs + 5.
		assertEquals(R.drawable.mat_bs_108 - R.drawable.mat_bs + 1, editor.llMaterial.getChildCount());
		assertEquals(R.drawable.mat_bs, editor.llMaterial.getChildAt(0).getTag());
		assertEquals(R.drawable.mat_bs_108, editor.llMaterial.getChildAt(editor.llMaterial.getChildCount() - 1).getTag());
		View content = editor.findViewById(R.id.content);
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) sticker.getLayoutParams();
		// The sticker's top-left corner sits at the content view's centre through its frame
		// margins, and the sticker keeps the resource's own width.
		assertEquals(content.getWidth() / 2, lp.leftMargin);
		assertEquals(content.getHeight() / 2, lp.topMargin);
		assertEquals(BitmapFactory.decodeResource(editor.getResources(), R.drawable.mat_bs + 5).getWidth(),
				((BitmapDrawable) sticker.getDrawable()).getBitmap().getWidth());
		assertEquals(View.VISIBLE, editor.btnSave.getVisibility());
	}

	@Test
	public void stickersDragScaleAndGoOnATap() throws Exception {
		BeautyActivity editor = editorWithPhoto();
		ImageView first = placeSticker(editor, 0);
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) first.getLayoutParams();
		// (x, y) lies 10 px inside the first sticker's corner. The second sticker is placed at the
		// same spot, so the same point hits it later.
		int x = lp.leftMargin + 10, y = lp.topMargin + 10;
		touch(editor.fmLayout, MotionEvent.ACTION_DOWN, x, y);
		touch(editor.fmLayout, MotionEvent.ACTION_UP, x, y);
		// A down and an up with no move between them remove the sticker from the frame.
		assertNull(first.getParent());

		ImageView sticker = placeSticker(editor, 1);
		lp = (FrameLayout.LayoutParams) sticker.getLayoutParams();
		int left = lp.leftMargin, top = lp.topMargin;
		// A drag from (5, 5), off any sticker, moves nothing and removes nothing.
		touch(editor.fmLayout, MotionEvent.ACTION_DOWN, 5, 5);
		touch(editor.fmLayout, MotionEvent.ACTION_MOVE, 40, 40);
		touch(editor.fmLayout, MotionEvent.ACTION_UP, 40, 40);
		assertEquals(left, lp.leftMargin);
		assertSame(editor.fmLayout, sticker.getParent());

		touch(editor.fmLayout, MotionEvent.ACTION_DOWN, x, y);
		touch(editor.fmLayout, MotionEvent.ACTION_MOVE, x + 30, y + 20);
		touch(editor.fmLayout, MotionEvent.ACTION_UP, x + 30, y + 20);
		// A drag of (30, 20) that starts on the sticker moves its margins by the same amounts.
		assertEquals(left + 30, lp.leftMargin);
		assertEquals(top + 20, lp.topMargin);

		x += 30;
		y += 20;
		// ACTION_POINTER_DOWN for pointer index 1, with the index put in the action's index bits.
		int secondDown = MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		touch(editor.fmLayout, MotionEvent.ACTION_DOWN, x, y);
		touch(editor.fmLayout, secondDown, x, y, x + 20, y);
		// The second pointer starts 20 px right of the first and moves to 40 px, so the distance
		// doubles. The sticker therefore scales by 2 on both axes, and since it moved, it is not
		// removed.
		touch(editor.fmLayout, MotionEvent.ACTION_MOVE, x, y, x + 40, y);
		touch(editor.fmLayout, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, x, y, x + 40, y);
		touch(editor.fmLayout, MotionEvent.ACTION_UP, x, y);
		assertEquals(2f, sticker.getScaleX(), 0.01f);
		assertEquals(2f, sticker.getScaleY(), 0.01f);
		assertSame(editor.fmLayout, sticker.getParent());
	}

	@Test
	public void saveWritesThePhotoWithItsStickersAndSharesIt() throws Exception {
		BeautyActivity editor = editorWithPhoto();
		ImageView sticker = placeSticker(editor, 0);
		tap(editor.btnSave);
		// Save shows the overlay, and the picture is written in background work.
		assertEquals(View.VISIBLE, editor.llLoading.getVisibility());
		runBackgroundWork();
		Intent chooser = shadowOf(editor).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The share intent goes out wrapped in a chooser, typed image/jpg, with the file in the
		// picture folder.
		assertEquals("image/jpg", share.getType());
		File saved = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertEquals(new File(Utils.FileFolderPath).getCanonicalFile(), saved.getParentFile().getCanonicalFile());
		Bitmap picture = BitmapFactory.decodeFile(saved.getPath());
		// The saved picture has the frame's width, so it is the frame drawn with its stickers. The
		// pixel at the sticker's centre is red-dominant: red above 200 and green below 80.
		assertEquals(editor.fmLayout.getWidth(), picture.getWidth());
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) sticker.getLayoutParams();
		int red = picture.getPixel(lp.leftMargin + sticker.getWidth() / 2, lp.topMargin + sticker.getHeight() / 2);
		assertTrue(((red >> 16) & 0xFF) > 200 && ((red >> 8) & 0xFF) < 80);

		// The saved file must also reach the main screen as its backdrop.
		ActivityController<MainFirstActivity> main = Robolectric.buildActivity(MainFirstActivity.class).setup();
		// The folder holds the camera's tmp folder too, which the main screen skips when it picks it.
		for (int i = 0; i < 40 && main.get().findViewById(R.id.llMain).getBackground() == null; i++) main.stop().start();
		assertNotNull(main.get().findViewById(R.id.llMain).getBackground());
		main.stop();
	}

	@Test
	public void theBackButtonAndTheBackKeyReturnToTheMainScreen() throws Exception {
		BeautyActivity editor = editorWithPhoto();
		// Both the on-screen back button and a full back key press start the main screen and
		// finish the editor.
		tap(editor.btnBack);
		assertBackOnMainScreen(editor);

		editor = editorWithPhoto();
		editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertBackOnMainScreen(editor);
	}
}
