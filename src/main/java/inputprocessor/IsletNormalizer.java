/*
 * Turns a colour image into a three-slice float stack with each channel scaled to 0..1. Input
 * flagged as prenormalized is only split into channels and scaled. Other input first gets
 * paraboloid background correction, then an LBR is built from the result and passed to the colour
 * corrector. The blue slice may then be zeroed, and the stack is brightened when its grey mean is
 * too dark. Once setSavePath has been called, getNormalized also writes the intermediate images as
 * PNG files under normalized/background and normalized/color.
 */
package inputprocessor;

import ZalteTra.Parameters;
import ZalteTra.bgcorrector.BGCorrector;
import ZalteTra.bgcorrector.ParaboloidCorrector;
import ZalteTra.colorcorrector.ColorCorrector;
import ZalteTra.util.LBR;
import ZalteTra.util.RGB2Img;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;
import ij.process.ImageStatistics;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class IsletNormalizer {
	
	/**
	 * The corrector is built once per instance, so Parameters values changed later do not reach
	 * it.
	 */
	private final BGCorrector bgCorrector = new ParaboloidCorrector(
			Parameters.bgRadius,
			Parameters.lightBackground,
			Parameters.bgPresmoothing,
			Parameters.imgBorder);

	private final ColorCorrector colCorrector = new ColorCorrector();
	private final boolean normalize = false;
	/**
	 * Root folder for saved intermediates; while it stays null, getNormalized saves nothing.
	 */
	private String path;
	
	public void setSavePath(String path) {
		this.path = path;
	}
	
	/**
	 * Writes the LBR's RGB image as <filename>_I.png and throws IllegalStateException without a
	 * save path. A failed directory creation only shows a message, and the save is still
	 * attempted.
	 */
	private void saveLBR(LBR lbr, String filename) {
		
		if (path != null) {
			Path dir = Paths.get(path, "normalized/background");
			
			if (!Files.exists(dir)) {
				try {
					Files.createDirectories(dir);
				} catch (IOException e) {
					IJ.showMessage("<html>Could not create directory<br>"
							+ "for intenzity-normalized images</html>");
				}
			}
			ImagePlus img = lbr.getRGBimg();
			String fn = filename + "_I" + ".png";

			img.setTitle(filename);
			IJ.save(img, Paths.get(dir.toString(), fn).toString());
		} else {
			throw new IllegalStateException(
					"Save path for normalized images not defined");
		}
	}

	/**
	 * Merges the float channel stack back into one colour image via RGB2Img.stack2color and writes
	 * it as <filename>_C.png; without a save path it does nothing.
	 */
	private void saveColorNormalize(ImageStack image, String filename) {

		if (path != null) {
			Path dir = Paths.get(path, "normalized/color");

			if (!Files.exists(dir)) {
				try {
					Files.createDirectories(dir);
				} catch (IOException e) {
					IJ.showMessage("<html>Could not create directory<br>"
							+ "for color-normalized images</html>");
				}
			}
			ImagePlus img = new ImagePlus(filename + "_C",
					RGB2Img.stack2color(image));
			String fn = filename + "_C" + ".png";
			IJ.save(img, Paths.get(dir.toString(), fn).toString());
		}
	}
	
	/**
	 * Uses the same folder and _I suffix as saveLBR, and retitles the caller's image in place to
	 * label_I.
	 */
	private void saveImage(ImagePlus rgb, String label) {
		if (path != null) {
			Path dir = Paths.get(path, "normalized/background");

			if (!Files.exists(dir)) {
				try {
					Files.createDirectories(dir);
				} catch (IOException e) {
					IJ.showMessage("<html>Could not create directory<br>"
							+ "for intenzity-normalized images</html>");
				}
			}
			String l1 = label + "_I";
			rgb.setTitle(l1);
			IJ.save(rgb, Paths.get(dir.toString(), l1 + ".png").toString());
		} else {
			throw new IllegalStateException(
					"Save path for normalized images not defined");
		}
	}

	/**
	 * ip must be a ColorProcessor in both branches because of the casts. Example for prenormalized
	 * input: channel value 255 becomes 1.0 and 128 becomes about 0.502.
	 */
	public ImagePlus getNormalized(ImageProcessor ip, String label) {
		
		ImagePlus img;
		ImageStack result = null;
		
		if (Parameters.prenormalized) {
			
			result = new ImageStack(ip.getWidth(), ip.getHeight());
			for (int i = 0; i < ip.getNChannels(); i++) {
				FloatProcessor fp = ((ColorProcessor) ip).getChannel(i + 1, null)
						.convertToFloatProcessor();
				fp.multiply(1.0 / 255.0);
				result.addSlice(fp);
			}
			img = new ImagePlus(label, result);
			return img;
		}
		// Background correction has to run first, because the LBR and the colour normalization
		// both work on the corrected image.
		ImagePlus tmp = bgCorrector.correct((ColorProcessor) ip, label);
		LBR lbr = new LBR(tmp, false);
		result = colCorrector.normalize(lbr);
		
		// Saving happens before the blue channel is dropped and the level is adjusted, so the
		// saved colour image shows neither step.
		if (path != null) {
			this.saveImage(tmp, label);
			this.saveColorNormalize(result, label);
		}
		img = new ImagePlus(label, result);
		
		if (Parameters.dropBlue) {
			removeBlue(img);
		}
		this.adjustLevel(img);
		
		return img;
	}
	
	/**
	 * Zeroes slice 3 of the stack in place.
	 */
	public void removeBlue(ImagePlus rgb) {
		ImageStack stack = rgb.getStack();
		ImageProcessor ip = stack.getProcessor(3);

		ip.set(0.0);
		stack.setProcessor(ip, 3);
	}
	
	/**
	 * Weighted luminance of slices 1 to 3; all three must match the image size.
	 */
	private ImagePlus rgb2gray(ImagePlus rgb) {
		ImageStack stack = rgb.getStack();
		ImageProcessor[] ip = new ImageProcessor[3];
		
		for (int i = 0; i < 3; i++) {
			ip[i] = stack.getProcessor(i + 1);
		}
		ImageProcessor gp = new FloatProcessor(rgb.getWidth(),
				rgb.getHeight());

		for (int i = 0; i < gp.getPixelCount(); i++) {
			double pix = 0.2989 * ip[0].getf(i) + 0.5870 * ip[1].getf(i)
					+ 0.1140 * ip[2].getf(i);
			gp.setf(i, (float) pix);
		}
		return new ImagePlus(rgb.getTitle(), gp);
	}
	
	/**
	 * Only brightens and never darkens. Example: grey mean 0.5 gives scale 0.7647 / 0.5 = 1.529, a
	 * pixel of 0.8 becomes 1.22, and max(1.0) clips it to 1.0.
	 */
	public void adjustLevel(ImagePlus rgb) {
		
		double meanThr = 195.0 / 255.0;
		ImagePlus grey = this.rgb2gray(rgb);
		
		ImageStatistics stats = grey.getStatistics();
		double meanGS = stats.mean;
		
		if (meanGS < meanThr) {
			double scale = (meanThr / meanGS);
			ImageStack stack = rgb.getStack();
			
			for (int i = 0; i < 3; i++) {
				ImageProcessor proc = stack.getProcessor(i + 1);
				
				proc.multiply(scale);
				proc.max(1.0);
				stack.setProcessor(proc, i + 1);
			}
		}
	}
}
