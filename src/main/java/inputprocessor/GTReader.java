/*
 * Reads every label image of the label folder (Key.GT_DIR) into one 8-bit stack titled after the
 * folder, slice labels the images' base names; with resize, subsampled by Parameters.subSampling,
 * nearest neighbour.
 */
package inputprocessor;

import ZalteTra.Key;
import ZalteTra.Parameters;

import genex.lib.imagereader.FileImgReader;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ImageProcessor;

import java.awt.Rectangle;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class GTReader extends SwingWorker<ImagePlus, Void> {
	private final boolean resize;

	public GTReader(boolean resize) {
		this.resize = resize;
	}

	@Override
	protected ImagePlus doInBackground() {
		ImagePlus labels = new FileImgReader.Builder(Parameters.getData(Key.GT_DIR))
				.getByImage(false)
				.build()
				.getImage();
		if (labels == null)
			return null;
		ImageStack stack = labels.getStack();
		Rectangle dims = ResizeUtils.getDims(labels, resize);
		ImageStack gt = new ImageStack(dims.width, dims.height);
		for (int i = 1; i <= stack.getSize(); i++) {
			ImageProcessor ip = stack.getProcessor(i).convertToByteProcessor(false);
			ip.setInterpolationMethod(ImageProcessor.NEAREST_NEIGHBOR);
			gt.addSlice(stack.getSliceLabel(i), resize ? ip.resize(dims.width, dims.height) : ip);
		}
		return new ImagePlus(labels.getTitle(), gt);
	}

	/**
	 * Waits for the label images.
	 */
	public ImagePlus getGT() {
		try {
			return get();
		} catch (InterruptedException | ExecutionException e) {
			throw new IllegalStateException(e);
		}
	}
}
