/*
 * Classifies every pixel of an image with a Weka classifier, using hue, saturation and brightness
 * as features. An 8-bit RGB image or a three-slice float R, G, B stack is first turned into an
 * unlabelled dataset by a fillHSB overload. The classifier then yields either per-class
 * probabilities, written as a three-slice float stack, or one predicted label per pixel, written
 * as a one-slice stack. fillHSBandGT instead builds a labelled training set from float stacks and
 * 8-bit ground truth. Width and height are fixed at construction, and imgSize bounds every pixel
 * loop, so each image must have that size.
 */
package segmentation;

import ZalteTra.GT;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;

import java.awt.Color;
import java.awt.image.ColorModel;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import weka.classifiers.AbstractClassifier;
import weka.core.Attribute;
import weka.core.Debug;
import weka.core.DenseInstance;
import weka.core.Instances;

public class WekaHandler implements Segmenter{
	
	private AbstractClassifier classifier;
	private final int width, height, imgSize;
	/**
	 * Shared schema for every dataset built here: H, S and B at indices 0–2 and the three-valued
	 * class at nAttr (3).
	 */
	ArrayList<Attribute> featureVec; 
	private int countBg, countIsl, countExo;
	private final int nAttr;
	 

/**
 * Classification process for a classifier and a testing set.
 * @param classifier
 * @param width - image width
 * @param height - image height
 */
	public WekaHandler(AbstractClassifier classifier, int width, int height){
		this(classifier, width, height, 1);
	}
	
	public WekaHandler(AbstractClassifier classifier, int width, int height, int nSlices){
		
		// Params
		this.width  	= width;
		this.height 	= height;
		imgSize 	= width*height;
		
		// Vars
		Attribute attr1 = new Attribute("H"); // H
		Attribute attr2 = new Attribute("S"); // S
		Attribute attr3 = new Attribute("B"); // B

		List<String> classes = new ArrayList<String>(3);  // pixel labels
		classes.add("ClassI");
		classes.add("ClassB");
		classes.add("ClassE");
		Attribute pixelClass = new Attribute("theClass", classes);

		featureVec = new ArrayList<Attribute>();
		featureVec.add(attr1);
		featureVec.add(attr2);
		featureVec.add(attr3);
		featureVec.add(pixelClass);

		nAttr = 3;
		
		this.classifier = classifier;
		
	}
	
	/**
	 * distributions holds one row per pixel in row-major order; channels picks which entries
	 * become slices, so {0,1,2} gives one probability map per class and {0} gives the single
	 * predicted label.
	 */
	private ImagePlus convertToImgPlus(double[][] distributions, int[] channels, String title){
		int nChan = channels.length;
		float[][] slices = new float[channels.length][imgSize];
		double[] pixDists;
		
		for(int i=0; i<imgSize; i++) {
			pixDists = distributions[i];
			for(int ch=0; ch<channels.length; ch++) slices[ch][i] = (float) pixDists[channels[ch]]; 
		}
		// Build a float stack with one slice per selected channel
		ColorModel cm = null;
		ImageStack stack = new ImageStack(width, height);		
		for(int slice=0;slice<nChan;slice++){				
			FloatProcessor ip = new FloatProcessor(width, height, slices[slice], cm);		
			stack.addSlice(ip);						
		}
		ImagePlus result = new ImagePlus(title, stack);
		return result;
	}

