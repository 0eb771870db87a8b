/*
 * Converts an RGB image, or slice 0 of an LBR object, into per-pixel values of L (brightness), a
 * blue ratio and a red ratio, stored as a list in pixel-index order. The width and height are kept
 * so that getLBRStack can rebuild a three-slice float stack (L, B, R) of the same size.
 */
package ZalteTra.colorcorrector;

import ZalteTra.util.LBR;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ColorProcessor;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * Conversion of RGB pixels into LBR colorspace pixels<br>
 * 
 * Constructors obtain LBR colorspace values
 * from an RGB ImagePlus, an RGB ColorProcessor
 * or an LBR ImageStack. All keep LBR colorspace values
 * as a List of LBRpixels.
 */
public class LBRlist {
	/**
	 * Null until a constructor fills it; entry i is pixel i in row-major order.
	 */
	List<LBRpixel> lbr = null;
	int w,h;
	
	public LBRlist (ImagePlus img, boolean inventBlue) {
		this((ColorProcessor)img.getProcessor(), inventBlue);
	}
	
	/**
	 * Reads pixel index i from stack slices 1 to 3 as L, B and R.
	 */
	private LBRpixel setLBRpixel(ImageStack stack, int i) {
		double[] pix = IntStream.range(0, 3).mapToDouble(ch -> stack.getProcessor(ch+1).getf(i)).toArray();
		return new LBRpixel(pix);
	}
	
	public LBRlist (LBR lbrIn, boolean inventBlue) {
		ImageStack stack = lbrIn.getSlice(0);
		w = stack.getWidth();
		h = stack.getHeight();
		int size = w*h;
		lbr = new ArrayList<LBRpixel>(size);
		// forEachOrdered keeps index order, so each list position equals its pixel index.
		Stream<LBRpixel> LBRstream = IntStream.range(0, size).mapToObj(i->setLBRpixel(stack,i));
		LBRstream.forEachOrdered(pixel->lbr.add(pixel));
	}

	public LBRlist (ColorProcessor ip, boolean inventBlue) {
		int size  = ip.getPixelCount();
		w = ip.getWidth();
		h = ip.getHeight();
		
		boolean takeGreen = false;
		byte[] R = new byte[size];
		byte[] G = new byte[size];
		byte[] B = new byte[size];
		lbr = new ArrayList<LBRpixel>(size);
		
		// BlueChannel decides whether blue is missing and supplies a blue plane, which replaces
		// channel 3 when blue is present.
		if (inventBlue) {
			BlueChannel blue = new BlueChannel(ip);
			takeGreen = blue.isMissing();
			B = (byte[]) blue.getBlueProcessor().getPixels();
		}
		
		if (takeGreen) {
			R = ip.getChannel(1);
			G = ip.getChannel(2);
			
			for (int i=0; i<size; i++) {
				double r = R[i]&0xff;
				double g = G[i]&0xff;
				// Without blue, green counts twice: r=51, g=102 gives l=255, br=0.4, rr=0.2, then
				// l=1.0.
				double l = r + 2*g;
				// A black pixel has l=0, so both ratios are set to 0 instead of dividing by zero.
				double br = l == 0 ? 0 : g/l;
				double rr = l == 0 ? 0 : r/l;
				l = l/255.0;
				lbr.add(new LBRpixel(l, br, rr));
			}
		} else {
			R = ip.getChannel(1);
			G = ip.getChannel(2);
			if (!inventBlue) 
				B = ip.getChannel(3);	
			
			for (int i=0; i<size; i++) {
				double r = R[i]&0xff;
				double g = G[i]&0xff;
				double b = B[i]&0xff;
				// For example, r=30, g=60, b=90 gives l=180, br=0.5, rr=1/6, then l≈0.706.
				double l = r + g + b;
				double br = l == 0 ? 0 : b/l;
				double rr = l == 0 ? 0 : r/l;
				l = l/255.0;
				lbr.add(new LBRpixel(l, br, rr));
			}
		}
	}

	List<LBRpixel> getLBRList() {
		return lbr;
	}

	/**
	 * The list must hold w*h entries for the slices to match the stack size.
	 */
	ImageStack getLBRStack() {
		double[] L = lbr.stream().mapToDouble(e->e.getL()).toArray();
		double[] B = lbr.stream().mapToDouble(e->e.getB()).toArray();
		double[] R = lbr.stream().mapToDouble(e->e.getR()).toArray();
		ImageStack stack = new ImageStack(w,h);
		stack.addSlice("L", L);
		stack.addSlice("B", B);
		stack.addSlice("R", R);
		return stack;
	}
}
