/*
 * Estimates the color of a bright background from the brightest pixels of an RGB image or an LBR
 * stack, then removes that color cast. Both normalize overloads first get a background RGBpixel
 * from getBRGB. It converts the input to an LBRpixel list and keeps the pixels brighter than a
 * percentile threshold. It then summarizes them by a 2D histogram peak, a B/R mean or an RGB mean,
 * depending on bgMethod. The reciprocals of the background components become per-channel gains for
 * the Corrector method chosen by correction, and the three result arrays become float slices of a
 * new ImageStack.
 */
package ZalteTra.colorcorrector;

import ZalteTra.StrDefs;
import ZalteTra.util.LBR;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.DoubleStream;
import java.util.stream.IntStream;

import org.apache.commons.math3.stat.descriptive.rank.Percentile;

public class ColorCorrector {

	/**
	 * Selects how the brightest pixels are summarized: MAX takes the center of the fullest bin of
	 * a B/R histogram, MEAN averages B and R, and MEAN_RGB averages the original RGB values.
	 */
	public enum BGPixMethod {
		MAX, 
		MEAN,
		MEAN_RGB;
	}
	
	public enum CorrectionMethod {
		// normalize each channel separately
		NORM,
		// ignore large rgb components
		IGNORE_OUTLIERS,
		// scale all rgb components of a pixel by the same factor
		HUE_ONLY,
		/**
		 * Like HUE_ONLY, but clips each scaled component at full range instead of limiting the
		 * common factor.
		 */
		HUE_ONLY_CLIP,
		// clip each channel separately
		CLIP,
		/**
		 * Maps each channel's background component to the mean of the three components with a
		 * two-segment linear curve.
		 */
		PIECEWISE;
	}
	
	private double minVal = 0.20;
	/** fraction of the image taken as the brightest pixels.
	 * 
	 * The background color is extracted from these brightest pixels.
	 */
	private double topvals = 0.1;
	// number of bins for 2D histograms
	private int nBins	   = 100;
	// how the background pixel is estimated
	private BGPixMethod bgMethod = BGPixMethod.MAX;
	// correction method
	private CorrectionMethod correction = CorrectionMethod.IGNORE_OUTLIERS;
	// passed on to LBRlist when converting the image to LBR coordinates
	private boolean inventBlue = true;
	
	public ColorCorrector() {
		
	}
	
	public ColorCorrector(double topvals, int nBins, BGPixMethod method, CorrectionMethod correction, boolean inventBlue) {
		this.topvals = topvals;
		this.nBins   = nBins;
		this.bgMethod = method;
		this.correction = correction;
		this.inventBlue = inventBlue;
	}
	
	/**
	 * Returns the L value at percentile (1-topvals)*100, so topvals 0.1 gives the 90th percentile
	 * and roughly the top tenth of pixels lie above it.
	 */
	private double getThold(List<LBRpixel> lbr, double topvals) {
		double [] lvec = lbr.stream().mapToDouble(x->x.getL()).sorted().toArray();
		return  new Percentile().evaluate(lvec, (1-topvals)*100);
	}
	
	/**
	 * Keeps only pixels whose L is strictly above thold, so ties at the threshold are dropped.
	 * With many equal L values the list can be far smaller than topvals suggests, or empty. The
	 * first pass only counts to size the list.
	 */
	private List<LBRpixel> getBrightest(List<LBRpixel> lbr, double thold) {
		double [] lvec = lbr.stream().mapToDouble(x->x.getL()).toArray();
		int nBrightest = (int) IntStream.range(0, lvec.length).filter(i->lvec[i]>thold).count();
		List<LBRpixel> br = new ArrayList<>(nBrightest);
		lbr.stream().filter( x->x.getL() > thold ).forEach( pixel->br.add(pixel));
		return br;
	}
	
	/**
	 * Builds an nBins x nBins count table with B choosing the row and R the column. The +1/min/-1
	 * step puts exactly 1.0 into the last bin: with nBins 100, B=1.0 gives floor 100, plus 1 is
	 * 101, capped to 100, minus 1 is 99; B=0.005 lands in bin 0.
	 */
	private int[] hist2(List<LBRpixel> pix, int nBins) {
		int []h = new int[nBins*nBins];
		pix.stream().forEach( x-> {
			int iu = (int) (Math.min(Math.floor(x.getB()*nBins)+1,nBins)-1);
			int iv = (int) (Math.min(Math.floor(x.getR()*nBins)+1,nBins)-1);
			h[iu*nBins+iv]++;
		});
		return h;
	}
	
