/*
 * The blue channel of an RGB image, and whether it holds nothing (all zero, as after
 * Processor.dropBlue), so that green may stand in for it.
 */
package ZalteTra.colorcorrector;

import ij.process.ByteProcessor;
import ij.process.ColorProcessor;

public class BlueChannel {
	private final ByteProcessor blue;

	public BlueChannel(ColorProcessor ip) {
		blue = ip.getChannel(3, null);
	}

	public boolean isMissing() {
		return blue.getStatistics().max == 0;
	}

	public boolean isMissing(boolean inventBlue) {
		return inventBlue && isMissing();
	}

	public ByteProcessor getBlueProcessor() {
		return blue;
	}
}
