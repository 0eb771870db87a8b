/*
 * Applies a color correction to three RGB channels, given per-channel gains or a background color,
 * and returns the channels as double arrays indexed [channel][pixel]. Each method has an ImagePlus
 * overload and a double[][] overload. The ImagePlus overload splits the image's ColorProcessor
 * into byte channels and produces values on a 0..255 scale. The double[][] overloads that clip cap
 * at 1 instead. getRGBGain can rescale gains from per-channel maxima or percentiles. The
 * hue-preserving methods rely on helper classes that give each pixel's gained vector and the
 * factor that restores its brightness.
 */
package ZalteTra.colorcorrector;

import ij.ImagePlus;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;
import ij.process.ImageStatistics;

import java.util.stream.DoubleStream;
import java.util.stream.IntStream;

import org.apache.commons.math3.stat.StatUtils;

import velmevia.RGBPercentile;

public class Corrector {
	
	/**
	 * Reads each byte channel's maximum through ImageStatistics and divides it by 255, so the
	 * maxima lie in 0..1 before the gains are rescaled.
	 */
	private double[] getRGBGain(ImageProcessor [] rgb, double[]g) {
		int options = ImageStatistics.MIN_MAX; 
		double [] max = IntStream.range(0, rgb.length)
							.mapToDouble(i->ImageStatistics.getStatistics(rgb[i], options, null).max/255).toArray();	
		return getRGBGain(max, g);
	}
	
	/**
	 * Uses each channel's raw maximum, so the gains depend on the scale of the input arrays.
	 */
	private double[] getRGBGain(double [][] rgb, double[]g) {
		double [] max = IntStream.range(0, rgb.length).mapToDouble(i->StatUtils.max(rgb[i])).toArray();	
		return getRGBGain(max, g);
	}	
	
	/**
	 * Splits the packed pixels into three ByteProcessors in R, G, B order; the processor must be a
	 * ColorProcessor or the cast fails.
	 */
	private ImageProcessor[] getRGBChannels(ImagePlus img) {
		final int nChans = 3;
		int w = img.getWidth(), h=img.getHeight();
		ImageProcessor[] rgb = new ByteProcessor[nChans];
		byte [][] channel = new byte[nChans][w*h];
		ColorProcessor cp = (ColorProcessor) img.getProcessor();
		cp.getRGB(channel[0], channel[1], channel[2]);
		
		for(int i=0; i<nChans; i++) 
			rgb[i] = new ByteProcessor(w, h, channel[i]);
		
		return rgb;
	}
	
	/**
	 * Divides all gains by the largest product g[i]*maxrgb[i], so the channel that reaches highest
	 * after gaining lands exactly at 1 while the ratios between gains stay the same. Example: g =
	 * (1, 1, 1) and maxima (0.5, 0.8, 0.4) give scale 0.8 and gains of 1.25 each.
	 */
	double[] getRGBGain(double[] maxrgb, double[]g) {
		double scale = IntStream.range(0,  g.length).mapToDouble(i->g[i]*maxrgb[i]).max().getAsDouble();
		double []gain = DoubleStream.of(g).map(e->e/scale).toArray();
		return gain;
	}	
	
	/**
	 * Byte-based hue helper holding an image's three channels and the gains; getYn expects the pn
	 * that getPn returned for the same pixel index.
	 */
	private class HelperHueCorrector {
		final int nChan = 3;
		byte pix[][];
		double g[];
		private double yn;
		
		HelperHueCorrector(ImagePlus img, double[] g) {
			this.g = g;			
			int size = img.getWidth()*img.getHeight();
			ImageProcessor [] channel = getRGBChannels(img);
			pix = new byte[nChan][size];
			IntStream.range(0, nChan).forEach( i-> pix[i] = (byte[]) channel[i].getPixels() );			
		}
		
		/**Scale each of rgb components by its gain.
		 * 
		 * @param i pixel index
		 * @return double [nChan] : g_0*R/255, g_1*G/255, g_2*B/255
		 */
		double [] getPn(int i) {
			// The mask 0xFF reads each signed byte as an unsigned value in 0..255.
			int[] p = IntStream.range(0, nChan).map( ch->pix[ch][i] & 0xFF ).toArray();			
			return IntStream.range(0, nChan).mapToDouble( ch->g[ch]*p[ch]/255 ).toArray();
		}
		
