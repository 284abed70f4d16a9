/*
 * 图像变形: the natives of ustc.sse.photobooth.LibImageOperation. Each reads ARGB pixels, row by
 * row, from data and writes opaque ARGB pixels of the output size into results. A pixel that maps
 * outside the source takes the nearest edge pixel, except in Spin, where it is black.
 */
#include <jni.h>
#include <math.h>

#define PI 3.14159265358979323846
#define SPIN_ANGLE (PI / 6)

/* The source pixel nearest to (x, y), edges clamped. */
static jint at(const jint *in, int w, int h, double x, double y) {
	int xx = (int) floor(x + 0.5), yy = (int) floor(y + 0.5);
	xx = xx < 0 ? 0 : xx >= w ? w - 1 : xx;
	yy = yy < 0 ? 0 : yy >= h ? h - 1 : yy;
	return in[yy * w + xx] | 0xFF000000;
}

/*
 * Inside the circle around (cx, cy) each pixel is read from a distance scaled by
 * scale(d / radius); outside it the picture is copied.
 */
static void lens(const jint *in, int w, int h, int cx, int cy, double (*scale)(double), jint *out) {
	double radius = (w < h ? w : h) / 2.0;
	for (int y = 0; y < h; y++)
		for (int x = 0; x < w; x++) {
			double dx = x - cx, dy = y - cy, d = sqrt(dx * dx + dy * dy);
			double s = d < radius ? scale(d / radius) : 1;
			out[y * w + x] = at(in, w, h, cx + dx * s, cy + dy * s);
		}
}

/* 哈哈镜: magnified twofold at the centre, less toward the rim. */
static double bulge(double r) {
	return 0.5 + 0.5 * r;
}

/* 小头: shrunk twofold at the centre, less toward the rim. */
static double pinch(double r) {
	return 2 - r;
}

JNIEXPORT void JNICALL Java_ustc_sse_photobooth_LibImageOperation_ZoomIn(JNIEnv *env, jclass cls,
		jintArray data, jint width, jint height, jint centerX, jint centerY, jboolean isLong, jintArray results) {
	jint *in = (*env)->GetIntArrayElements(env, data, NULL);
	jint *out = (*env)->GetIntArrayElements(env, results, NULL);
	if (isLong) {
		/* 长脸: stretched vertically by half about centerY. */
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				out[y * width + x] = at(in, width, height, x, centerY + (y - centerY) / 1.5);
	} else {
		lens(in, width, height, centerX, centerY, bulge, out);
	}
	(*env)->ReleaseIntArrayElements(env, data, in, JNI_ABORT);
	(*env)->ReleaseIntArrayElements(env, results, out, 0);
}

JNIEXPORT void JNICALL Java_ustc_sse_photobooth_LibImageOperation_Squeeze(JNIEnv *env, jclass cls,
		jintArray data, jint width, jint height, jint centerX, jint centerY, jintArray results) {
	jint *in = (*env)->GetIntArrayElements(env, data, NULL);
	jint *out = (*env)->GetIntArrayElements(env, results, NULL);
	lens(in, width, height, centerX, centerY, pinch, out);
	(*env)->ReleaseIntArrayElements(env, data, in, JNI_ABORT);
	(*env)->ReleaseIntArrayElements(env, results, out, 0);
}

/*
 * Each output pixel of nw x nh is read from the source pixel at its place, scaled to the source
 * size and turned about the source's centre: by turn(d / radius) inside the circle of the
 * source's half size, where d is the distance from the centre; Spin passes a fixed angle.
 * Without clampEdges a pixel outside the source is black.
 */
static void turn(JNIEnv *env, jintArray data, int sw, int sh, int nw, int nh, double (*angle)(double), int clampEdges,
		jintArray results) {
	jint *in = (*env)->GetIntArrayElements(env, data, NULL);
	jint *out = (*env)->GetIntArrayElements(env, results, NULL);
	double cx = (sw - 1) / 2.0, cy = (sh - 1) / 2.0, radius = (sw < sh ? sw : sh) / 2.0;
	for (int y = 0; y < nh; y++)
		for (int x = 0; x < nw; x++) {
			double dx = (x + 0.5) * sw / nw - 0.5 - cx, dy = (y + 0.5) * sh / nh - 0.5 - cy;
			double d = sqrt(dx * dx + dy * dy), a = angle(d / radius);
			double sx = cx + dx * cos(a) - dy * sin(a), sy = cy + dx * sin(a) + dy * cos(a);
			if (!clampEdges && (floor(sx + 0.5) < 0 || floor(sy + 0.5) < 0 || floor(sx + 0.5) >= sw || floor(sy + 0.5) >= sh))
				out[y * nw + x] = 0xFF000000;
			else
				out[y * nw + x] = at(in, sw, sh, sx, sy);
		}
	(*env)->ReleaseIntArrayElements(env, data, in, JNI_ABORT);
	(*env)->ReleaseIntArrayElements(env, results, out, 0);
}

/* 漩涡: a full turn at the centre, none at the rim and beyond. */
static double swirl(double r) {
	return r < 1 ? 2 * PI * (1 - r) * (1 - r) : 0;
}

/* 旋转: a fixed turn everywhere. */
static double fixedTurn(double r) {
	return -SPIN_ANGLE;
}

