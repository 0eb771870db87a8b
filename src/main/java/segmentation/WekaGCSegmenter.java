/*
 * Segments an image in two stages: a Weka pixel classifier produces a three-slice probability
 * stack, which is optionally written to disk and then passed to a graph cut with fixed data, Potts
 * and edge weights. The cut result is rescaled to an 8-bit image. Both segmentation methods share
 * this path and differ only in how the probabilities are computed and how the output is titled.
 */
package segmentation;

import ZalteTra.Key;
import ZalteTra.Parameters;
import ZalteTra.util.ResultWriter;

import graphcut.Graph_Cut;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ImageProcessor;

import java.nio.file.Paths;
import java.util.StringJoiner;

import net.imglib2.type.numeric.real.FloatType;

import weka.classifiers.AbstractClassifier;

public class WekaGCSegmenter implements Segmenter {
	private final float gcDataWeight = .5f;
	private final float gcEdgeWeight = 70F;
	private final float gcPottsWeight = 30f; 
		
	private WekaHandler hsbClassifier;
	private Graph_Cut<FloatType> gc = new Graph_Cut<FloatType>(); // From graph-cut plugin
	
	public WekaGCSegmenter(AbstractClassifier classifier, int width, int height) {
		hsbClassifier = new WekaHandler(classifier, width, height);	
	}
	
	@Override
	public ImagePlus getSegmentation(ImagePlus img){
		ImagePlus probabs = hsbClassifier.getProbabilities(img);
		if(Parameters.saveProbabs) this.saveProbabs(probabs);
		// The graph-cut call takes the weights in the order data, Potts, edge, which differs from
		// the field order.
		ImagePlus result = gc.processSingleChannelImage(probabs, null, gcDataWeight, gcPottsWeight, gcEdgeWeight);
		ImageProcessor ip = result.getProcessor().convertToByteProcessor(true);
		result.setProcessor(ip);
		result.setTitle("segGC_".concat(result.getShortTitle()));
		return result;
	}

	private void saveProbabs(ImagePlus probabs){	
		ImageStack stack = probabs.getStack();
		String clsName = Paths.get(Parameters.getPath(Key.CLASSIFIER_NAME)).getFileName().toString();
		String imgName = probabs.getTitle();
		// Suffixes follow the classifier's class order, so slice 1 is ClassI, 2 is ClassB and 3 is
		// ClassE; with title img and classifier file rf.model, the first file is named
		// img_rf.model_pIsl.
		String[] suffix = {"pIsl", "pBg", "pExo"};		
		final String fnbase = new StringJoiner("_").add(imgName).add(clsName).toString();		
		for(int slice=0; slice<3; slice++){			
			String fn = new StringJoiner("_").add(fnbase).add(suffix[slice]).toString();
			ImagePlus img = new ImagePlus(fn, stack.getProcessor(slice+1));
			ResultWriter.saveImage(img, Key.VALIDATION, "", ResultWriter.ImgType.TIF );
		}		
	}
	
	@Override
	public ImagePlus getSegmentationOfFloatStack(ImagePlus img){
		ImagePlus probabs = hsbClassifier.getProbabilitiesForFloatStack(img);
		if(Parameters.saveProbabs) this.saveProbabs(probabs);
		ImagePlus result = gc.processSingleChannelImage(probabs, null, gcDataWeight, gcPottsWeight, gcEdgeWeight);
		ImageProcessor ip = result.getProcessor().convertToByteProcessor(true);
		result.setProcessor(ip);
		result.setTitle(img.getTitle());
		return result;
	}

}
