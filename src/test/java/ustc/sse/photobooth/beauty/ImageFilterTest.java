/*
 * Robolectric tests of the thirteen image filters. They check that the filter strip shows a
 * captioned preview made by each filter, and that each filter keeps a simple rule on a small test
 * picture. filter calls a LibImageFilter method by name through reflection, and shown turns a
 * result into what an RGB_565 bitmap displays. assertPreviews is shared with the distortion tests.
 */
package ustc.sse.photobooth.beauty;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.function.Function;

import ustc.sse.photobooth.LibImageFilter;
import ustc.sse.photobooth.R;
import ustc.sse.photobooth.util.Utils;
import ustc.sse.photobooth.util.control.MyImageView;

import static org.junit.Assert.*;
import static ustc.sse.photobooth.Driver.*;

@RunWith(RobolectricTestRunner.class)
public class ImageFilterTest {
	/**
	 * Looks up a static method of that name taking (pixels, width, height, output). A missing or
	 * failing method becomes an AssertionError, which fails the test with its cause.
	 */
	static int[] filter(String name, int[] data, int width, int height) {
		int[] out = new int[width * height];
		try {
			Method m = LibImageFilter.class.getMethod(name, int[].class, int.class, int.class, int[].class);
			m.invoke(null, data, width, height, out);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		return out;
	}

	/** What the app shows for a result: an RGB_565 bitmap of it. */
	static int[] shown(int[] pixels, int width, int height) {
		// RGB_565 keeps 5, 6 and 5 bits of red, green and blue, so a comparison with the app's
		// bitmap needs the same loss.
		return Utils.BitmapToArray(Bitmap.createBitmap(pixels, width, height, Bitmap.Config.RGB_565));
	}

	/**
	 * The strip is shown with count previews, each captioned from effectNames and showing what
	 * result gives for its effect on the photo's 180x180 thumbnail.
	 */
	static void assertPreviews(BeautyActivity editor, LinearLayout strip, int count, Function<ImageEffect, int[]> result) {
		assertEquals(View.VISIBLE, ((View) strip.getParent()).getVisibility());
		assertEquals(count, strip.getChildCount());
		for (int i = 0; i < count; i++) {
			MyImageView preview = (MyImageView) strip.getChildAt(i);
			// Each preview's tag is its ImageEffect, which picks both the caption and the expected
			// result.
			ImageEffect effect = (ImageEffect) preview.getTag();
			assertNotNull(ReflectionHelpers.getField(preview, "text"));
			assertEquals(editor.effectNames.get(effect), ReflectionHelpers.getField(preview, "text"));
			assertArrayEquals(effect.name(), shown(result.apply(effect), 180, 180),
					Utils.BitmapToArray(((BitmapDrawable) preview.getDrawable()).getBitmap()));
		}
	}

	@Test
	public void filterPanelShowsThirteenCaptionedPreviewsEachMadeByItsFilter() throws Exception {
		BeautyActivity editor = (BeautyActivity) openEditor();
		answerCamera(editor, picture(320, 240));
		tap(editor.btnFilter);
		// There are 13 previews, each made by applying the named filter to the 180x180 thumbnail.
		assertPreviews(editor, editor.llFilter, 13, effect -> filter(effect.name(), editor.pixThumbnailRaw, 180, 180));
	}

	static int r(int p) { return (p >> 16) & 0xFF; }
	static int g(int p) { return (p >> 8) & 0xFF; }
	static int b(int p) { return p & 0xFF; }
	/**
	 * A pixel is grey when its three channels are equal.
	 */
	static boolean grey(int p) { return r(p) == g(p) && g(p) == b(p); }

	@Test
	public void eachFilterKeepsItsRule() throws Exception {
		// In picture(24, 24), the light square covers x and y from 9 to 15, since |x - 12| < 24 /
		// 5 = 4. The centre (12, 12) is inside it. mid (4, 12) lies in the gradient, with red 4 *
		// 200 / 24 + 20 = 53, green 130 and blue 90.
		int w = 24, h = 24, centre = 12 * w + 12, corner = 0, mid = 12 * w + 4;
		int[] in = Utils.BitmapToArray(picture(w, h));
		for (String name : new String[] {"Sketch", "Eclosion", "Dusk", "Purple", "Embossment", "Yesterday", "Old",
				"Whitening", "Jav", "Lomo", "Impression", "Paint", "OilPaint"}) {
			int[] out = filter(name, in, w, h);
			// Every filter must change the picture, give the same output twice and keep every
			// pixel opaque.
			assertFalse(name, Arrays.equals(in, out));
			assertArrayEquals(name, out, filter(name, in, w, h));
			for (int p : out) assertEquals(name, 0xFF, p >>> 24);
		}
		int[] out = filter("Sketch", in, w, h);
		for (int p : out) assertTrue(grey(p));
		// Sketch is all grey and white inside the flat square. It is darker at column 7 or 8,
		// beside the square's left edge at 9.
		assertEquals(255, b(out[centre]));
		assertTrue(b(out[12 * w + 7]) < 200 || b(out[12 * w + 8]) < 200);

		out = filter("Eclosion", in, w, h);
		assertEquals(in[centre], out[centre]);
		// Eclosion keeps the centre, turns the corner fully white and lightens the gradient at
		// mid.
		assertEquals(0xFFFFFFFF, out[corner]);
		assertTrue(r(out[mid]) > r(in[mid]) && g(out[mid]) > g(in[mid]));

		out = filter("Dusk", in, w, h);
		assertTrue(r(out[mid]) > r(in[mid]) && g(out[mid]) > g(in[mid]) && b(out[mid]) < b(in[mid]));
		out = filter("Purple", in, w, h);
		assertTrue(r(out[mid]) > r(in[mid]) && b(out[mid]) > b(in[mid]) && g(out[mid]) < g(in[mid]));

		out = filter("Embossment", in, w, h);
		for (int p : out) assertTrue(grey(p));
		// Embossment is grey 128 on flat ground. Row 9 = 12 - 4 + 1 is the square's top row, where
		// the edge moves it off 128.
		assertEquals(128, b(out[centre]));
		assertNotEquals(128, b(out[(h / 2 - h / 5 + 1) * w + 12]));

		out = filter("Yesterday", in, w, h);
		int[] saturated = {0xFFFF0000, 0xFF000000, 0xFFFFFFFF};
		// On pure red, black and white, Yesterday narrows both the red - green gap and the white -
		// black gap below 255, lowering contrast.
		int[] faded = filter("Yesterday", saturated, 3, 1);
		assertTrue(r(faded[0]) - g(faded[0]) < 255);
		assertTrue(b(faded[2]) - b(faded[1]) < 255);

		// Old leaves red >= green >= blue in every pixel.
		for (int p : filter("Old", in, w, h)) assertTrue(r(p) >= g(p) && g(p) >= b(p));

		int[] tones = {0xFF000000, 0xFF404040, 0xFFC0C0C0, 0xFFFFFFFF};
		// On four greys, Whitening keeps white, raises 0x40 by more than it raises 0xC0, and still
		// lifts 0xC0.
		int[] white = filter("Whitening", tones, 4, 1);
		assertEquals(0xFFFFFFFF, white[3]);
		assertTrue(b(white[1]) - 0x40 > b(white[2]) - 0xC0 && b(white[2]) > 0xC0);

		out = filter("Jav", tones, 4, 1);
		// Jav turns 0xC0 grey bluish-green: red rises above 0xC0 but stays below green and blue,
		// and blue spans less than 255 from black to white.
		assertTrue(r(out[2]) > 0xC0 && b(out[2]) > r(out[2]) && g(out[2]) > r(out[2]));
		assertTrue(b(out[3]) - b(out[0]) < 255);

		out = filter("Lomo", in, w, h);
		int[] flat = new int[w * h];
		Arrays.fill(flat, 0xFF808080);
		// On flat grey 0x808080, Lomo leaves the corner darker than the centre, like a vignette.
		// On the gradient, it widens the red - blue gap at mid.
		int[] vignette = filter("Lomo", flat, w, h);
		assertTrue(b(vignette[corner]) < b(vignette[centre]));
		assertTrue(Math.abs(r(out[mid]) - b(out[mid])) > Math.abs(r(in[mid]) - b(in[mid])));

		out = filter("Impression", in, w, h);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) assertTrue(near(in, w, h, x, y, out[y * w + x], 3));

		out = filter("Paint", in, w, h);
		java.util.Set<Integer> levels = new java.util.HashSet<>();
		for (int p : out) { assertTrue(grey(p)); levels.add(p); }
		// Paint gives only grey, in at most five levels.
		assertTrue(levels.size() <= 5);

		out = filter("OilPaint", in, w, h);
		// OilPaint keeps the square's flat centre but changes row 8, just above the square, where
		// the colours mix.
		assertEquals(in[centre], out[centre]);
		assertNotEquals(in[(h / 2 - h / 5) * w + 12], out[(h / 2 - h / 5) * w + 12]);
	}

	static boolean near(int[] in, int w, int h, int x, int y, int p, int d) {
		for (int yy = Math.max(0, y - d); yy <= Math.min(h - 1, y + d); yy++)
			for (int xx = Math.max(0, x - d); xx <= Math.min(w - 1, x + d); xx++)
				if (in[yy * w + xx] == p) return true;
		return false;
	}
}