	private Instances fillHSB(ImagePlus img){
		// Create an empty training set
		Instances testingSet = new Instances("Rel2", featureVec, imgSize);		 
		// Set class index
		testingSet.setClassIndex(nAttr);
		// Get RGB vectors from image
		ColorProcessor ip = (ColorProcessor) img.getProcessor();
		byte[] channelR = new byte[imgSize];
		byte[] channelG = new byte[imgSize];
		byte[] channelB = new byte[imgSize];		 
		// getRGB fills the three arrays, whose imgSize length must match the image, so the
		// processor must be an RGB ColorProcessor of the constructed size.
		ip.getRGB(channelR, channelG, channelB);

		// Make testing set.
		float hsb[] = new float[3];
		for(int i = 0 ; i < imgSize; i++) {
			// Color.RGBtoHSB writes into and returns the array it is given, so one buffer is
			// reused for every pixel; each instance's class value is left missing.
			hsb = Color.RGBtoHSB(channelR[i]&0xff,  // cast to int and make positive.
								 channelG[i]&0xff,
								 channelB[i]&0xff,
								 hsb);
			DenseInstance instance = new DenseInstance(nAttr+1);                       
			for(int attr=0; attr<nAttr; attr++) instance.setValue(attr, hsb[attr]);  
			testingSet.add(instance);
		}
		return testingSet;
	}

	private Instances fillHSB(ImageStack rgbStack){
		// Create an empty dataSet
		Instances dataset = new Instances("Rel2", featureVec, imgSize);		 
		// Set class index
		dataset.setClassIndex(nAttr);
		// Get RGB vectors from image
		float[] channelR = (float[]) rgbStack.getPixels(1);
		float[] channelG = (float[]) rgbStack.getPixels(2);
		float[] channelB = (float[]) rgbStack.getPixels(3);

		// Make DataSet.
		double hsb[] = new double[nAttr];
		for(int i = 0 ; i < imgSize; i++) {
			hsb = RGBtoHSBdouble(channelR[i], channelG[i], channelB[i]);  
			DenseInstance instance = new DenseInstance(nAttr+1);                       
			for(int attr=0; attr<nAttr; attr++) instance.setValue(attr, hsb[attr]);  
			dataset.add(instance);
		}
		return dataset;
	}

	private double[] RGBtoHSBdouble(double r, double g, double b){
		double hue, saturation, brightness;
		double cmax, cmin;

		cmax = (r>g)?r :g;
		if (b>cmax) cmax = b;

		cmin = (r<g)?r:g;
		if (b<cmin) cmin = b;

		// A channel maximum above 1 means a 0–255 scale and is divided by 255, while exactly 1
		// counts as normalized, so r=g=b=1 gives brightness 1, not 1/255. Saturation is a ratio
		// and needs no rescaling.
		brightness = cmax>1? cmax/255.0 : cmax;
		if(cmax!=0) saturation = (cmax-cmin)/cmax;
		else saturation = 0;

		// Grey pixels, and black ones where cmax is 0, get hue 0, which also keeps delta nonzero
		// below.
		if (saturation==0) hue = 0f;
		else {
			double delta = (cmax-cmin);
			double redc = (cmax-r)/delta;
			double greenc = (cmax-g)/delta;
			double bluec = (cmax-b)/delta;
			if (r==cmax) hue = bluec-greenc;
			else if (g==cmax) hue = 2.0 + redc-bluec;
			else hue = 4.0 + greenc-redc;
			// Sector offsets 0, 2 and 4 cover red, green and blue maxima; dividing by 6 maps hue
			// into [0,1), and negative red-sector values are wrapped up by 1.
			hue = hue/6.0;
			if (hue<0.0) hue = hue + 1.0;
		}
		return new double[]{hue, saturation, brightness};
	}
	
