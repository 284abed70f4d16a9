/*
 * Lists Normal plus effect names, most of them matching the native deformation and filter methods.
 */
package ustc.sse.photobooth.beauty;

enum ImageEffect {
	Normal,
	ZoomIn,
	LongNose,
	Squeeze,
	Vortex,
	Wave,
	Wind,
	MirrorLR,
	MirrorTB,
	Spin,
	OilPaint,
	Sketch,
	Eclosion,
	Dusk,
	Purple,
	Embossment,
	Yesterday,
	Old,
	Whitening,
	Jav,
	Lomo,
	Impression,
	Paint,
}
