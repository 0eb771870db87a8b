/*
 * Builds a binary mask from the green channel of an RGB image using an Intermodes auto-threshold,
 * then reports the mean of a float image over the mask's 255 pixels.
 */
package velmevia;

import ij.ImagePlus;
import ij.ImageStack;
import ij.Prefs;
import ij.process.AutoThresholder;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageStatistics;

public class BkgMean{
	
	private final static int GREEN_CH = 2;
	private final static int PERC_LOW = 3;
	private final static int PERC_HIGH = 90;
	private final static int BKG_VAL = 0;
	private final static int FG_VAL = 1;
	private ImagePlus mask;
	int size;
		
	private int getThr(ByteProcessor ip){
		// Assumes 8-bit Green channel
		ImageStatistics stats = ip.getStatistics();
		return new AutoThresholder().getThreshold(AutoThresholder.Method.Intermodes, stats.histogram);
	}
	
	public BkgMean(ColorProcessor cp) {
		size = cp.getWidth()*cp.getHeight();
		ByteProcessor ip = cp.getChannel(GREEN_CH, null); // green channel.
		int thr = getThr(ip);
		
		byte[] maskarray = new byte[size];
		// With a black background the mask keeps pixels at or above the threshold; otherwise it
		// keeps those at or below it, so the kept side follows the ImageJ background preference.
		if (Prefs.blackBackground){
			for(int i = 0 ; i < size; i++) maskarray[i] = (byte)((ip.get(i) <thr) ? BKG_VAL : 255);
		}else{
			for(int i = 0 ; i < size; i++) maskarray[i] = (byte)((ip.get(i) > thr) ? BKG_VAL : 255);
		}
		ByteProcessor mp = new ByteProcessor(cp.getWidth(),cp.getHeight(),maskarray);
		mask = new ImagePlus("mask", mp);
	}
	
	public double getMean(FloatProcessor fp){
		fp.setMask(mask.getProcessor());
		ImageStatistics stats = fp.getStatistics();
		return stats.mean;
	}
	
	public double getMean(ImageStack stack){
		// FG_VAL serves as the 1-based slice index, so the first slice, which must be a float
		// processor, is measured.
		return getMean((FloatProcessor) stack.getProcessor(FG_VAL));
	}
	
}
