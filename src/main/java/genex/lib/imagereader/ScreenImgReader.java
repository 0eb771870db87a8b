/*
 * Supplies the stack of the currently open ImageJ image, captured once when the reader is
 * constructed. The static window is shared across instances, so later readers re-select the first
 * window seen instead of whatever is current. Every getImage call wraps the same stack in a new
 * ImagePlus and ignores both the name and the cursor. If no image is open, construction shows an
 * error dialog and then throws a RuntimeException.
 */
package genex.lib.imagereader;

import ZalteTra.util.DataAccess;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.ImageWindow;

public class ScreenImgReader implements ImageReader {

	private String datasetName;
	private ImageStack stack;
	private int imgIdx = 0;

	private static ImageWindow window;

	public ScreenImgReader() {
		stack = getScreenStack();
	}

	@Override
	public ImagePlus getImage() {
		if(stack != null)
			return new ImagePlus(datasetName, stack);
		return null;
	}

	@Override
	public String getSetName() {
		return datasetName;
	}
	
	@Override
	public boolean isRGB() {
		return true;
	}

	private ImageStack getScreenStack() {
		ImageStack stack = null;
		if (window == null) {
			window = WindowManager.getCurrentWindow();
		} else {
			WindowManager.setCurrentWindow(window);
		}
		ImagePlus img = WindowManager.getCurrentImage();
		if (img == null) {
			IJ.error("No input image open");
			throw new RuntimeException("Macro canceled");
		}
		stack = img.getStack();
		datasetName = img.getShortTitle();
		return stack;
	}

	@Override
	public ImagePlus getImage(String filename) {
		return getImage();
	}

	@Override
	public void setImageName(String fname, DataAccess channel) {
		// Nothing to do here
	}

	@Override
	public void reset() {
		// imgIdx is only stored; no read in this class uses it.
		imgIdx = 0;
	}
	
	public int getNImages() {
		return stack.getSize();
	}
	
	public void setIndex(int idx) {
		imgIdx = idx;
	}
}
