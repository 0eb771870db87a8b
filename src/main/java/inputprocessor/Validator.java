/*
 * Compares a segmentation stack with a ground-truth stack pixel by pixel, counting a pixel as
 * positive only when its value maps to GT.ISL. getValidation drives the work per slice: compare
 * builds a colour map and fills the tp/tn/fp/fn fields, evalStats turns those counts into ratios,
 * and csvData writes them as one row of a timestamped CSV under Key.VALIDATION. The colour maps
 * are collected into the returned stack and each is also saved by a background SwingWorker.
 * Counters and metrics are shared fields, so compare, evalStats and csvData must run in that order
 * for each slice.
 */
package inputprocessor;

import ZalteTra.GT;
import ZalteTra.Key;
import ZalteTra.Parameters;
import ZalteTra.StrDefs;
import ZalteTra.util.ResultWriter;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;
import ij.process.ImageStatistics;

import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;
import org.supercsv.cellprocessor.constraint.NotNull;
import org.supercsv.cellprocessor.ift.CellProcessor;

/**
 * Calculate error metrics to compare segmentation with ground truth
 */
public class Validator {

    private ImagePlus gt;
    private ImagePlus segmented;

    /**
     * Saves segmentation comparison map in Validation directory using
     * background task
     */
    private class MapSaver extends SwingWorker<Void, Void> {

        private ColorProcessor cp;
        private String title;

        public MapSaver(ColorProcessor cp, String title) {
            this.cp = cp;
            this.title = title;
        }

        @Override
        protected Void doInBackground() throws Exception {
            ImagePlus img = new  ImagePlus(title, cp);
            ResultWriter.saveImage(img, Key.VALIDATION, null);
            return null;
        }

