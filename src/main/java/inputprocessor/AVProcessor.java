/*
 * Runs Analyze and Validate. Both read the mode's images (Validate with their label images and
 * contours, Processor.getGTandImg), normalize them as Train does and segment them with the saved
 * classifier. Analyze then measures the islets larger than Parameters.thrDiam, draws their contours
 * over the shown stack and writes the analysis CSV; a right click on a slice (IsletPlus) marks the
 * image valid or invalid and rewrites the CSV. Validate compares the segmentation with the labels.
 */
package inputprocessor;

import ZalteTra.GT;
import ZalteTra.IsletParameters;
import ZalteTra.IsletPlus;
import ZalteTra.Key;
import ZalteTra.Parameters;
import ZalteTra.RunningMode;
import ZalteTra.StrDefs;
import ZalteTra.util.ResultWriter;
import ZalteTra.util.RiccordiCSV;

import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.Overlay;
import ij.measure.Calibration;
import ij.measure.ResultsTable;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;

import segmentation.WekaGCSegmenter;

import weka.classifiers.AbstractClassifier;
import weka.core.SerializationHelper;

public class AVProcessor {
	private final RunningMode mode;
	private final Processor processor;
	private IsletParameters islParams;
	private String[] labels;

	public AVProcessor(RunningMode mode) {
		this.mode = mode;
		processor = new Processor(mode);
	}

	// as Processor saves it: gzip when the name ends .gz
	private static AbstractClassifier loadClassifier() throws Exception {
		String file = Parameters.getPath(Key.CLASSIFIER_NAME);
		InputStream is = new FileInputStream(file);
		try (InputStream in = file.endsWith(".gz") ? new GZIPInputStream(is) : is) {
			return (AbstractClassifier) SerializationHelper.read(in);
		}
	}

	public void run() throws Exception {
		if (mode == RunningMode.VALIDATION ? !processor.getGTandImg() : processor.getImg() == null)
			return;
		IsletPlus img = processor.getIsletPlus();
		ImageNormalizerWorker normalizer = new ImageNormalizerWorker(img, mode);
		if (Parameters.saveNormalized)
			normalizer.setSavePath(Parameters.getPath(mode.key()));
		normalizer.execute();

		WekaGCSegmenter segmenter = new WekaGCSegmenter(loadClassifier(), img.getWidth(), img.getHeight());
		ImageStack stack = new ImageStack(img.getWidth(), img.getHeight());
		for (ImagePlus normalized : normalizer.getResult())
			stack.addSlice(normalized.getTitle(), segmenter.getSegmentationOfFloatStack(normalized).getProcessor());
		ImagePlus segmentation = new ImagePlus("segGC_" + img.getTitle(), stack);

		if (mode == RunningMode.VALIDATION)
			processor.validator(processor.getLabels(), segmentation);
		else
			analyze(img, segmentation);
	}

	private void analyze(IsletPlus img, ImagePlus segmentation) {
		Calibration cal = img.getCalibration();
		cal.setUnit("\u00b5m");
		cal.pixelWidth = cal.pixelHeight = Parameters.dXpixNorm;
		img.setCalibration(cal);
		img.repaintWindow();
		segmentation.setCalibration(cal);

		// the segmentation holds 255 for islets whatever label images ran before
		GT.resetMap();
		ResultsTable.getResultsTable().reset();
		Overlay overlay = new Overlay();
		new RoiGetter(segmentation, overlay, Parameters.thrDiam).getRois();
		img.setOverlay(overlay);

		islParams = new IsletParameters(cal, Parameters.thrDiam);
		for (int i = 0; i < img.getStackSize(); i++)
			islParams.paramsEval(i);
		labels = img.getStack().getSliceLabels();

		List<Boolean> valid = new ArrayList<>(Collections.nCopies(img.getStackSize(), true));
		img.setValid(valid);
		img.setAVProcessor(this);
		img.addClickListener(img.mouseSwitchContours);
		img.addClickListener(img.mouseToggleValid);
		writeCsv(valid);
	}

	/**
	 * Writes the analysis CSV: header, valid rows, invalid rows, then the total over the valid
	 * images.
	 */
	private void writeCsv(List<Boolean> valid) {
		ResultsTable table = (ResultsTable) islParams.getOutputRT().clone();
		List<int[]> hist = new ArrayList<>(islParams.getHist());
		table.incrementCounter();
		for (String column : new String[] { StrDefs.RT_ISLET_NO, "totIEQEll", "totIEQSph" }) {
			double sum = 0;
			for (int i = 0; i < valid.size(); i++)
				if (valid.get(i))
					sum += table.getValue(column, i);
			table.addValue(column, sum);
		}
		hist.add(islParams.getSumHistogram());

		RiccordiCSV.csvWriteHeader();
		// writes every row of the table but the last, the total
		RiccordiCSV.saveDescriptors(labels, table, hist, valid);
		ResultWriter.csvWrite(RiccordiCSV.csvCellProcessors(),
				RiccordiCSV.csvData("Total valid", table, hist, table.size() - 1, true));
	}

	public void handleImageToggle(List<Boolean> valid, int slice) {
		islParams.toggleValid(slice);
		writeCsv(valid);
	}
}
