/*
 * Small test images: stained discs (islets) on a light, slightly uneven background, each with an
 * 8-bit label image of the same base name (255 islet, 0 background, or 1 and 0).
 */
package ZalteTra;

import ij.IJ;
import ij.ImagePlus;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;

import java.io.File;
import java.util.Random;

public class IsletImages {
	public static final int SIZE = 96;

	/**
	 * Writes name.png into dir and its label image into labelDir.
	 * @param discs x, y and radius of each islet, in pixels
	 * @return the number of islet pixels
	 */
	public static int write(File dir, File labelDir, String name, int islet, int[]... discs) {
		Random random = new Random(name.hashCode());
		ColorProcessor rgb = new ColorProcessor(SIZE, SIZE);
		ByteProcessor label = new ByteProcessor(SIZE, SIZE);
		int count = 0;
		for (int y = 0; y < SIZE; y++) {
			for (int x = 0; x < SIZE; x++) {
				boolean inside = false;
				for (int[] d : discs)
					inside |= (x - d[0]) * (x - d[0]) + (y - d[1]) * (y - d[1]) <= d[2] * d[2];
				int shade = x / 8 + random.nextInt(6);
				if (inside) {
					rgb.putPixel(x, y, new int[] { 170 - shade, 70 - shade / 2, 40 });
					label.set(x, y, islet);
					count++;
				} else {
					rgb.putPixel(x, y, new int[] { 245 - shade, 238 - shade, 235 - shade });
				}
			}
		}
		dir.mkdirs();
		labelDir.mkdirs();
		IJ.saveAs(new ImagePlus(name, rgb), "png", new File(dir, name + ".png").getPath());
		IJ.saveAs(new ImagePlus(name, label), "png", new File(labelDir, name + ".png").getPath());
		return count;
	}
}