        @Override
        protected void done() {
            // get() rethrows any failure from doInBackground as an ExecutionException, which is
            // printed here.
            try {
                get();
            } catch (InterruptedException | ExecutionException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * These maps go from label to pixel value; compare looks labels up by pixel value with getKey,
     * and a value absent from the map gives null, which counts as non-islet.
     */
    private BidiMap<GT, Integer> gtMap = new DualHashBidiMap<>();
    private BidiMap<GT, Integer> segMap = new DualHashBidiMap<>();
    private int tp;
    private int tn;
    private int fp;
    private int fn;
    private double sens;
    private double spec;
    private double acc;
    private double balAcc;
    private double prec;
    private double aseg;
    private double agt;
    private double ria;
    private double absErr;
    private double relErr;
    String[] csvHeader = {"Image", "ZalteTra Version", "Classifier",  "FP","TP", "FN", "TN", "Sens", "Spec", "Acc",
            "BallAcc", "Prec", "AS", "GT", "RIA", "ER"};
    /**
     * Only the file-name part of the classifier path, written into every CSV row.
     */
    String classifier = Paths.get(Parameters.getPath(Key.CLASSIFIER_NAME)).getFileName().toString();


    public Validator(ImagePlus gt, ImagePlus segmented) {

        if (segmented == null) { IJ.log("segmented null"); } else { IJ.log("segmented OK"); }
        if (gt == null) { IJ.log("gt null"); } else { IJ.log("gt OK"); }

        this.gt = gt;
        this.segmented = segmented;
        GT.resetMap();
        gtMap.putAll(GT.map);
        segMap.putAll(GT.map);

        // Statistics of the GT image's current processor. If its maximum is 1, value 1 is read as
        // islet in the GT map only, while segMap keeps the full mapping. Since a BidiMap holds
        // each value once, this put also drops any other label mapped to 1.
        ImageStatistics stats = gt.getStatistics();
        if (stats.max == 1) {
            // binary segmentation with only background and islets
            gtMap.remove(GT.EXO);
            gtMap.put(GT.ISL, 1);
        }
    }

    /**
     * Compare segmentation output with GT image and create comparison map
     *
     * @param ip  Image processor containing segmentation result
     * @param gt  Image processor with GT labels
     * @return new color processor with encoded comparison colors
     */
    private ColorProcessor compare(ImageProcessor ip, ImageProcessor gt) {
        GT lip;
        GT lgt;
        ColorProcessor r = new ColorProcessor(gt.getWidth(), gt.getHeight());

        // Reset per call, so the counts describe one slice only.
        tp = tn = fp = fn = 0;
        for (int i = 0; i < ip.getWidth(); i++) {
            for (int j = 0; j < ip.getHeight(); j++) {
                lip = segMap.getKey(ip.get(i, j));
                lgt = gtMap.getKey(gt.get(i, j));
                // Any GT label other than ISL, including an unmapped value, counts as negative.
                if (lgt == GT.ISL) {
                    if (lip == GT.ISL) {
                        // true positive
                        r.putPixel(i, j, Parameters.tp);
                        tp++;
                    } else {
                        // false negative
                        r.putPixel(i, j, Parameters.fn);
                        fn++;
                    }
                } else {
                    if (lip == GT.ISL) {
                        // false positive
                        r.putPixel(i, j, Parameters.fp);
                        fp++;
                    } else {
                        // true negative
                        r.putPixel(i, j, Parameters.tn);
                        tn++;
                    }
                }
            }
        }
        return r;
    }

    /**
     * One NotNull per header column, matching the 16 values csvData produces.
     */
    private CellProcessor[] cellProcessors() {
        List<String> header = Arrays.asList(csvHeader);
        CellProcessor[] processor = new CellProcessor[header.size()];
        for (int i = 0; i < processor.length; i++) processor[i] = new NotNull();
        return processor;
    }

    private List<Object> csvData(String title) {
        List<Object> list = new ArrayList<>();
        list.add(title);
        list.add(StrDefs.VERSION);
        list.add(classifier);
        list.add(fp);
        list.add(tp);
        list.add(fn);
        list.add(tn);
        list.add(sens);
        list.add(spec);
        list.add(acc);
        list.add(balAcc);
        list.add(prec);
        list.add(aseg);
        list.add(agt);
        // The RIA column receives aseg/agt, which equals ria.
        list.add(aseg/agt);
        list.add(relErr);
        return list;
    }

    /**
     * Example: tp=80, fn=20, fp=10, tn=890 gives sens 0.8, spec 890/900 ≈ 0.989, acc 970/1000 =
     * 0.97, balAcc ≈ 0.894, prec 80/90 ≈ 0.889, aseg 90, agt 100, ria 0.9 and relErr |90−100|/100
     * = 0.1. Division is in double, so a zero denominator gives NaN or Infinity rather than an
     * exception.
     */
    void evalStats() {
        sens = (double) tp / (tp + fn);
        spec = (double) tn / (fp + tn);
        acc = (double) (tp + tn) / (tp + tn + fp + fn);
        balAcc =  (sens + spec) / 2D;
        aseg = tp + fp;
        agt = tp + fn;
        prec = (double) tp / (tp + fp);
        ria = (double) (tp + fp) / (tp + fn);
        absErr = Math.abs(fp - fn) / (double) (tp + fn);
        relErr = Math.abs((tp + fp) - (tp + fn)) / (double) (tp + fn);
    }

    /**
     * Generates comparison maps of ground truth and segmentation for every slice,
     * saves them and writes the metrics of each slice to a CSV file
     * @return new image stack with encoded comparison colors
     */
    public ImagePlus getValidation() {
        ColorProcessor cp;

        int nSlices = segmented.getStack().getSize();
        ImageStack stack = new ImageStack(gt.getWidth(), gt.getHeight());
        ImageProcessor ipGT;
        ImageProcessor ipSeg;
        ImageStack sSeg = segmented.getStack();
        ImageStack sGT = gt.getStack();
        // The header is written once before the loop, and each slice appends one row to the same
        // file.
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmm");
        Date date = new Date();
        String filename = "validation_"
                + Paths.get(Parameters.getPath(Key.CLASSIFIER_NAME)).getFileName().toString()
                + "_" + dateFormat.format(date)+ ".csv";
        ResultWriter.csvHeader(Arrays.asList(csvHeader), Key.VALIDATION, filename);

        // The slice count comes from the segmentation, and both stacks are read with the same
        // 1-based index.
        for (int i = 0; i < nSlices; i++) {
            ipGT = sGT.getProcessor(i + 1);
            ipSeg = sSeg.getProcessor(i + 1);
            cp = compare(ipSeg, ipGT);
            String title = sSeg.getSliceLabel(i + 1);
            stack.addSlice(title, cp);
            MapSaver ms = new MapSaver(cp, title);
            // Saving runs in the background, so the loop does not wait for the image write.
            ms.execute();
            // Must follow compare, because it reads the counters that compare has just set.
            evalStats();
            ResultWriter.csvWrite(cellProcessors(), csvData(title), Key.VALIDATION, filename);
        }
        return new ImagePlus(segmented.getTitle(), stack);
    }
}
