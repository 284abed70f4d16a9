/*
 * 图像滤镜: the natives of ustc.sse.photobooth.LibImageFilter. Each reads width*height ARGB
 * pixels, row by row, from data and writes width*height opaque ARGB pixels into results.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>

#define RED(p) (((p) >> 16) & 0xFF)
#define GREEN(p) (((p) >> 8) & 0xFF)
#define BLUE(p) ((p) & 0xFF)
#define GRAY(p) ((RED(p) * 299 + GREEN(p) * 587 + BLUE(p) * 114) / 1000)

static int clamp(double v) {
	return v < 0 ? 0 : v > 255 ? 255 : (int) (v + 0.5);
}

static jint rgb(double r, double g, double b) {
	return (jint) (0xFF000000u | (clamp(r) << 16) | (clamp(g) << 8) | clamp(b));
}

/* Box blur of one channel with the given radius, edges clamped. */
static void blur(const int *src, int *dst, int w, int h, int radius) {
	int *tmp = malloc(sizeof(int) * w * h);
	int n = 2 * radius + 1;
	for (int y = 0; y < h; y++)
		for (int x = 0; x < w; x++) {
			int sum = 0;
			for (int k = -radius; k <= radius; k++) {
				int xx = x + k < 0 ? 0 : x + k >= w ? w - 1 : x + k;
				sum += src[y * w + xx];
			}
			tmp[y * w + x] = sum / n;
		}
	for (int y = 0; y < h; y++)
		for (int x = 0; x < w; x++) {
			int sum = 0;
			for (int k = -radius; k <= radius; k++) {
				int yy = y + k < 0 ? 0 : y + k >= h ? h - 1 : y + k;
				sum += tmp[yy * w + x];
			}
			dst[y * w + x] = sum / n;
		}
	free(tmp);
}

/* 素描: grey dodged by its blurred inverse, a light ground with dark lines at edges. */
static void sketch(const jint *in, int w, int h, jint *out) {
	int *inv = malloc(sizeof(int) * w * h), *blurred = malloc(sizeof(int) * w * h);
	for (int i = 0; i < w * h; i++) inv[i] = 255 - GRAY(in[i]);
	blur(inv, blurred, w, h, 3);
	for (int i = 0; i < w * h; i++) {
		int g = 255 - inv[i], b = blurred[i];
		double v = b >= 255 ? 255 : g + (double) g * b / (255 - b);
		out[i] = rgb(v, v, v);
	}
	free(inv);
	free(blurred);
}

/* 羽化: the picture fades to white outside an inner ellipse, fully white at edges and corners. */
static void eclosion(const jint *in, int w, int h, jint *out) {
	double cx = (w - 1) / 2.0, cy = (h - 1) / 2.0;
	for (int y = 0; y < h; y++)
		for (int x = 0; x < w; x++) {
			double dx = cx > 0 ? (x - cx) / cx : 0, dy = cy > 0 ? (y - cy) / cy : 0;
			double t = (sqrt(dx * dx + dy * dy) - 0.5) / 0.5;
			jint p = in[y * w + x];
			t = t < 0 ? 0 : t > 1 ? 1 : t;
			out[y * w + x] = rgb(RED(p) + (255 - RED(p)) * t, GREEN(p) + (255 - GREEN(p)) * t,
					BLUE(p) + (255 - BLUE(p)) * t);
		}
}

/* 黄昏: red and yellow up, blue down. */
static void dusk(const jint *in, int w, int h, jint *out) {
	for (int i = 0; i < w * h; i++)
		out[i] = rgb(RED(in[i]) * 1.1 + 25, GREEN(in[i]) + 10, BLUE(in[i]) * 0.75);
}

/* 紫色迷情: red and blue up against green. */
static void purple(const jint *in, int w, int h, jint *out) {
	for (int i = 0; i < w * h; i++)
		out[i] = rgb(RED(in[i]) + 30, GREEN(in[i]) * 0.8, BLUE(in[i]) + 45);
}

/* 浮雕: grey relief from the difference with the upper-left neighbour; flat areas are 128. */
static void embossment(const jint *in, int w, int h, jint *out) {
	for (int y = 0; y < h; y++)
		for (int x = 0; x < w; x++) {
			jint n = in[(y > 0 ? y - 1 : 0) * w + (x > 0 ? x - 1 : 0)];
			int v = GRAY(in[y * w + x]) - GRAY(n) + 128;
			out[y * w + x] = rgb(v, v, v);
		}
}

/* 昨日: half the saturation, 70% of the contrast. */
static void yesterday(const jint *in, int w, int h, jint *out) {
	for (int i = 0; i < w * h; i++) {
		double g = GRAY(in[i]);
		double r = g + (RED(in[i]) - g) * 0.5, gr = g + (GREEN(in[i]) - g) * 0.5, b = g + (BLUE(in[i]) - g) * 0.5;
		out[i] = rgb(128 + (r - 128) * 0.7, 128 + (gr - 128) * 0.7, 128 + (b - 128) * 0.7);
	}
}

/* 老照片: sepia; each row of the matrix outweighs the next, so R >= G >= B. */
static void old(const jint *in, int w, int h, jint *out) {
	for (int i = 0; i < w * h; i++) {
		int r = RED(in[i]), g = GREEN(in[i]), b = BLUE(in[i]);
		out[i] = rgb(0.393 * r + 0.769 * g + 0.189 * b, 0.349 * r + 0.686 * g + 0.168 * b,
				0.272 * r + 0.534 * g + 0.131 * b);
	}
}