	/**
	 * Returns the center of the fullest bin as (B, R), with ties keeping the lowest index. With
	 * nBins 100, iMax 1234 is row 12, column 34, giving u=0.125 and v=0.345.
	 */
	private double[] hist2max(int []h, int nBins) {
		int iMax = IntStream.range(0, h.length).reduce((i,j)->(h[i]<h[j]) ? j: i).getAsInt();
		double u = (iMax/nBins+0.5)/nBins;
		double v = (iMax%nBins+0.5)/nBins;
		return new double[]{u,v};
	}	
	
	/**
	 * An empty list yields NaN for both means because n is zero.
	 */
	private double[] getMean(List<LBRpixel> pixels) {
		double sumB = pixels.stream().mapToDouble(e->e.getB()).sum();
		double sumR = pixels.stream().mapToDouble(e->e.getR()).sum();		
		double n = pixels.size();
		return new double[]{ sumB/n, sumR/n };	
	}
	
	/**
	 * Walks the LBR list and the processor's pixels with one shared index i, so the list must hold
	 * one entry per pixel in processor order.
	 */
	private double[] getMeanRGB(ColorProcessor cp, List<LBRpixel> lbr, double thold) {
		int i = 0;
		RGBmean mean = new RGBmean();
		for( Iterator<LBRpixel> it=lbr.iterator(); it.hasNext(); i++) {
			if(it.next().getL()>thold) 
				mean.add(cp.get(i));
		}
		double []rgb = mean.getMean();
		return rgb;
	}
	
	/**
	 * Same walk over channel arrays indexed [channel][pixel]; yields NaN means if no pixel passes
	 * thold.
	 */
	private double [] getMeanRGB(double [][] rgb, List<LBRpixel> lbr, double thold) {
		int i = 0, cnt = 0;
		final int nChan = 3;
		double [] sum = {0,0,0};
		for( Iterator<LBRpixel> it=lbr.iterator(); it.hasNext(); i++) {
			if(it.next().getL()>thold) {
				for(int ch=0; ch<nChan; ch++) 
					sum[ch] += rgb[ch][i];
				cnt++;
			}
		}
		final double nElem = cnt;
		return DoubleStream.of(sum).map( e->e/nElem ).toArray();
	}
	
	/**
	 * Handles only MAX and MEAN, which is why the callers treat MEAN_RGB themselves. The
	 * background is rebuilt with L fixed at 1, so only its B and R come from the data.
	 */
	private RGBpixel getBRGB(List<LBRpixel> lbr) {
		double thold = getThold(lbr, topvals);
		List<LBRpixel> br = getBrightest(lbr, thold);

		RGBpixel brgb; 
		switch(bgMethod) {
		case MAX: {
			int[]h = hist2(br,nBins);
			double[]bgbr = hist2max(h,nBins);
			brgb = new RGBpixel(new LBRpixel(1.,bgbr[0],bgbr[1]));
		}
			break;
		case MEAN: {
			double[] bbr = getMean(br);
			brgb = new RGBpixel(new LBRpixel(1.,bbr[0],bbr[1]));
		}
			break;
		default: 
			throw new IllegalArgumentException("Invalid method value");
		}
		return brgb;
	}
		
	/**
	 * MEAN_RGB uses the LBR list only for the threshold and averages the packed pixels of the
	 * image's processor, which must be a ColorProcessor.
	 */
	private RGBpixel getBRGB(ImagePlus img) {
		List<LBRpixel> lbr = new LBRlist(img, inventBlue).getLBRList();
		RGBpixel brgb;
		switch(bgMethod) {
		case MAX:
		case MEAN:
			brgb = getBRGB(lbr);
			break;
		case MEAN_RGB: {
			double thold = getThold(lbr, topvals);
			double []res = getMeanRGB((ColorProcessor) img.getProcessor(), lbr, thold);
			brgb = new RGBpixel(res[0],res[1],res[2]);
		}
			break;
		default: 
			throw new IllegalArgumentException("Invalid method value");				
		}
		return brgb;
	}
	
	/**
	 * Stack counterpart: MEAN_RGB averages the stack's RGB array.
	 */
	private RGBpixel getBRGB(LBR stack) {
		List<LBRpixel> lbr = new LBRlist(stack, inventBlue).getLBRList();
		RGBpixel brgb;
		switch(bgMethod) {
		case MAX:
		case MEAN:
			brgb = getBRGB(lbr);
			break;
		case MEAN_RGB: {
			double [][] rgb = stack.getRGBarray();
			double thold = getThold(lbr, topvals);
			double [] pix = getMeanRGB(rgb, lbr, thold);
			brgb = new RGBpixel(pix[0],pix[1],pix[2]);
		}
			break;
		default: 
			throw new IllegalArgumentException("Invalid method value");				
		}
		return brgb;
	}
	
