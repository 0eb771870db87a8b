/*
 * Ricordi size classes, islet equivalents and volumes as IsletParameters computes them from the
 * Results table that RoiGetter fills, and the particles that ParticleFilter measures.
 */
package ZalteTra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import ij.ImagePlus;
import ij.gui.OvalRoi;
import ij.measure.Calibration;
import ij.measure.ResultsTable;
import ij.process.FloatProcessor;

import org.junit.Test;

public class RicordiTest {

	/**
	 * This adds a Results row the way RoiGetter would for a circular islet. Major and minor axis
	 * both equal the diameter and the area is that of the circle, so the equivalent diameter comes
	 * back as the diameter itself.
	 */
	private static void islet(ResultsTable rt, int slice, double diameter) {
		rt.incrementCounter();
		rt.addValue("SliceNo", slice);
		rt.addValue("Major", diameter);
		rt.addValue("Minor", diameter);
		rt.addValue("Angle", 0);
		rt.addValue("Area", Math.PI * diameter * diameter / 4);
	}

	@Test
	public void classesByDiameterAndSumsOverValidImages() {
		ResultsTable rt = ResultsTable.getResultsTable();
		rt.reset();
		// not larger than the 30 µm threshold, then classes 0, 1, 2 and the open-ended last one
		islet(rt, 0, 30);
		islet(rt, 0, 40);
		islet(rt, 0, 75);
		islet(rt, 1, 150);
		islet(rt, 1, 101);
		islet(rt, 1, 900);
		Calibration cal = new Calibration();
		cal.setUnit("\u00b5m");
		IsletParameters params = new IsletParameters(cal, 30);
		params.paramsEval(0);
		params.paramsEval(1);

		// There are 15 classes, the same number that getRicordiLabels returns. The expected
		// classes fit a class width of 50 µm: 40 goes to class 0, 75 to 1, 101 to 2 and 150 to 3,
		// while 900 gives 18, which is capped at the open-ended class 14.
		int[] first = new int[15], second = new int[15];
		first[0] = first[1] = 1;
		second[2] = 1;
		second[3] = 1;
		second[14] = 1;
		assertArrayEquals(first, params.getHist().get(0));
		assertArrayEquals(second, params.getHist().get(1));
		assertEquals(3, params.getOutputRT().getValue(StrDefs.RT_ISLET_NO, 0), 0);
		// a sphere of 150 µm is one islet equivalent
		double ieq = Math.pow(150 / 150.0, 3) + Math.pow(101 / 150.0, 3) + Math.pow(900 / 150.0, 3);
		assertEquals(ieq, params.getOutputRT().getValue("totIEQSph", 1), 1e-3);
		// µm³ to µl: 1e-9
		double ul = 4 / 3.0 * Math.PI * (Math.pow(75, 3) + Math.pow(50.5, 3) + Math.pow(450, 3)) * 1e-9;
		// The radii are half the diameters of image 1 only, so after two evaluations this field
		// holds the volume of the image evaluated last.
		assertEquals(ul, params.sumVolumeEll, 1e-6);

		int[] sum = first.clone();
		for (int k = 0; k < 15; k++)
			sum[k] += second[k];
		assertArrayEquals(sum, params.getSumHistogram());
		// Marking image 1 invalid removes its classes from the sum. Toggling it a second time
		// makes it valid again and restores the full sum.
		params.toggleValid(1);
		assertArrayEquals(first, params.getSumHistogram());
		params.toggleValid(1);
		assertArrayEquals(sum, params.getSumHistogram());
		assertEquals(15, RicordiHistogram.getRicordiLabels().size());
	}

	@Test
	public void imagesWithoutAnyIsletCountNone() {
		// With an empty Results table, an image gets zero islets and an all-zero histogram rather
		// than an error.
		ResultsTable.getResultsTable().reset();
		IsletParameters params = new IsletParameters(new Calibration(), 30);
		params.paramsEval(0);
		assertEquals(0, params.getOutputRT().getValue(StrDefs.RT_ISLET_NO, 0), 0);
		assertArrayEquals(new int[15], params.getSumHistogram());
	}

	@Test
	public void particlesOfAFloatSegmentationAreMeasured() {
		// A float segmentation with value 1 inside a single disc of diameter 20 on a zero
		// background must give exactly one measured particle.
		FloatProcessor segmentation = new FloatProcessor(40, 40);
		segmentation.setValue(1);
		segmentation.fill(new OvalRoi(5, 5, 20, 20));
		ResultsTable table = new ParticleFilter(10, 1, 1).filterParticles(new ImagePlus("seg", segmentation));
		assertEquals(1, table.size());
	}
}