		/**Compute brightness Yn of a pixel.
		 * 
		 * @param i pixel index
		 * @param pn - scaled rgb pixel values 
		 * @return Y/sum(g_i*n_i)   
		 */
		double getYn(int i, double [] pn) {
			int[] p = IntStream.range(0, nChan).map( ch->pix[ch][i] & 0xFF ).toArray();
			// y is the ungained channel sum scaled to 0..3, so yn is the factor that gives the
			// gained pixel its original sum.
			double y = IntStream.of(p).sum()/255.;
			this.yn = y / DoubleStream.of(pn).sum();
			return this.yn;
		}
	}
	
	/**
	 * Converts each byte channel to doubles in 0..1 and delegates all per-pixel work to
	 * HelperHueCorrectorDouble.
	 */
	private class HelperHueCorrectorImg {
		final int nChan = 3;
		double pix[][] = new double[3][];
		double g[];
		private double yn;
		HelperHueCorrectorDouble helper;
		HelperHueCorrectorImg(ImagePlus img, double[] g) {
			ImageProcessor [] channel = getRGBChannels(img);
			int size = img.getWidth()*img.getHeight();
			
			for(int i=0; i<nChan; i++) {
				FloatProcessor fp = channel[i].convertToFloatProcessor();
				// Dividing by 255 brings the bytes into the 0..1 range used by the double helper.
				fp.multiply(1/255.);
				pix[i] = new double[size];
				for(int idx=0; idx<size; idx++)
					pix[i][idx] = fp.getf(idx);
			}	
			helper = new HelperHueCorrectorDouble(pix, g);
		}
				
		double [] getPn(int i) {
			return helper.getPn(i);
		}
		
		double getYn(int i, double [] pn) {
			return helper.getYn(i, pn);
		}
	}
	
	/**
	 * Keeps a reference to the caller's arrays, indexed [channel][pixel], rather than copying
	 * them.
	 */
	private class HelperHueCorrectorDouble {
		private final int nChan = 3;
		double pixd[][];
		double g[];
		private double yn;
		
		public HelperHueCorrectorDouble(double[][] rgb, double g[]) {
			this.pixd = rgb; 
			this.g = g;
		}
		
		/** get rgb vector and scale it to get gain incorporated.
		 * 
		 * @param i pixel index
		 * @return double [3] : g_0*R, g_1*G, g_2*B
		 */
		double [] getPn(int i) {
			double []p = IntStream.range(0, nChan).mapToDouble( ch->pixd[ch][i] ).toArray();
			return IntStream.range(0, nChan).mapToDouble( ch->g[ch]*p[ch] ).toArray();
		}
		
		/** sum rgb values and scale them by the sum of the scaled rgb values;
		 * 
		 * @param i pixel index
		 * @param pn - scaled rgb array 
		 * @return Y/sum(g_i*n_i)   
		 */
		double getYn(int i, double [] pn) {
			DoubleStream p = IntStream.range(0, nChan).mapToDouble( ch->pixd[ch][i]);
			double y = p.sum();
			// When the channel sum is 0 the factor is 0, avoiding a 0/0 for a black pixel.
			this.yn = y == 0 ? 0 : y / DoubleStream.of(pn).sum();
			return this.yn;
		}
	}
	
	/**piecewise linear transformation mapping x0 to y0 and 1 to 1.
	 * 
	 * @return y = x/x0*y0  when x<=x0
	 * @return y = (x-x0)/(1-x0)*(1-y0) + y0 when x>x0  
	 */
	private double piecewiseLinTransf(double x0, double y0, double x) {
		double result;
		if(x>x0) 
			result = (x-x0)/(1-x0)*(1-y0) + y0;
		else
			result = x/x0*y0;
		return result;
	}
	
	/*-----------------------------------------------------------------------------------------
	 *           	          NORMALIZE CHANNELS SEPARATELY            			
	 *----------------------------------------------------------------------------------------
	 */	
	
	
	/**max-based correction. Each channel is scaled by its gain; gains are normalized so that 
	 * the largest scaled channel maximum becomes full range.
	 */
	double[][] corrNorm(ImagePlus img, double []g) {
		ImageProcessor [] rgb = getRGBChannels(img);
		// Gains come from maxima scaled to 0..1 but are applied to raw 0..255 bytes, so the
		// channel with the largest gained maximum ends at 255.
		double [] gain = getRGBGain(rgb, g);
		double [][] result = new double[3][];
		
		for(int chan=0; chan<3; chan++) {
			byte []pix = (byte[]) rgb[chan].getPixels();
			final double chg = gain[chan];
			result[chan] = IntStream.range(0, pix.length).mapToDouble(i->(pix[i]&0xFF)*chg).toArray();	
		}
		return result;
	}
	
