/*
 * Builds one Weka dataset on a SwingWorker background thread, with one row per pixel holding hue,
 * saturation and brightness and, when ground truth is given, a class label. The constructor fixes
 * the four-attribute schema and the empty set. doInBackground fills that set slice by slice from
 * three-slice float RGB stacks. done and getInstances fetch the result through get(), which waits
 * for the background work, so the worker must be started with execute() first.
 */
package segmentation;

import ZalteTra.GT;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import weka.core.Attribute;
import weka.core.DenseInstance;
import weka.core.Instances;

public class InstanceMaker extends SwingWorker<Instances, Void> {


	private ArrayList<Attribute> featureVec;
	private List<ImagePlus> images;
	private ImagePlus gt = null;
	private final int nAttr = 3; // Number of features
	private Instances set = null;

	public InstanceMaker(List<ImagePlus> images, ImagePlus gt) {
		// Params
		this.images = images;
		this.gt = gt;
	    
		// Vars
		int size = (gt != null) ? gt.getWidth()*gt.getHeight()*gt.getNSlices() : 0;
		
		Attribute attr1 = new Attribute("H"); // H
		Attribute attr2 = new Attribute("S"); // S
		Attribute attr3 = new Attribute("B"); // B

		List<String> classes = new ArrayList<String>(3);  // pixel labels
		classes.add("ClassI");
		classes.add("ClassB");
		classes.add("ClassE");
		Attribute pixelClass = new Attribute("pixClass", classes);

		featureVec = new ArrayList<Attribute>();
		featureVec.add(attr1);
		featureVec.add(attr2);
		featureVec.add(attr3);
		featureVec.add(pixelClass);

		// Capacity is only a sizing hint: width × height × slices of the ground truth, or 0 when
		// there is none.
		set = new Instances("Rel2", featureVec, size);
		set.setClassIndex(nAttr);
	}
	
	public InstanceMaker(List<ImagePlus> images){
		this(images, null);
	}

	private double[] RGBtoHSBdouble(double r, double g, double b){
		double hue, saturation, brightness;
		double cmax, cmin;

		cmax = (r>g)?r :g;
		if (b>cmax) cmax = b;

		cmin = (r<g)?r:g;
		if (b<cmin) cmin = b;

		// Channel maxima above 1 are read as 0–255 and scaled, while values up to 1 are kept as
		// already normalized. Example r=200, g=100, b=50: brightness 200/255≈0.78, saturation
		// 150/200=0.75, and red is the maximum, so hue = (1 − 0.667)/6 ≈ 0.056.
		brightness = cmax>1? cmax/255.0 : cmax;
		if(cmax!=0) saturation = (cmax-cmin)/cmax;
		else saturation = 0;

		if (saturation==0) hue = 0f;
		else {
			double delta = (cmax-cmin);
			double redc = (cmax-r)/delta;
			double greenc = (cmax-g)/delta;
			double bluec = (cmax-b)/delta;
			if (r==cmax) hue = bluec-greenc;
			else if (g==cmax) hue = 2.0 + redc-bluec;
			else hue = 4.0 + greenc-redc;
			hue = hue/6.0;
			if (hue<0.0) hue = hue + 1.0;
		}
		return new double[]{hue, saturation, brightness};
	}
	
	@Override
	protected Instances doInBackground() throws Exception {
		
		double[] hsb;
		float[] r, g;
		float[] b;
		int nSlices;
		int imgSize;
		
		ImageStack img;
		ImageStack gtStack= null;
		byte[] gtPix= null;
		long nIsl 	= 0,
			 nExo 	= 0,
			 nBg 	= 0,
			 nIsl1 	= 0,
			 nExo1 	= 0,
			 nBg1 	= 0;
		GT gtClass;
		
		
		if(gt != null) gtStack = gt.getStack();
		// Holds the list's lock while reading it and needs at least one image; every image is
		// taken to have the first one's width × height, which bounds the pixel loop.
		synchronized(images){
			nSlices = images.size();
			ImageStack imgSlice = images.get(0).getImageStack();
			imgSize = imgSlice.getWidth()*imgSlice.getHeight();
			IJ.log("nSlices: " + nSlices);
			for(int slice = 0; slice<nSlices; slice++){   // for all pictures
				IJ.log(Integer.toString(slice));
				img = images.get(slice).getImageStack(); 
				r = (float[]) img.getProcessor(1).getPixels();
				g = (float[]) img.getProcessor(2).getPixels();
				b = (float[]) img.getProcessor(3).getPixels();

				// Ground-truth slice slice+1 pairs with image slice, so it must be an 8-bit stack
				// with at least as many slices as there are images.
				if(gt != null) gtPix = (byte[]) gtStack.getProcessor(slice+1).getPixels();
				                                                                  
				nIsl1 	= 0;
				nExo1 	= 0; 
				nBg1 	= 0;  
				for(int i = 0; i<imgSize; i++) { // for all pixels in the image
					hsb = RGBtoHSBdouble(r[i], g[i], b[i]);               
					DenseInstance instance = new DenseInstance(nAttr+1);                       
					for(int attr=0; attr<nAttr; attr++) instance.setValue(attr, hsb[attr]);
					if(gt != null) {
						// The mask turns the signed byte into 0–255 before the label with that
						// code is looked up in the inverse of GT.map.
						int x = gtPix[i] & 0xFF;
						gtClass = GT.map.inverseBidiMap().get(x); 
						switch(gtClass){
						case ISL: nIsl1 += 1;break;
						case BG: nBg1 += 1; break;
						case EXO: nExo1 += 1; break;
						default: break;
						}
						instance.setValue(nAttr, gtClass.toInt());
					}
					set.add(instance);
				}				 
				nIsl += nIsl1;
				nExo += nExo1;
				nBg += nBg1;
			}
		}
		IJ.log("Isl: " + nIsl + ", Exo: " + nExo + ", Bg: " + nBg);
		return set;
	}
	
	@Override
	protected void done(){
		try {
			set = get();
		} catch (InterruptedException | ExecutionException e) {
			throw new IllegalStateException(e);
		}
	}
	
	public Instances getInstances(){
		this.done();
		return set;
	}
}
