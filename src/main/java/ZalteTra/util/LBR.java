package ZalteTra.util;

import ZalteTra.Parameters;
import ZalteTra.colorcorrector.BlueChannel;

import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.Roi;
import ij.process.Blitter;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.FloatBlitter;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.awt.Rectangle;
import java.util.stream.IntStream;

public class LBR {
	private ImageStack[] lbr;
	private int w;
	private int h;
	private int size;
	private enum Channel {
		RED(1), GREEN(2), BLUE(3);
		private final int channel;
		Channel(int channel) {
			this.channel = channel;
		}
		public int toInt() { return channel; }
	}
	private enum RBChannel {
		RED(1), BLUE(3);
		private final int channel;
		RBChannel(int channel) {
			this.channel = channel;
		}
		public int toInt() { return channel; }
	}
	private int sliceIdx = 0;
	private final int nSlices;
	private boolean normalize, takeGreen;
	private float[] L, Rr, Br;
	
	/**
	 * Creation of LBR colorspace from RGB ImagePlus.
	 * @param img RGB input image.
	 * @param inventBlue True if a missing Blue channel is to be replaced by Green.
	 */
	public LBR(ImagePlus img, boolean inventBlue) {
		this(img, inventBlue, false);
	}

	/**
	 * Creation of LBR colorspace from RGB ImagePlus.
	 * @param img RGB input image.
	 * @param inventBlue True if a missing Blue channel is to be replaced by Green.
	 * @param normalize True if normalization requested.
	 */
	public LBR(ImagePlus img, boolean inventBlue, boolean normalize) {
		this.normalize = normalize;
		w = img.getWidth();
		h = img.getHeight();
		size = w*h;
		nSlices = img.getImageStackSize();
		lbr = new ImageStack[nSlices];
		for (int slice=0; slice<nSlices; slice++) {
			img.setSliceWithoutUpdate(slice+1);
			ColorProcessor ip = (ColorProcessor) img.getProcessor();
			lbr[slice] = new ImageStack(w, h);
			convertor(ip, inventBlue, Parameters.imgBorder);
			lbr[slice].addSlice("L", L);
			lbr[slice].addSlice("Br", Br);
			lbr[slice].addSlice("Rr", Rr);
		}
	}

	/**
	 * Creation of LBR colorspace from RGB ImageProcessor
	 * @param ip
	 * @param inventBlue True if a missing Blue channel is to be replaced by Green.
	 * @param normalize True if normalization requested.
	 */
	public LBR(ImageProcessor ip, boolean inventBlue, boolean normalize) {
		this.lbr = new ImageStack[1];
		this.normalize = normalize;
		nSlices = 0;
		w = ip.getWidth();
		h = ip.getHeight();
		size = w*h;
		lbr[0] = new ImageStack(w, h);
		convertor((ColorProcessor)ip, inventBlue, Parameters.imgBorder);
		lbr[0].addSlice("L", L);
		lbr[0].addSlice("Br", Br);
		lbr[0].addSlice("Rr", Rr);
	}

	/**
	 * Get a ratio image for a color channel
	 * @param ip a ByteProcessor channel
	 * @param L L component
	 * @param edge border width, filled with 0.3333
	 * @return ratio image
	 */
	private FloatProcessor getColorWeight(ByteProcessor ip, FloatProcessor L, int edge) {
		int w = ip.getWidth();
		int h = ip.getHeight();
		FloatProcessor cp = ip.convertToFloatProcessor();
		FloatBlitter blitter = new FloatBlitter(cp);
		blitter.copyBits(L, 0, 0, Blitter.DIVIDE);
		Roi roi = new Roi(new Rectangle(edge, edge, w-2*edge, h-2*edge));
		cp.setRoi(roi);
		FloatProcessor out = new FloatProcessor(w, h);
		if (edge > 0) 
			out.set(0.3333);
		FloatBlitter outBlitter = new FloatBlitter(out);
		outBlitter.copyBits(cp.crop(), edge, edge, Blitter.COPY);
		return out;
	}

	/**
	 * Get L component from RGB 
	 * @param in RGB input
	 * @param takeGreen True if Green is counted in place of Blue
	 * @return L component
	 */
	private FloatProcessor getL(ColorProcessor in, boolean takeGreen) {
		FloatProcessor out = (in.getChannel(Channel.GREEN.toInt(), null)).convertToFloatProcessor();
		FloatBlitter blitter = new FloatBlitter(out);
		if (takeGreen) 
			out.multiply(2.0);
		else {
			FloatProcessor b = in.getChannel(Channel.BLUE.toInt(), null).convertToFloatProcessor();
			blitter.copyBits(b, 0, 0, Blitter.ADD);
		}
		FloatProcessor r = in.getChannel(Channel.RED.toInt(), null).convertToFloatProcessor();
		blitter.copyBits(r, 0, 0, Blitter.ADD);
		return out;	

	}

