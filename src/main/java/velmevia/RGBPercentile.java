/*
 * Computes per-channel upper-tail percentiles, where p is the fraction of values lying above the
 * result.
 */
package velmevia;

import ij.process.ImageProcessor;

import java.util.stream.IntStream;

import org.apache.commons.math3.stat.StatUtils;

public class RGBPercentile {
	
	public double[] getRGBpercentile(ImageProcessor[] rgb, double p){
		double[] result = new double[rgb.length];
		Percentile pctile = new Percentile();
		int[] h;
		for (int i=0; i<rgb.length; i++){
			h = rgb[i].getHistogram();
			// 1 − p turns the upper fraction into a cumulative one, so p=0.1 returns the
			// 90th-percentile bin divided by 255.
			result[i] = pctile.getPercentile(1-p, h)/255.D;
		}
		return result;
	}

	public double[] getRGBpercentile(double[][] rgb, double p){
		int nChan = 3;
		double[] result = new double[nChan];
		// Values stay in their own units here, and at least three rows are required.
		result = IntStream.range(0, nChan).mapToDouble(i -> StatUtils.percentile(rgb[i], (100.*(1-p)))).toArray(); 
		return result;
	}
}
