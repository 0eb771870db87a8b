/*
 * Reading images and label images into matching stacks, normalizing them, and the pixels' features
 * that training and classification take from them.
 */
package inputprocessor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ZalteTra.GT;
import ZalteTra.IsletImages;
import ZalteTra.IsletPlus;
import ZalteTra.Key;
import ZalteTra.Parameters;
import ZalteTra.colorcorrector.ColorCorrector;
import ZalteTra.util.LBR;

import genex.lib.imagereader.FileImgReader;

import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.OvalRoi;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import segmentation.InstanceMaker;
import segmentation.WekaHandler;

import weka.core.Instances;

public class InputTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void imagesAreStackedInTheOrderOfTheirLabelImages() throws Exception {
		// Image c's label goes into another folder, so the label folder holds only a and b while
		// the image folder holds all three.
		File images = tmp.newFolder("images"), labels = tmp.newFolder("labels");
		IsletImages.write(images, labels, "a", 255, new int[] { 20, 20, 10 });
		IsletImages.write(images, labels, "b", 255, new int[] { 70, 70, 10 });
		IsletImages.write(images, tmp.newFolder("other"), "c", 255);
		Parameters.setPath(Key.IN_TRAINING, images.getPath());
		Parameters.setPath(Key.GT_DIR, labels.getPath());

		// true makes GTReader subsample, so the label stack is SIZE / subSampling pixels wide. Its
		// slice labels are the base names in folder order.
		GTReader gtReader = new GTReader(true);
		gtReader.execute();
		ImagePlus gt = gtReader.getGT();
		assertEquals(IsletImages.SIZE / Parameters.subSampling, gt.getWidth());
		assertEquals("a b", gt.getStack().getSliceLabel(1) + " " + gt.getStack().getSliceLabel(2));
		assertEquals(255, gt.getStack().getProcessor(1).get(5, 5));

		FileImgReader reader = new FileImgReader.Builder(Parameters.getData(Key.IN_TRAINING)).build();
		// The names are given in the order b, a, and the trailing null ends the loop. Slice 1 must
		// therefore be image b: its islet at (70, 70) is darker than its background at (20, 20).
		ImgReaderWorker worker = new ImgReaderWorker(false, reader, new IsletPlus(), reader.getImage(),
				new String[] { "b", "a", null });
		worker.execute();
		// done is called directly to wait for the result and record any failure before
		// wasException is read.
		worker.done();
		assertFalse(worker.wasException());
		ImageStack stack = worker.getImg().getStack();
		assertEquals(2, stack.getSize());
		assertEquals("b", stack.getSliceLabel(1));
		assertTrue(stack.getProcessor(1).getPixelValue(70, 70) < stack.getProcessor(1).getPixelValue(20, 20));

		// reset makes the reader start again from its first image.
		reader.reset();
		worker = new ImgReaderWorker(false, reader, new IsletPlus(), reader.getImage());
		worker.execute();
		worker.done();
		// Without names, every image of the folder is stacked. Only the first three labels are
		// compared because the label array may be longer than the stack.
		assertArrayEquals(new String[] { "a", "b", "c" },
				Arrays.copyOf(worker.getImg().getStack().getSliceLabels(), 3));

