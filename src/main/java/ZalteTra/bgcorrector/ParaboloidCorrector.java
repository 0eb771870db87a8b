/*
 * Background correction with ImageJ's sliding paraboloid, on the brightness of a copy so that
 * each pixel keeps its hue. The border pixels of the result are set to the background, as LBR
 * sets their colour ratios neutral.
 */
package ZalteTra.bgcorrector;

import ij.ImagePlus;
import ij.gui.Roi;
import ij.plugin.filter.BackgroundSubtracter;
import ij.process.ColorProcessor;

import java.awt.Color;

public class ParaboloidCorrector implements BGCorrector {
	private final double radius;
	private final boolean lightBackground;
	private final boolean presmoothing;
	private final int border;

	public ParaboloidCorrector(double radius, boolean lightBackground, boolean presmoothing, int border) {
		this.radius = radius;
		this.lightBackground = lightBackground;
		this.presmoothing = presmoothing;
		this.border = border;
	}

	@Override
	public ImagePlus correct(ColorProcessor ip, String label) {
		ColorProcessor cp = (ColorProcessor) ip.duplicate();
		new BackgroundSubtracter().rollingBallBrightnessBackground(cp, radius, false, lightBackground, true,
				presmoothing, true);
		if (border > 0) {
			cp.setColor(lightBackground ? Color.WHITE : Color.BLACK);
			cp.fillOutside(new Roi(border, border, cp.getWidth() - 2 * border, cp.getHeight() - 2 * border));
		}
		return new ImagePlus(label, cp);
	}
}
