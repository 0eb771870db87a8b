/*
 * Finds histogram percentiles from the normalized cumulative histogram.
 */
package velmevia;

import ij.process.ImageProcessor;

import java.util.stream.DoubleStream;

public class Percentile{

	private double[] getCHist(int[] hist){
		double[] cH = new double[hist.length];
		cH[0] = hist[0];
		for(int i=1;i<hist.length;i++) cH[i] = cH[i-1] + hist[i];
		double chMax = cH[cH.length-1];
		cH = DoubleStream.of(cH).map(x-> x/chMax).toArray();
		return cH;		
	}
	
	public int getPercentile(double p, int[] hist) throws IllegalArgumentException{
		/* 
		 * Return the lowest intensity whose cumulative fraction reaches p.
		 */
		double[] cHist = getCHist(hist);
		int result = 0;
		if(p>=0 && p <= 1){
			for(int i = 0; i<cHist.length; i++){
				// Example: hist {2,3,5} gives cumulative fractions {0.2,0.5,1.0}, so p=0.5 returns
				// bin 1 and p=0 returns bin 0.
				if(cHist[i] >= p){
					result = i;
					break;
				}
			}	
		}else {
			throw new IllegalArgumentException("Argument must be between 0D and 1D inclusive");
		}
		return result;
	}
	
	public double getNormalizedPercentile(double p, int[] hist){
		// Dividing by 255 assumes a 256-bin 8-bit histogram and maps bins onto [0,1].
		return getPercentile(p, hist)/255.D;
	}

	public double getNormalizedPercentile(double p, ImageProcessor ip){
		return getNormalizedPercentile(p, ip.getHistogram());
	}
}