	private void convertor(ColorProcessor ip, boolean inventBlue, int edge) {
		takeGreen = (new BlueChannel(ip)).isMissing(inventBlue);

		ByteProcessor Rp = ip.getChannel(Channel.RED.toInt(), null);
		ByteProcessor Gp = ip.getChannel(Channel.GREEN.toInt(), null);
		ByteProcessor Bp = ip.getChannel(Channel.BLUE.toInt(), null);
		FloatProcessor Lp = getL(ip, takeGreen); 

		FloatProcessor Rrp =  getColorWeight(Rp, Lp, edge);
		FloatProcessor Brp = takeGreen ? getColorWeight(Gp, Lp, edge) : getColorWeight(Bp, Lp, edge); 

		L = (float[]) Lp.getPixels();
		Rr = (float[]) Rrp.getPixels();
		Br = (float[]) Brp.getPixels();
	}

	public ImageStack getCurrentSlice() {
		return getSlice(sliceIdx);
	}

	public boolean usesGreenForBlue() {
		return takeGreen;
	}

	/**
	 * Number of LBR stacks
	 */
	public int getNSlices() {
		return lbr.length;
	}

	public ImageStack getSlice(int idx) {
		return lbr[idx];
	}

	public void setSliceIdx(int idx) {
		sliceIdx = (idx < nSlices) ? idx : nSlices;
	}

	public void setSlice(ImageStack stack) {
		lbr[sliceIdx] = stack;
	}

	/**
	 * Get R or B component for LBR stack
	 * @param lbr LBR stack
	 * @param proc processor index 3=R, 2=B
	 * @return
	 */
	private ByteProcessor getComponent(ImageStack lbr, int proc) {
		FloatProcessor L = (FloatProcessor) lbr.getProcessor(1).duplicate();
		FloatProcessor Cr = (FloatProcessor) lbr.getProcessor(proc).duplicate();
		FloatBlitter bl = new FloatBlitter(Cr);
		bl.copyBits(L, 0, 0, Blitter.MULTIPLY);
		Cr.max(1.0f);
		Cr.multiply(255.0f);
		ByteProcessor Crb = Cr.convertToByteProcessor(false);
		return Crb;
	}
	
	private ByteProcessor getGreen(ImageStack lbr, ByteProcessor R, ByteProcessor B) {
		FloatProcessor L = (FloatProcessor) lbr.getProcessor(1).duplicate();
		FloatProcessor Br = (FloatProcessor) lbr.getProcessor(2).duplicate();
		FloatProcessor Rr = (FloatProcessor) lbr.getProcessor(3).duplicate();
		for (int i=0; i<L.getPixelCount(); i++) {
			L.setf(i, L.getf(i) * (1.0f - Br.getf(i) - Rr.getf(i)));
		}
		L.min(0.0);
		L.getStatistics();
		L.multiply(255.0f);
		return L.convertToByteProcessor(false);
	}

	public ImageProcessor getRGBSlice() {
		ByteProcessor Rbp = getComponent(lbr[sliceIdx], 3);
		ByteProcessor Bbp = getComponent(lbr[sliceIdx], 2);
		ByteProcessor Lbp = getGreen(lbr[sliceIdx], Rbp, Bbp);
		ColorProcessor ip = new ColorProcessor(w,h);
		ip.setChannel(1, Rbp);
		ip.setChannel(2, Lbp);
		ip.setChannel(3, Bbp);
		return ip;
	}
	
	public ImagePlus getRGBimg() {
		return new ImagePlus("RGB",getRGBSlice());
	}

	public ImagePlus getRGBimg(String title) {
		ImagePlus img = getRGBimg();
		img.setTitle(title);
		return img;
	}
	
	public double[][] getRGBarray() {
		final double[][] rgb = new double[3][size];
		float[] L = (float[]) lbr[sliceIdx].getPixels(1);
		float[] Br = (float[]) lbr[sliceIdx].getPixels(2);
		float[] Rr = (float[]) lbr[sliceIdx].getPixels(3);
		IntStream.range(0, size).forEach(i->{
			double r = Rr[i]*L[i];
			double b = Br[i]*L[i];
			rgb[0][i] = r;
			rgb[1][i] = L[i] - r - b;
			rgb[2][i] = b;
		});
		return rgb;
	}
	
	public int getWidth() {
		return lbr[0].getWidth();
	}
	
	public int getHeight() {
		return lbr[0].getHeight();
	}
}