	/**
	 * With input in 0..1, the largest gained channel maximum becomes exactly 1.
	 */
	double[][] corrNorm(double[][] img, double []g) {
		double [] gain = getRGBGain(img, g);
		double [][] result = new double[3][];
		
		for(int chan=0; chan<3; chan++) {
			final double [] pix = img[chan];
			final double chg = gain[chan];
			result[chan] = IntStream.range(0, pix.length).mapToDouble(i->pix[i]*chg).toArray();	
		}
		return result;
	}
		
	/*-----------------------------------------------------------------------------------------
	 *           	            SKIP NOISY PIXELS            			
	 *----------------------------------------------------------------------------------------
	 */
	
	
	/**
	 * @param p - percentile in range 0..1 of maximum pixel considered as outlier
	 */
	double[][] corrIgnoreOutliers(ImagePlus img, double []g, double p) {
		ImageProcessor [] rgb = getRGBChannels(img);
		double [] maxrgb = new RGBPercentile().getRGBpercentile(rgb, p);
		double [] gain = getRGBGain(maxrgb, g);
		return corrClip(img, gain);
	}
	
	double[][] corrIgnoreOutliers(double[][] rgb, double []g, double p) {
		double [] maxrgb = new RGBPercentile().getRGBpercentile(rgb, p);
		double [] gain = getRGBGain(maxrgb, g);
		return corrClip(rgb, gain);
	}
		
	/*-----------------------------------------------------------------------------------------
	 *           	              HUE CORRECTION            			
	 *----------------------------------------------------------------------------------------
	 */
	
	double[][] corrHueOnly(ImagePlus img, double[] g) {
		HelperHueCorrectorImg helper = new HelperHueCorrectorImg(img, g);
		final int size = img.getWidth()*img.getHeight();
		final double [][] result = new double[helper.nChan][size];
		IntStream.range(0, size)
			.forEach( i-> {
				double []pn = helper.getPn(i);			
				double yn = helper.getYn(i, pn);
				// The minimum of the reciprocals is 1 over the largest gained component; a zero
				// component gives Infinity and never limits c.
				double pnInv = DoubleStream.of(pn).map( e->1./e ).min().getAsDouble();			
				// c restores the original brightness unless that would push a component past 1. In
				// that case the largest component is capped at 1 and the ratios, and so the hue,
				// are kept. Example: rgb (0.5, 0.4, 0.3) with g (1, 1.5, 2) gives pn (0.5, 0.6,
				// 0.6), yn = 1.2/1.7 = 0.706 and pnInv = 1.667. So c = 0.706 and the output sums
				// to 1.2 again.
				double c = Math.min(yn, pnInv);			
				// Scales back to 0..255 for the image overload.
				double []pResult = DoubleStream.of(pn).map( e->e*c*255 ).toArray();
				IntStream.range(0, helper.nChan).forEach( ch-> result[ch][i] = pResult[ch] );
			});		
		return result;
	}
	
	double[][] corrHueOnly(double[][] rgb, double[] g) {
		HelperHueCorrectorDouble helper = new HelperHueCorrectorDouble(rgb, g);
		final int size = rgb[0].length;
		final double [][] result = new double[helper.nChan][size];
		IntStream.range(0, size)
			.forEach( i-> {
				double []pn = helper.getPn(i);			
				double yn = helper.getYn(i, pn);
				// Absolute values stop a negative component from giving a negative bound. An
				// all-zero pixel gives yn 0, so c is 0 and the result is black.
				double pnInv = DoubleStream.of(pn).map( e->1./Math.abs(e) ).min().getAsDouble();			
				double c = Math.min(yn, pnInv);			
				double []pResult = DoubleStream.of(pn).map( e->e*c ).toArray();
				IntStream.range(0, helper.nChan).forEach( ch-> result[ch][i] = pResult[ch] );
			});
		
		return result;
	}
	
