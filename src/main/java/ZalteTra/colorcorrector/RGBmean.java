package ZalteTra.colorcorrector;

import java.util.Arrays;

class RGBmean {
	double[] sum;
	int n;

	RGBmean() {
		sum = new double[3];
	}
	
	/**
	 * Add an RGB pixel to the mean
	 * @param p 0xRRGGBB encoded int 
	 */
	void add(int p) {
		double[] pp = (new RGBpixel(p)).getPix();
		for (int i=0; i<pp.length; i++)
			sum[i] += pp[i];
		n++;
	}
	
	/**
	 * 
	 * @return an RGB mean value
	 */
	double[] getMean() {
		double[] r;
		if (n > 0)  {
			r = Arrays.stream(sum).map(e->e/n).toArray(); 
		} else {
			throw(new IllegalStateException("Mean computation: no elements accumulated"));
		}
		return r;
	}
}
