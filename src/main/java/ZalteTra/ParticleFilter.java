/*
 * Segments an image by automatic thresholding and measures the resulting particles, dropping those
 * smaller than a circle of the configured diameter. setThreshold has to run before the analysis
 * because ParticleAnalyzer measures only the thresholded range, and filterParticles does both
 * steps and returns a new table. main shows the intended chain: a Weka classifier produces a
 * segmentation image, which is then filtered.
 */
package ZalteTra;

import ij.IJ;
import ij.ImagePlus;
import ij.measure.Measurements;
import ij.measure.ResultsTable;
import ij.plugin.filter.ParticleAnalyzer;
import ij.plugin.frame.RoiManager;
import ij.process.AutoThresholder;
import ij.process.ImageProcessor;

import java.nio.file.Paths;

import segmentation.WekaGCSegmenter;

import weka.classifiers.AbstractClassifier;
import weka.core.Debug;

public class ParticleFilter {
    private double thrDiam;
    private double dXpixNorm;
    private double optMagnif;

    public ParticleFilter(double thrDiam, double dXpixNorm, double optMagnif) {
        this.thrDiam = thrDiam;
        this.dXpixNorm = dXpixNorm;
        this.optMagnif = optMagnif;
    }

    private void setThreshold(ImagePlus img) {
        AutoThresholder thresholder = new AutoThresholder();
        AutoThresholder.Method method = AutoThresholder.Method.Default;
        ImageProcessor ip = img.getProcessor();
        ip.resetMinAndMax();
        ip = ip.convertToByte(true);

        int thr = thresholder.getThreshold(method, ip.getHistogram());

        // Pixels from the computed level up to 255 count as foreground; NO_LUT_UPDATE leaves the
        // display colours unchanged.
        ip.setThreshold(thr, 255, ImageProcessor.NO_LUT_UPDATE);

        img.setProcessor(ip);
    }

    // thresholds the image and measures particles larger than the diameter threshold
    public ResultsTable filterParticles(ImagePlus img) {
        setThreshold(img);
        ResultsTable table = new ResultsTable();
        // Uses the open ROI Manager if there is one, otherwise creates a hidden one.
        RoiManager roiMgr = RoiManager.getInstance();
        if (roiMgr == null) roiMgr = new RoiManager(true);


        int measurements = Measurements.AREA | Measurements.ELLIPSE;

        // Minimum area is a circle whose diameter is thrDiam in pixels: thrDiam 150 at 1.5 per
        // pixel gives π·50² ≈ 7854 pixels, and thrDiam 0 keeps every particle.
        double areaThr = Math.PI * Math.pow(0.5 * thrDiam / dXpixNorm, 2);
        double circularity = 0;

        // The size range has no upper bound and circularity runs from 0 to 1, so any shape passes.
        ParticleAnalyzer pa = new ParticleAnalyzer(ParticleAnalyzer.SHOW_OVERLAY_MASKS, measurements, table, areaThr, Double.POSITIVE_INFINITY, circularity, 1);

        // Only the results table is returned, so the analyzer's output image is not shown.
        pa.setHideOutputImage(true);
        pa.analyze(img);
        return table;
    }

    public static void main(String[] args) {
        String classifierFolder = "data";
        String classifierName = "classifier-HSV-RF";

        String dataFolder = "data/img";
        String testImg = "test_image.jpg";

        String classifierFile = Paths.get(classifierFolder, classifierName).toString();
        AbstractClassifier classifier = (AbstractClassifier) Debug.loadFromFile(classifierFile);

        String imgPath = Paths.get(dataFolder, testImg).toString();
        ImagePlus image = IJ.openImage(imgPath);

        WekaGCSegmenter segmenter = new WekaGCSegmenter(classifier, image.getWidth(), image.getHeight());
        ImagePlus wekaImg = segmenter.getSegmentation(image);

        // A threshold of 0 with unit scale keeps every particle.
        ParticleFilter particleFilter = new ParticleFilter(0, 1, 1);
        particleFilter.filterParticles(wekaImg);
    }
}
