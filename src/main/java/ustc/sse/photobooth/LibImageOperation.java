/*
 * Declares image deformations that run in native code, bound through JNI to the library
 * ImageOperation. Most methods take an int array, its width and height and a results array. ZoomIn
 * and Squeeze also take a centre point, and ZoomIn takes a flag. Vortex, Resize and Spin take
 * separate source and new dimensions.
 */
package ustc.sse.photobooth;

import org.opencv.android.OpenCVLoader;

/*图像变形*/
public class LibImageOperation {
	static {  
        // If OpenCV fails to initialise, ImageOperation is not loaded, and the methods below throw
        // UnsatisfiedLinkError when called.
        if (OpenCVLoader.initDebug()) {  
        	System.loadLibrary("ImageOperation");  
        }  
   }
	public static native void ZoomIn(int[] data,int width,int height,int centerX,int centerY,boolean isLong, int[] results);
	public static native void Squeeze(int[] data, int width,int height,int centerX,int centerY, int[] results);
	public static native void Vortex(int[] data, int srcWidth,int srcHeight, int newWidth, int newHeight, int[] results);
	public static native void Wave(int[] data, int width,int height, int[] results);
	public static native void Wind(int[] data, int width,int height, int[] results);
	public static native void MirrorLR(int[] data, int width,int height, int[] results);
	public static native void MirrorTB(int[] data, int width,int height, int[] results);
	public static native void Resize(int[] data, int srcWidth,int srcHeight, int newWidth, int newHeight, int[] results);
	public static native void Spin(int[] data, int srcWidth,int srcHeight, int newWidth, int newHeight, int[] results);
}
