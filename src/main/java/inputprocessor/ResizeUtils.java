package inputprocessor;

import ZalteTra.Parameters;

import ij.ImagePlus;
import ij.gui.Roi;

import java.awt.Rectangle;

public class ResizeUtils {
	
	/**
	 * Returns dimensions of an ImagePlus, taking into account
	 * its ROI and, for training, the subsampling factor.
	 * @param img ImagePlus
	 * @param training bool
	 * @return Dimensions of resized image
	 */
	protected static Rectangle getDims(ImagePlus img, boolean training) {
		Rectangle bounds = null;
		
		if (img != null) {
			int wr = img.getWidth();
			int hr = img.getHeight();
			Roi roi = img.getRoi();
			
			if (roi != null) {
				bounds = roi.getBounds();
				wr = bounds.width;
				hr = bounds.height;
			}
			if (training) {
				wr /= Parameters.subSampling;
				hr /= Parameters.subSampling;
			}
			bounds = new Rectangle(wr, hr);
		}
		return bounds;
	}
	
	/*
	 * Centered ROI whose size is trimmed to a multiple of subSampling.
	 */
	protected static Roi getSubsamplingRoi(ImagePlus img, int subSampling) {	
		Roi currentRoi = img.getRoi();
		int xOff = 0;
		int yOff = 0;
		int width = img.getWidth();
		int height = img.getHeight();
		
		if (currentRoi != null) {
			Rectangle bounds = currentRoi.getBounds();
			xOff = bounds.x;
			yOff = bounds.y;
			width = bounds.width;
			height = bounds.height;		
		}
		xOff += (width % subSampling) / 2;
		yOff += (height % subSampling) / 2;
		
		return new Roi(xOff, yOff,
				(width / subSampling) * subSampling,
				(height / subSampling) * subSampling);
	}

}
