package segmentation;

import ij.ImagePlus;

public interface Segmenter {
	
	/**
	 * Segmentation based on processor conversion to 8bit and RGBtoHSB transformation.
	 * This method s preferred over getSegmentationOfFloatStack when RGB images are given.   
	 */
	public ImagePlus getSegmentation(ImagePlus img);
	
	/**
	 * Segmentation based on a float stack of the R, G and B channels.
	 */
	public ImagePlus getSegmentationOfFloatStack(ImagePlus img);
}
