/*
 * Declares image filters that run in native code, bound through JNI to the library ImageFilter.
 * Each static method hands an int array, its width and height and a results array to native code;
 * nothing is computed in Java.
 */
package ustc.sse.photobooth;

import org.opencv.android.OpenCVLoader;

/*图像滤镜*/
public class LibImageFilter {
	static {  
        // ImageFilter is loaded only after OpenCV initialises. If initDebug returns false, a later
        // call to any method here throws UnsatisfiedLinkError.
        if (OpenCVLoader.initDebug()) {  
        	System.loadLibrary("ImageFilter");  
        }  
   }
	public static native void Sketch(int[] data,int width,int height, int[] results);
	public static native void Eclosion(int[] data,int width,int height, int[] results);
	public static native void Dusk(int[] data,int width,int height, int[] results);
	public static native void Purple(int[] data,int width,int height, int[] results);
	public static native void Embossment(int[] data,int width,int height, int[] results);
	public static native void Yesterday(int[] data,int width,int height, int[] results);
	public static native void Old(int[] data,int width,int height, int[] results);
	public static native void Whitening(int[] data,int width,int height, int[] results);
	public static native void Jav(int[] data,int width,int height, int[] results);
	public static native void Lomo(int[] data,int width,int height, int[] results);
	public static native void Impression(int[] data,int width,int height, int[] results);
	public static native void Paint(int[] data,int width,int height, int[] results);
	public static native void OilPaint(int[] data,int width,int height, int[] results);
}
