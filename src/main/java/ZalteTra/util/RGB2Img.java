/*
 * Packs a float stack holding values from 0 to 1 into an RGB ColorProcessor, with slice i+1 scaled
 * by 255 into channel i. Each slice is duplicated first so the stack is not altered.
 */
package ZalteTra.util;

import ij.ImageStack;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

public class RGB2Img {
	public static ImageProcessor stack2color(ImageStack stack) {
		ColorProcessor cp = new ColorProcessor(stack.getWidth(), stack.getHeight());
		for (int i=0; i<stack.getSize(); i++) {
			FloatProcessor ip = (FloatProcessor) stack.getProcessor(i+1).duplicate();
			ip.multiply(255.0);
			cp.setPixels(i, ip);
		}
		return cp;
	}

}