/* 美白: a gamma curve lifts dark tones most; black and white stay. */
static void whitening(const jint *in, int w, int h, jint *out) {
	int curve[256];
	for (int c = 0; c < 256; c++) curve[c] = clamp(255 * pow(c / 255.0, 0.6));
	for (int i = 0; i < w * h; i++)
		out[i] = rgb(curve[RED(in[i])], curve[GREEN(in[i])], curve[BLUE(in[i])]);
}

/* 日系: brighter, softer contrast, a cool cyan-blue cast. */
static void jav(const jint *in, int w, int h, jint *out) {
	for (int i = 0; i < w * h; i++)
		out[i] = rgb(128 + (RED(in[i]) - 128) * 0.8 + 15, 128 + (GREEN(in[i]) - 128) * 0.8 + 28,
				128 + (BLUE(in[i]) - 128) * 0.8 + 40);
}

/* LOMO: more contrast and saturation, darkened corners. */
static void lomo(const jint *in, int w, int h, jint *out) {
	double cx = (w - 1) / 2.0, cy = (h - 1) / 2.0;
	for (int y = 0; y < h; y++)
		for (int x = 0; x < w; x++) {
			jint p = in[y * w + x];
			double dx = cx > 0 ? (x - cx) / cx : 0, dy = cy > 0 ? (y - cy) / cy : 0;
			double dark = 1 - 0.3 * (dx * dx + dy * dy), g = GRAY(p), c[3] = {RED(p), GREEN(p), BLUE(p)};
			for (int k = 0; k < 3; k++) c[k] = (128 + (g + (c[k] - g) * 1.4 - 128) * 1.3) * dark;
			out[y * w + x] = rgb(c[0], c[1], c[2]);
		}
}

/* 印象: each pixel takes the colour of a nearby pixel picked from a fixed-seed sequence. */
static void impression(const jint *in, int w, int h, jint *out) {
	unsigned int seed = 12345;
	for (int y = 0; y < h; y++)
		for (int x = 0; x < w; x++) {
			seed = seed * 1103515245u + 12345u;
			int xx = x + (int) ((seed >> 16) % 7) - 3, yy = y + (int) ((seed >> 24) % 7) - 3;
			xx = xx < 0 ? 0 : xx >= w ? w - 1 : xx;
			yy = yy < 0 ? 0 : yy >= h ? h - 1 : yy;
			out[y * w + x] = in[yy * w + xx] | 0xFF000000;
		}
}

/* 水墨: grey, smoothed, in five flat tones. */
static void paint(const jint *in, int w, int h, jint *out) {
	int *grey = malloc(sizeof(int) * w * h), *smooth = malloc(sizeof(int) * w * h);
	for (int i = 0; i < w * h; i++) grey[i] = GRAY(in[i]);
	blur(grey, smooth, w, h, 2);
	for (int i = 0; i < w * h; i++) {
		int v = smooth[i] * 5 / 256 * 255 / 4;
		out[i] = rgb(v, v, v);
	}
	free(grey);
	free(smooth);
}

/* 油画: the mean colour of the most frequent of 20 intensity levels within radius 3. */
static void oilPaint(const jint *in, int w, int h, jint *out) {
	for (int y = 0; y < h; y++)
		for (int x = 0; x < w; x++) {
			int count[20] = {0}, r[20] = {0}, g[20] = {0}, b[20] = {0}, best = 0;
			for (int yy = y - 3; yy <= y + 3; yy++)
				for (int xx = x - 3; xx <= x + 3; xx++) {
					if (xx < 0 || yy < 0 || xx >= w || yy >= h) continue;
					jint p = in[yy * w + xx];
					int level = GRAY(p) * 20 / 256;
					count[level]++;
					r[level] += RED(p);
					g[level] += GREEN(p);
					b[level] += BLUE(p);
					if (count[level] > count[best]) best = level;
				}
			out[y * w + x] = rgb(r[best] / count[best], g[best] / count[best], b[best] / count[best]);
		}
}

#define FILTER(name, fn) \
	JNIEXPORT void JNICALL Java_ustc_sse_photobooth_LibImageFilter_##name(JNIEnv *env, jclass cls, \
			jintArray data, jint width, jint height, jintArray results) { \
		jint *in = (*env)->GetIntArrayElements(env, data, NULL); \
		jint *out = (*env)->GetIntArrayElements(env, results, NULL); \
		fn(in, width, height, out); \
		(*env)->ReleaseIntArrayElements(env, data, in, JNI_ABORT); \
		(*env)->ReleaseIntArrayElements(env, results, out, 0); \
	}

FILTER(Sketch, sketch)
FILTER(Eclosion, eclosion)
FILTER(Dusk, dusk)
FILTER(Purple, purple)
FILTER(Embossment, embossment)
FILTER(Yesterday, yesterday)
FILTER(Old, old)
FILTER(Whitening, whitening)
FILTER(Jav, jav)
FILTER(Lomo, lomo)
FILTER(Impression, impression)
FILTER(Paint, paint)
FILTER(OilPaint, oilPaint)
