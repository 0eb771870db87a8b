/*
 * Ricordi size classes of islets: class k holds the islets whose equivalent diameter lies in
 * [k * ricordiBinWidth, (k + 1) * ricordiBinWidth) micrometres, the last class is open-ended.
 */
package ZalteTra;

import java.util.ArrayList;
import java.util.List;

public class RicordiHistogram {

	/**
	 * @param areas calibrated islet areas (µm²)
	 * @param thrDiam islets whose equivalent diameter is not larger are not counted
	 * @return the islet count of each of the Parameters.ricordiNBins classes
	 */
	public int[] getHistogram(double[] areas, double thrDiam) {
		int[] hist = new int[Parameters.ricordiNBins];
		for (double area : areas) {
			double diam = 2 * Math.sqrt(area / Math.PI);
			if (diam > thrDiam)
				hist[Math.min((int) (diam / Parameters.ricordiBinWidth), hist.length - 1)]++;
		}
		return hist;
	}

	public static List<String> getRicordiLabels() {
		List<String> labels = new ArrayList<>();
		int last = Parameters.ricordiNBins - 1;
		for (int k = 0; k < last; k++)
			labels.add(Parameters.isletX[k] + "-" + Parameters.isletX[k + 1] + " \u00b5m");
		labels.add(">" + Parameters.isletX[last] + " \u00b5m");
		return labels;
	}
}
