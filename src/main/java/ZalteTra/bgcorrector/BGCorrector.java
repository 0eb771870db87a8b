/*
 * Evens out the background of an RGB image.
 */
package ZalteTra.bgcorrector;

import ij.ImagePlus;
import ij.process.ColorProcessor;

public interface BGCorrector {

	/**
	 * @return a corrected copy titled label; ip stays as it is
	 */
	ImagePlus correct(ColorProcessor ip, String label);
}