JNIEXPORT void JNICALL Java_ustc_sse_photobooth_LibImageOperation_Vortex(JNIEnv *env, jclass cls,
		jintArray data, jint srcWidth, jint srcHeight, jint newWidth, jint newHeight, jintArray results) {
	turn(env, data, srcWidth, srcHeight, newWidth, newHeight, swirl, 1, results);
}

JNIEXPORT void JNICALL Java_ustc_sse_photobooth_LibImageOperation_Spin(JNIEnv *env, jclass cls,
		jintArray data, jint srcWidth, jint srcHeight, jint newWidth, jint newHeight, jintArray results) {
	turn(env, data, srcWidth, srcHeight, newWidth, newHeight, fixedTurn, 0, results);
}

JNIEXPORT void JNICALL Java_ustc_sse_photobooth_LibImageOperation_Resize(JNIEnv *env, jclass cls,
		jintArray data, jint srcWidth, jint srcHeight, jint newWidth, jint newHeight, jintArray results) {
	jint *in = (*env)->GetIntArrayElements(env, data, NULL);
	jint *out = (*env)->GetIntArrayElements(env, results, NULL);
	/* Nearest pixel, with the corners mapped onto the corners. */
	double fx = newWidth > 1 ? (srcWidth - 1.0) / (newWidth - 1) : 0, fy = newHeight > 1 ? (srcHeight - 1.0) / (newHeight - 1) : 0;
	for (int y = 0; y < newHeight; y++)
		for (int x = 0; x < newWidth; x++)
			out[y * newWidth + x] = at(in, srcWidth, srcHeight, x * fx, y * fy);
	(*env)->ReleaseIntArrayElements(env, data, in, JNI_ABORT);
	(*env)->ReleaseIntArrayElements(env, results, out, 0);
}

/* The rest keep the size: (x, y) of the output is read from map(x, y) of the source. */
typedef void (*Map)(int w, int h, int x, int y, double *sx, double *sy);

static void remap(JNIEnv *env, jintArray data, jint w, jint h, jintArray results, Map map) {
	jint *in = (*env)->GetIntArrayElements(env, data, NULL);
	jint *out = (*env)->GetIntArrayElements(env, results, NULL);
	for (int y = 0; y < h; y++)
		for (int x = 0; x < w; x++) {
			double sx, sy;
			map(w, h, x, y, &sx, &sy);
			out[y * w + x] = at(in, w, h, sx, sy);
		}
	(*env)->ReleaseIntArrayElements(env, data, in, JNI_ABORT);
	(*env)->ReleaseIntArrayElements(env, results, out, 0);
}

/* 波浪: rows and columns shifted by a sine ripple. */
static void wave(int w, int h, int x, int y, double *sx, double *sy) {
	*sx = x + 4 * sin(2 * PI * y / 32);
	*sy = y + 4 * sin(2 * PI * x / 32);
}

/* 瘦身: the left half mirrored onto the right. */
static void mirrorLR(int w, int h, int x, int y, double *sx, double *sy) {
	*sx = x < w / 2 ? x : w - 1 - x;
	*sy = y;
}

/* 折叠: the top half folded onto the bottom. */
static void mirrorTB(int w, int h, int x, int y, double *sx, double *sy) {
	*sx = x;
	*sy = y < h / 2 ? y : h - 1 - y;
}

JNIEXPORT void JNICALL Java_ustc_sse_photobooth_LibImageOperation_Wave(JNIEnv *env, jclass cls,
		jintArray data, jint width, jint height, jintArray results) {
	remap(env, data, width, height, results, wave);
}

JNIEXPORT void JNICALL Java_ustc_sse_photobooth_LibImageOperation_MirrorLR(JNIEnv *env, jclass cls,
		jintArray data, jint width, jint height, jintArray results) {
	remap(env, data, width, height, results, mirrorLR);
}

JNIEXPORT void JNICALL Java_ustc_sse_photobooth_LibImageOperation_MirrorTB(JNIEnv *env, jclass cls,
		jintArray data, jint width, jint height, jintArray results) {
	remap(env, data, width, height, results, mirrorTB);
}

/* 风: bright pixels smeared rightward along their rows, fading over about twenty pixels. */
JNIEXPORT void JNICALL Java_ustc_sse_photobooth_LibImageOperation_Wind(JNIEnv *env, jclass cls,
		jintArray data, jint width, jint height, jintArray results) {
	jint *in = (*env)->GetIntArrayElements(env, data, NULL);
	jint *out = (*env)->GetIntArrayElements(env, results, NULL);
	for (int y = 0; y < height; y++) {
		double trail[3] = {0, 0, 0};
		for (int x = 0; x < width; x++) {
			jint p = in[y * width + x];
			int c[3] = {(p >> 16) & 0xFF, (p >> 8) & 0xFF, p & 0xFF};
			if ((c[0] * 299 + c[1] * 587 + c[2] * 114) / 1000 > 160)
				for (int k = 0; k < 3; k++) trail[k] = c[k];
			for (int k = 0; k < 3; k++) {
				trail[k] *= 0.9;
				if (trail[k] > c[k]) c[k] = (int) trail[k];
			}
			out[y * width + x] = (jint) (0xFF000000u | (c[0] << 16) | (c[1] << 8) | c[2]);
		}
	}
	(*env)->ReleaseIntArrayElements(env, data, in, JNI_ABORT);
	(*env)->ReleaseIntArrayElements(env, results, out, 0);
}