		reader.reset();
		// No image has the base name d, so doInBackground throws and done records the failure.
		worker = new ImgReaderWorker(false, reader, new IsletPlus(), reader.getImage(), new String[] { "d" });
		worker.execute();
		worker.done();
		assertTrue(worker.wasException());
	}

	/**
	 * The background falls by one grey level per column (shade is x - 30). The islet is a disc of
	 * radius just under 8 at the centre. Without blue, the blue channel is all zero.
	 */
	private static ColorProcessor unevenImage(boolean blue) {
		ColorProcessor ip = new ColorProcessor(64, 64);
		for (int y = 0; y < 64; y++)
			for (int x = 0; x < 64; x++) {
				int shade = x - 30;
				boolean islet = (x - 32) * (x - 32) + (y - 32) * (y - 32) < 64;
				ip.putPixel(x, y, islet ? new int[] { 150 - shade, 60, blue ? 40 : 0 }
						: new int[] { 230 - shade, 225 - shade, blue ? 228 - shade : 0 });
			}
		return ip;
	}

	@Test
	public void normalizationEvensTheBackgroundAndDropsBlue() {
		ImagePlus normalized = new IsletNormalizer().getNormalized(unevenImage(false), "n");
		ImageStack stack = normalized.getStack();
		assertEquals(3, stack.getSize());
		for (int ch = 1; ch <= 3; ch++) {
			ImageProcessor ip = stack.getProcessor(ch);
			ip.resetMinAndMax();
			assertTrue(ip.getMin() >= 0 && ip.getMax() <= 1);
		}
		ImageProcessor red = stack.getProcessor(1);
		// the input's background falls by 60 grey levels from left to right
		assertEquals(red.getf(5, 5), red.getf(58, 5), 0.05);
		// The islet's green of 60 must stay more than 0.3 below the background's green after
		// normalization.
		assertTrue(stack.getProcessor(2).getf(32, 32) < stack.getProcessor(2).getf(5, 5) - 0.3);
		assertEquals(0, stack.getProcessor(3).getStatistics().max, 0);

		Parameters.prenormalized = true;
		// With prenormalized set, correction is skipped and each value is only scaled to 0..1. At
		// (58, 5) the blue is 228 - 28 = 200, which gives 200/255. The flag is cleared right after
		// because it is static.
		ImageStack plain = new IsletNormalizer().getNormalized(unevenImage(true), "p").getStack();
		Parameters.prenormalized = false;
		assertEquals(200 / 255.0, plain.getProcessor(3).getf(58, 5), 1e-6);

		// an islet covers most of the image: the brightest tenth is still the background
		ColorProcessor large = new ColorProcessor(64, 64);
		large.setColor(new Color(235, 230, 232));
		large.fill();
		large.setColor(new Color(170, 70, 40));
		large.fill(new OvalRoi(2, 2, 60, 60));
		stack = new IsletNormalizer().getNormalized(large, "large").getStack();
		// After normalization the background corner is close to neutral, so red and green agree
		// there while the islet stays clearly redder.
		assertEquals(stack.getProcessor(1).getf(1, 1), stack.getProcessor(2).getf(1, 1), 0.05);
		assertTrue(stack.getProcessor(1).getf(32, 32) > stack.getProcessor(2).getf(32, 32) + 0.3);

		// hue correction leaves a black pixel black
		ColorProcessor black = unevenImage(true);
		black.set(0, 0, 0);
		ImageStack hue = new ColorCorrector.Builder().correction(ColorCorrector.CorrectionMethod.HUE_ONLY).build()
				.normalize(new ImagePlus("black", black));
		assertEquals(0, hue.getProcessor(1).getf(0, 0), 0);
	}

	@Test
	public void trainingTakesThePixelFeaturesThatClassificationTakesAndFailsLoudly() {
		// a 0..255 float RGB image: an islet pixel and a dark background pixel
		ImageStack rgb = new ImageStack(2, 1);
		// Each row is one channel over the two pixels: the first pixel is 200, 100, 50 and the
		// second is 0.5, 0.2, 0.1.
		for (float[] channel : new float[][] { { 200, 0.5f }, { 100, 0.2f }, { 50, 0.1f } })
			rgb.addSlice(new FloatProcessor(2, 1, channel));
		ImagePlus labels = new ImagePlus("gt", new ByteProcessor(2, 1, new byte[] { (byte) 255, 0 }));
		// The shared label map is cleared so that 255 maps to the islet class regardless of what
		// earlier tests read.
		GT.resetMap();
		InstanceMaker maker = new InstanceMaker(Arrays.asList(new ImagePlus("i", rgb)), labels);
		maker.execute();
		Instances training = maker.getInstances();
		// Classification builds its features with WekaHandler and training builds them with
		// InstanceMaker. Both must give the same vector for each pixel.
		Instances classified = new WekaHandler(null, 2, 1).fillHSBandGT(Arrays.asList(rgb), labels);
		for (int i = 0; i < 2; i++)
			assertArrayEquals(classified.get(i).toDoubleArray(), training.get(i).toDoubleArray(), 1e-9);

		// a label value that is no class
		maker = new InstanceMaker(Arrays.asList(new ImagePlus("i", rgb)),
				new ImagePlus("gt", new ByteProcessor(2, 1, new byte[] { 50, 0 })));
		maker.execute();
		try {
			maker.getInstances();
			fail();
		} catch (IllegalStateException expected) {
		}
	}

	@Test
	public void greenStandsInForAMissingBlueChannelOnlyWhenAsked() {
		// Green stands in for blue only when both hold: the flag asks for it and the blue channel
		// is all zero.
		assertTrue(new LBR(unevenImage(false), true, false).usesGreenForBlue());
		assertFalse(new LBR(unevenImage(false), false, false).usesGreenForBlue());
		assertFalse(new LBR(unevenImage(true), true, false).usesGreenForBlue());
	}
}
