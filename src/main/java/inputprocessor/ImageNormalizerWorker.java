/*
 * Normalizes each slice of an RGB stack with IsletNormalizer into a float R, G, B stack in 0..1,
 * in the background; shows the results when Parameters.showNormalized.
 */
package inputprocessor;

import ZalteTra.IsletPlus;
import ZalteTra.Parameters;
import ZalteTra.RunningMode;
import ZalteTra.util.RGB2Img;

import ij.ImagePlus;
import ij.ImageStack;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class ImageNormalizerWorker extends SwingWorker<List<ImagePlus>, Void> {
	private final IsletPlus img;
	private final IsletNormalizer normalizer = new IsletNormalizer();

	/**
	 * @param mode the job that normalizes; every job normalizes alike
	 */
	public ImageNormalizerWorker(IsletPlus img, RunningMode mode) {
		this.img = img;
	}

	public void setSavePath(String path) {
		normalizer.setSavePath(path);
	}

	@Override
	protected List<ImagePlus> doInBackground() {
		ImageStack stack = img.getStack();
		List<ImagePlus> normalized = new ArrayList<>();
		for (int i = 1; i <= stack.getSize() && !isCancelled(); i++)
			normalized.add(normalizer.getNormalized(stack.getProcessor(i), stack.getSliceLabel(i)));
		return normalized;
	}

	@Override
	protected void done() {
		if (Parameters.showNormalized && !isCancelled()) {
			ImageStack shown = new ImageStack(img.getWidth(), img.getHeight());
			for (ImagePlus normalized : getResult())
				shown.addSlice(normalized.getTitle(), RGB2Img.stack2color(normalized.getStack()));
			new ImagePlus("normalized_" + img.getTitle(), shown).show();
		}
	}

	/**
	 * Waits for the normalized images, in the order of the slices.
	 */
	public List<ImagePlus> getResult() {
		try {
			return get();
		} catch (InterruptedException | ExecutionException e) {
			throw new IllegalStateException(e);
		}
	}
}
