/*
 * Fills an IsletPlus with one RGB slice per image of a reader, slice labels the images' base
 * names: without label names, first and then the reader's further images; with them, for each
 * name the reader's image of that base name, so that slice i matches label slice i. With resize
 * the images are subsampled by Parameters.subSampling.
 */
package inputprocessor;

import ZalteTra.IsletPlus;
import ZalteTra.Parameters;

import genex.lib.imagereader.ImageReader;

import ij.ImagePlus;
import ij.ImageStack;

import java.awt.Rectangle;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class ImgReaderWorker extends SwingWorker<ImagePlus, Void> {
	private final ImageReader reader;
	private final IsletPlus img;
	private final ImagePlus first;
	private final String[] gtNames;
	private final StackUtils utils;
	private final Rectangle dims;
	private boolean exception = false;

	public ImgReaderWorker(boolean resize, ImageReader reader, IsletPlus img, ImagePlus first) {
		this(resize, reader, img, first, null);
	}

	public ImgReaderWorker(boolean resize, ImageReader reader, IsletPlus img, ImagePlus first, String[] gtNames) {
		this.reader = reader;
		this.img = img;
		this.first = first;
		this.gtNames = gtNames;
		dims = ResizeUtils.getDims(first, resize);
		utils = new StackUtils(resize ? ResizeUtils.getSubsamplingRoi(first, Parameters.subSampling) : null,
				resize, dims.width, dims.height);
	}

	@Override
	protected ImagePlus doInBackground() {
		ImageStack stack;
		if (gtNames == null) {
			stack = utils.readStack(reader, new ImagePlus(img.getTitle(), utils.initStack(reader, first))).getStack();
		} else {
			stack = new ImageStack(dims.width, dims.height);
			// the label array may hold spare nulls after its last name
			for (int i = 0; i < gtNames.length && gtNames[i] != null; i++) {
				ImagePlus image = reader.getImage(gtNames[i]);
				if (image == null)
					throw new IllegalStateException("No image for the label image " + gtNames[i]);
				stack.addSlice(gtNames[i], utils.resizeGetProcessor(image));
			}
		}
		img.setStack(img.getTitle(), stack);
		return img;
	}

	/**
	 * Waits for the images and records whether reading them failed.
	 */
	@Override
	public void done() {
		try {
			get();
		} catch (InterruptedException | ExecutionException e) {
			exception = true;
			e.printStackTrace();
		}
	}

	public boolean wasException() {
		return exception;
	}

	public ImagePlus getImg() {
		return img;
	}
}
