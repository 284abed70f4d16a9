/*
 * Robolectric tests of the nine distortion operations. They check that the distortion strip shows
 * a captioned preview made by each operation, and that each operation keeps a rule on a 21x21
 * picture with centre (10, 10). operation maps an ImageEffect to its LibImageOperation call;
 * ZoomIn and LongNose share one method and differ only by its flag.
 */
package ustc.sse.photobooth.beauty;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import ustc.sse.photobooth.LibImageOperation;

import static org.junit.Assert.*;
import static ustc.sse.photobooth.Driver.*;
import static ustc.sse.photobooth.beauty.ImageFilterTest.assertPreviews;

@RunWith(RobolectricTestRunner.class)
public class ImageOperationTest {
	/** What the effect should give for a picture of w x h turned about (cx, cy). */
	static int[] operation(ImageEffect effect, int[] in, int w, int h, int cx, int cy) {
		int[] out = new int[w * h];
		switch (effect) {
			case ZoomIn: LibImageOperation.ZoomIn(in, w, h, cx, cy, false, out); break;
			case LongNose: LibImageOperation.ZoomIn(in, w, h, cx, cy, true, out); break;
			case Squeeze: LibImageOperation.Squeeze(in, w, h, cx, cy, out); break;
			// Vortex and Spin are given the width and height again, in the place where the lenses
			// take a centre.
			case Vortex: LibImageOperation.Vortex(in, w, h, w, h, out); break;
			case Wave: LibImageOperation.Wave(in, w, h, out); break;
			case Wind: LibImageOperation.Wind(in, w, h, out); break;
			case MirrorLR: LibImageOperation.MirrorLR(in, w, h, out); break;
			case MirrorTB: LibImageOperation.MirrorTB(in, w, h, out); break;
			case Spin: LibImageOperation.Spin(in, w, h, w, h, out); break;
			default: fail(effect.name());
		}
		return out;
	}

	@Test
	public void distortionPanelShowsNineCaptionedPreviewsEachMadeByItsOperation() throws Exception {
		BeautyActivity editor = (BeautyActivity) openEditor();
		answerCamera(editor, picture(320, 240));
		tap(editor.btnOperation);
		// The previews are turned about (90, 90), the centre of the 180x180 thumbnail.
		assertPreviews(editor, editor.llOperation, 9, effect -> operation(effect, editor.pixThumbnailRaw, 180, 180, 90, 90));
	}

	@Test
	public void eachOperationKeepsItsRule() {
		int w = 21, h = 21, c = 10;
		int[] in = new int[w * h];
		// Red is the column times 12 and green the row times 12, up to 240, so each pixel tells
		// where it came from.
		for (int i = 0; i < in.length; i++) in[i] = 0xFF000000 | (i % w * 12) << 16 | (i / w * 12) << 8 | (i * 7 % 256);
		int[] out = operation(ImageEffect.MirrorLR, in, w, h, c, c);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				assertEquals(out[y * w + x], out[y * w + w - 1 - x]);
				// The output is mirror-symmetric, and its left half, columns 0 to 9, is the input
				// unchanged; MirrorTB does the same with rows.
				if (x < w / 2) assertEquals(in[y * w + x], out[y * w + x]);
			}
		out = operation(ImageEffect.MirrorTB, in, w, h, c, c);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				assertEquals(out[y * w + x], out[(h - 1 - y) * w + x]);
				if (y < h / 2) assertEquals(in[y * w + x], out[y * w + x]);
			}

		int[] resized = new int[40 * 30];
		LibImageOperation.Resize(in, w, h, 40, 30, resized);
		// Resizing 21x21 to 40x30 keeps each corner pixel in its own corner.
		assertEquals(in[0], resized[0]);
		assertEquals(in[w - 1], resized[39]);
		assertEquals(in[(h - 1) * w], resized[29 * 40]);
		assertEquals(in[w * h - 1], resized[40 * 30 - 1]);

		int[] marked = in.clone();
		// A white 3x3 mark is centred 6 px right of the centre. After Spin, it is found at angle
		// pi/6: row round(10 + 6 * 0.5) = 13, column round(10 + 6 * 0.866) = 15. The centre stays
		// put and the corner turns black.
		for (int y = c - 1; y <= c + 1; y++)
			for (int x = c + 5; x <= c + 7; x++) marked[y * w + x] = 0xFFFFFFFF;
		out = operation(ImageEffect.Spin, marked, w, h, c, c);
		assertEquals(marked[c * w + c], out[c * w + c]);
		double a = Math.PI / 6;
		assertEquals(0xFFFFFFFF, out[(int) Math.round(c + 6 * Math.sin(a)) * w + (int) Math.round(c + 6 * Math.cos(a))]);
		assertEquals(0xFF000000, out[0]);

		for (ImageEffect lens : new ImageEffect[] {ImageEffect.ZoomIn, ImageEffect.Squeeze}) {
			out = operation(lens, in, w, h, c, c);
			// Both lenses change the pixel 3 right of the centre and leave the two far corners
			// alone.
			assertNotEquals(lens.name(), in[c * w + c + 3], out[c * w + c + 3]);
			assertEquals(lens.name(), in[0], out[0]);
			assertEquals(lens.name(), in[w * h - 1], out[w * h - 1]);
		}
		out = operation(ImageEffect.ZoomIn, in, w, h, c, c);
		// ZoomIn shows at distance 2 what was at distance 1, magnifying; Squeeze shows at 2 what
		// was at 4.
		assertEquals(in[c * w + c + 1], out[c * w + c + 2]);
		out = operation(ImageEffect.Squeeze, in, w, h, c, c);
		assertEquals(in[c * w + c + 4], out[c * w + c + 2]);
		out = operation(ImageEffect.LongNose, in, w, h, c, c);
		// LongNose works on rows at column 3: row c+3 takes row c+2, and row c-6 takes row c-4.
		assertEquals(in[(c + 2) * w + 3], out[(c + 3) * w + 3]);
		assertEquals(in[(c - 4) * w + 3], out[(c - 6) * w + 3]);

		out = operation(ImageEffect.Vortex, in, w, h, c, c);
		// Vortex changes the pixel beside the centre but not the corner or the middle of the left
		// edge.
		assertNotEquals(in[c * w + c + 3], out[c * w + c + 3]);
		assertEquals(in[0], out[0]);
		assertEquals(in[c * w], out[c * w]);

		assertFalse(Arrays.equals(in, operation(ImageEffect.Wave, in, w, h, c, c)));
		int[] bright = new int[w * h];
		Arrays.fill(bright, 0xFF202020);
		bright[c * w + 2] = 0xFFFFFFFF;
		out = operation(ImageEffect.Wind, bright, w, h, c, c);
		// Wind carries the bright pixel at column 2 rightwards to column 5, but not leftwards to
		// column 1.
		assertTrue((out[c * w + 5] & 0xFF) > 0x80);
		assertEquals(0xFF202020, out[c * w + 1]);
	}
}