	public Instances fillHSBandGT(List<ImageStack> imgStack,  ImagePlus gt){
		// Capacity comes from the ground-truth dimensions, but the loops use the ground truth's
		// slice count and the constructor's imgSize, so imgStack needs at least that many stacks
		// of the configured size.
		int size = gt.getWidth()*gt.getHeight()*gt.getNSlices();
		// Create an empty dataSet
		Instances set = new Instances("Rel2", featureVec, size);		 
		// Set class index
		set.setClassIndex(nAttr);
		// Get RGB vectors from image
		ImageStack stack = gt.getStack();
		float[] r, g;
		float[] b;
		ImageStack img;
		int nSlices = stack.size();
		for(int slice = 0; slice<nSlices; slice++){
			img = imgStack.get(slice); 
			r = (float[]) img.getProcessor(1).getPixels();
			g = (float[]) img.getProcessor(2).getPixels();
			b = (float[]) img.getProcessor(3).getPixels();
			
			byte[] gtPix = (byte[]) stack.getProcessor(slice+1).getPixels();
			
			// Make DataSet.
			double hsb[];
			GT gtClass;
			for(int i = 0 ; i < imgSize; i++) {
				hsb = RGBtoHSBdouble(r[i], g[i], b[i]);  
				DenseInstance instance = new DenseInstance(nAttr+1);                       
				for(int attr=0; attr<nAttr; attr++) instance.setValue(attr, hsb[attr]);
				// Masking gives the unsigned 0–255 value, which is mapped back to its label
				// through the inverse of GT.map.
				int x = gtPix[i] & 0xFF;
				gtClass = GT.map.inverseBidiMap().get(x); 
				instance.setValue(nAttr, gtClass.toInt()); 
				set.add(instance);
			}
		}
		return set;

	}

public ImagePlus getProbabilities(ImagePlus img){
		Instances dataset = fillHSB(img);
		double[][] distributions = new double[dataset.size()][];
		try {
			// Each distribution has one probability per class, in ClassI, ClassB, ClassE order;
			// any classifier exception aborts the whole map as an IllegalStateException.
			for(int i = 0; i<dataset.size(); i++) distributions[i] = classifier.distributionForInstance(dataset.get(i));
		} catch (Exception e) {	throw new IllegalStateException(e); }
						
		//Prob map
		return convertToImgPlus(distributions, new int[]{0,1,2}, img.getTitle());
		
	}	
	
public ImagePlus getProbabilitiesForFloatStack(ImagePlus image){
	Instances dataset = fillHSB(image.getImageStack());
	double[][] distributions = new double[dataset.size()][];
	try {
		for(int i = 0; i<dataset.size(); i++) distributions[i] = classifier.distributionForInstance(dataset.get(i));
	} catch (Exception e) {	throw new IllegalStateException(e); }
	//Prob map
	return convertToImgPlus(distributions, new int[]{0,1,2}, image.getTitle());
}
	
	@Override
	public ImagePlus getSegmentationOfFloatStack(ImagePlus img) {
		Instances dataset = fillHSB(img.getImageStack());
		double[][] classification = new double[imgSize][1];
		for(int i=0; i<imgSize; i++)
			try {
				// classifyInstance returns the index of the predicted class as a double, so the
				// output slice holds 0, 1 or 2 per pixel.
				classification[i][0] = classifier.classifyInstance(dataset.instance(i));
			} catch (Exception e) {	throw new IllegalStateException(e); }
		return convertToImgPlus(classification, new int[]{0}, "seg_".concat(img.getTitle()));
	}

	@Override
	public ImagePlus getSegmentation(ImagePlus img) {
		Instances testingSet = fillHSB(img);
		double[][] classification = new double[imgSize][1];
		for(int i=0; i<imgSize; i++) 
			try {
				classification[i][0] = classifier.classifyInstance(testingSet.instance(i));
			} catch (Exception e) {	throw new IllegalStateException(e); }
		img = convertToImgPlus(classification, new int[]{0}, "seg_".concat(img.getTitle()));
		return img;
	}
		
	/**
	 * Demo entry point: loads a serialized classifier and a test image from paths relative to the
	 * working directory, then computes probabilities and discards the result.
	 */
	public static void main(String[] args) {
		String classifierFolder = "data";
		String classifierName = "classifier-HSV-RF";
		String dataFolder = "data/img";
		String testImg = "test_image.jpg";
		String classifierFile = Paths.get(classifierFolder, classifierName).toString();
		AbstractClassifier classifier = (AbstractClassifier) Debug.loadFromFile(classifierFile);
		String imgPath = Paths.get(dataFolder, testImg).toString();
		ImagePlus image = IJ.openImage(imgPath);
		WekaHandler classInst = new WekaHandler(classifier, image.getWidth(), image.getHeight(), 1);
		classInst.getProbabilities(image);
	}

	

}