	public ImageStack normalize(ImagePlus img) throws IllegalArgumentException {
		double [][] result = null;
		if(img.getType()==ImagePlus.COLOR_RGB) {
			RGBpixel brgb = getBRGB(img);		
			// Gains are reciprocals of the background components, e.g. background (0.8, 0.9, 1.0)
			// gives g = (1.25, 1.11, 1.0); a zero component gives an infinite gain.
			final double[]g = DoubleStream.of(brgb.getPix()).map(e->1/e).toArray();
			switch(correction) {
			case NORM: 
				result = new Corrector().corrNorm(img, g);
				break;
			case IGNORE_OUTLIERS:
				result = new Corrector().corrIgnoreOutliers(img, g, 0.01);
				break;
			case HUE_ONLY:
				result = new Corrector().corrHueOnly(img, g);
				break;
			case HUE_ONLY_CLIP:
				result = new Corrector().corrHueOnlyClip(img, g);
				break;
			case CLIP:
				result = new Corrector().corrClip(img, g);
				break;
			case PIECEWISE:
				// PIECEWISE works on the background color itself rather than on the gains.
				result = new Corrector().corrPiecewise(img, brgb);
				break;
			default: 
				throw new IllegalArgumentException("Undefined correction method");
			}
			return convertToFloat(result, img.getWidth(), img.getHeight());
		
		} 
		else throw new IllegalArgumentException(StrDefs.NOT_RGB);
	}

	/**
	 * Each channel array becomes one w x h float slice in channel order, so it must hold w*h
	 * values.
	 */
	private ImageStack convertToFloat(double [][] pixArray, int w, int h) {
		ImageStack stack = new ImageStack(w, h);
		for(int idx=0; idx<pixArray.length; idx++) {
			ImageProcessor ip = new FloatProcessor(w, h, pixArray[idx]);
			stack.addSlice(ip);
		}
		return stack;
	}
	
	/**
	 * Same pipeline for an LBR stack, using its RGB array and the double[][] Corrector overloads;
	 * no RGB type check is needed here.
	 */
	public ImageStack normalize(LBR lbrStack) {
		double [][] result = null;
		RGBpixel brgb = getBRGB(lbrStack);		
		double[][] img = lbrStack.getRGBarray();
		final double[]g = DoubleStream.of(brgb.getPix()).map(e->1/e).toArray();
		switch(correction) {
		case NORM: 
			result = new Corrector().corrNorm(img, g);
			break;
		case IGNORE_OUTLIERS:
			result = new Corrector().corrIgnoreOutliers(img, g, 0.01);
			break;
		case HUE_ONLY:
			result = new Corrector().corrHueOnly(img, g);
			break;
		case HUE_ONLY_CLIP:
			result = new Corrector().corrHueOnlyClip(img, g);
			break;
		case CLIP:
			result = new Corrector().corrClip(img, g);
			break;
		case PIECEWISE:
			result = new Corrector().corrPiecewise(img, brgb);
			break;
		}
		return convertToFloat(result, lbrStack.getWidth(), lbrStack.getHeight());
	
	}
	
	/**
	 * Starts from the same defaults as the ColorCorrector fields; build copies topvals, nBins,
	 * bgMethod, correction and inventBlue into the new instance.
	 */
	public static class Builder {
		private double minVal = 0.20;
		private double topvals = 0.1;
		private int nBins      = 100;
		private BGPixMethod bgMethod = BGPixMethod.MAX;
		private CorrectionMethod correction = CorrectionMethod.IGNORE_OUTLIERS;
		private boolean inventBlue = true;
			
		public Builder topvals(double tovals ) {
			this.topvals = tovals;
			return this;
		}
		
		public Builder nBins(int nBins) {
			this.nBins = nBins;
			return this;
		}
		
		public Builder bgMethod(BGPixMethod method) {
			this.bgMethod = method;
			return this;
		}
		
		public Builder correction(CorrectionMethod correction) {
			this.correction = correction;
			return this;
		}
		
		public Builder inventBlue(boolean inventBlue) {
			this.inventBlue = inventBlue;
			return this;
		}
		
		public ColorCorrector build() {
			return new ColorCorrector(this);
		}
	}

	private ColorCorrector(Builder builder) {
		this.topvals = builder.topvals;
		this.nBins   = builder.nBins;
		this.bgMethod = builder.bgMethod;
		this.correction = builder.correction;
		this.inventBlue = builder.inventBlue;
	}

}