	/**
	 * Uses the brightness factor alone and clips each component at 255 separately, so clipped
	 * pixels can shift in hue, unlike corrHueOnly.
	 */
	double[][] corrHueOnlyClip(ImagePlus img, double[] g) {
		HelperHueCorrectorImg helper = new HelperHueCorrectorImg(img, g);
		final int size = img.getWidth()*img.getHeight();
		final double [][] result = new double[helper.nChan][size];
		IntStream.range(0, size)
			.forEach( i-> {
				double []pn = helper.getPn(i);
				double c = helper.getYn(i,  pn);					
				double []pResult = DoubleStream.of(pn).map( e->c*e*255 ).map( e->Math.min(e,255) )	.toArray();
				IntStream.range(0, helper.nChan).forEach( ch-> result[ch][i] = pResult[ch] );
			});
		return result;
	}
	
	/**
	 * Array form of the clipping variant, capping each component at 1.
	 */
	double[][] corrHueOnlyClip(double[][] rgb, double[] g) {
		HelperHueCorrectorDouble helper = new HelperHueCorrectorDouble(rgb, g);
		final int size = rgb[0].length;
		final double [][] result = new double[helper.nChan][size];
		
		IntStream.range(0, size)
			.forEach( i-> {
				double []pn = helper.getPn(i);
				double c = helper.getYn(i,  pn);					
				double []pResult = DoubleStream.of(pn).map( e->c*e ).map( e->Math.min(e,1) )	.toArray();
				IntStream.range(0, helper.nChan).forEach( ch-> result[ch][i] = pResult[ch] );
			});		
		return result;
	}	
	
	/*-----------------------------------------------------------------------------------------
	 *           	            CLIP BRIGHT PIXELS                 			
	 *----------------------------------------------------------------------------------------
	 */
	
	double[][] corrClip(ImagePlus img, double []g) {
		ImageProcessor [] rgb = getRGBChannels(img);
		int size = img.getWidth()*img.getHeight();
		double [][] result = new double[3][size];
		
		for(int chan=0; chan<3; chan++) {
			byte []pix = (byte[]) rgb[chan].getPixels();
			final double chg = g[chan];
			result[chan] = IntStream.range(0, pix.length).mapToDouble(i->Math.min((pix[i]&0xFF)*chg,255)).toArray();	
		}
		return result;
	}
	
	/**
	 * Caps at 1, so no output value exceeds 1 whatever the gain.
	 */
	double[][] corrClip(double[][] rgb, double []g) {
		int size = rgb[0].length;
		double [][] result = new double[3][size];
		
		for(int chan=0; chan<3; chan++) {
			final double [] pix = rgb[chan];
			final double chg = g[chan];
			result[chan] = IntStream.range(0, pix.length).mapToDouble(i->Math.min(pix[i]*chg,1)).toArray();	
		}
		return result;
	}	
	
	/*-----------------------------------------------------------------------------------------
	 *           	            PIECE-WISE CORRECTION                			
	 *----------------------------------------------------------------------------------------
	 */
	
	double[][] corrPiecewise(ImagePlus img, RGBpixel brgb) {
		double []px = brgb.getPix();
		// t is the mean of the background components, and each channel's curve maps its background
		// component to t. The background thus turns gray at its average level while 0 and full
		// range stay fixed. Example: background (0.9, 0.8, 0.7) gives t = 0.8, so a red value of
		// 0.9 becomes 0.8.
		double t = DoubleStream.of(px).sum()/3; 
	
		ImageProcessor [] rgb = getRGBChannels(img);
		int size = img.getWidth()*img.getHeight();
		double [][] result = new double[3][size];
	
		for(int ch=0; ch<3; ch++) {
				double brbgComp = px[ch];
				byte [] pix = (byte[]) rgb[ch].getPixels();
				// Bytes are scaled to 0..1 for the curve and the result back to 0..255.
				for(int i=0; i<size; i++) 
					result[ch][i] = 255*piecewiseLinTransf(brbgComp, t, (pix[i]&0xFF)/255.);			
		}
		return result;
	}
	
	/**
	 * Array form: values go through the curve unscaled, so they should lie in 0..1 like the
	 * background components.
	 */
	double[][] corrPiecewise(double[][] rgb, RGBpixel brgb) {
		double []px = brgb.getPix();
		double t = DoubleStream.of(px).sum()/3; 
	
		int size = rgb[0].length;
		double [][] result = new double[3][size];
	
		for(int ch=0; ch<3; ch++) {
				double brbgComp = px[ch];
				double [] pix = rgb[ch];
				for(int i=0; i<size; i++) 
					result[ch][i] = piecewiseLinTransf(brbgComp, t, pix[i]);			
		}
		return result;
	}
	
}
