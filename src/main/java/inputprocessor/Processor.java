/*
 * Loads the input image stack for one RunningMode, reusing an open IsletPlus window when its name
 * and slice count match. For training it also reads ground-truth labels, builds Weka instances and
 * trains a random forest that it saves to disk. The constructor chooses the data source by mode
 * and excludes ground-truth and output file patterns from the reader. getGTandImg reads GT and
 * passes its slice labels to getImg, which reads and shows the stack and starts background
 * normalization. datasetForTraining and wekaTrainer then use the shared img, gt and normalizer
 * fields, so one of the loading calls must run first.
 */
package inputprocessor;

import ZalteTra.GT;
import ZalteTra.IsletPlus;
import ZalteTra.Key;
import ZalteTra.Parameters;
import ZalteTra.RunningMode;
import ZalteTra.StrDefs;
import ZalteTra.util.ClassifierProtocol;
import ZalteTra.util.DataAccess;

import genex.lib.imagereader.FileImgReader;
import genex.lib.imagereader.ImageReader;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.ImageCanvas;
import ij.gui.Overlay;
import ij.gui.Toolbar;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;
import ij.process.ImageStatistics;

import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.zip.GZIPOutputStream;

import javax.swing.JButton;
import javax.swing.SwingWorker;

import segmentation.InstanceMaker;

import weka.classifiers.AbstractClassifier;
import weka.classifiers.trees.RandomForest;
import weka.core.Instances;

public class Processor {

	private String oldPath;
	private String path;
	
	private String pattern;
	
	private String dir;
	private String oldDir;
	
	/**
	 * Lower-cased name patterns for files the image reader must skip.
	 */
	private List<String> patternEx = new ArrayList<>();

	/**
	 * Open stack that getNewImage found; getImg reuses it as the target object.
	 */
	private IsletPlus imgOld;
	private IsletPlus img = null;
	private ImagePlus gt;
	
	private RunningMode mode;
	/**
	 * Image count from the reader, compared with the slice count of an open stack.
	 */
	private int nImages;
	
	private GTReader gtReader;
	private RoiGetter roiGetter;
	private ImageNormalizerWorker normalizer;
	private ImageReader imgReader;
	
	/**
	 * Empty patterns are skipped so they do not exclude files.
	 */
	private void addPattern(List<String> pattList, Key key) {
		String pattern = Parameters.getPattern(key);

		if (!pattern.isEmpty()) {
			pattList.add(pattern.toLowerCase());
		}
	}

	/**
	 * Modes without their own case fall back to the analysis input. Output and validation patterns
	 * are excluded only when their folder is the input folder, so results stored there are not
	 * read back as inputs.
	 */
	public Processor(RunningMode mode) {
		Key key;
		this.mode = mode;
		switch (mode) {
		case ANALYSIS:
			key = Key.IN_ANALYSIS;
			break;
		case TRAINING:
			key = Key.IN_TRAINING;
			break;
		case VALIDATION:
			key = Key.IN_EVAL;
			break;
		default:
			key = Key.IN_ANALYSIS;
			break;
		}
		DataAccess data = Parameters.getData(key);
		oldPath = data.getOldPath();
		path = data.getPath();
		pattern = data.getPattern();
		
		addPattern(patternEx, Key.GT_DIR);
		if (Parameters.getPath(Key.OUTPUT_A).equals(path)) {
			addPattern(patternEx, Key.OUTPUT_A);
		}
		if (Parameters.getPath(Key.VALIDATION).equals(path)) {
			addPattern(patternEx, Key.VALIDATION);
		}
		// Last path component, also used as the window title for the stack.
		dir = new File(path).getName();
		oldDir = new File(oldPath).getName();
		
		imgReader = new FileImgReader.Builder(data)
				.pattEx(patternEx)
				.getByImage(true)
				.build();
		nImages = imgReader.getNImages();
	}
	
	/**
	 * Stops only the workers that were actually created.
	 */
	public void cancel() {
		if (normalizer != null) {
			normalizer.cancel(true);
		}
		if (gtReader != null) {
			gtReader.cancel(true);
		}
	}
	
	/**
	 * Example: an open stack titled "A" with 12 slices matches folder "A" when the reader reports
	 * 12 images.
	 */
	private boolean isEqual(ImagePlus imgOld, ImageReader imgReader,
			String oldDir, String dir) {
		boolean equals = false;
		int nImagesOld = imgOld.getNSlices();

		if (dir.equals(oldDir) && nImagesOld == nImages) {
			equals = true;
		}
		return equals;
	}
	
	// an open image that is not an islet stack is not one of the plug-in's stacks
	private static IsletPlus asIsletPlus(ImagePlus image) {
		return image instanceof IsletPlus ? (IsletPlus) image : null;
	}

	/**
	 * Looks first at the current window if it carries the input folder name, then at a window
	 * named after the old folder. As a side effect it sets imgOld, which getImg relies on; it
	 * returns true when no matching stack is open.
	 */
	private boolean getNewImage() {
		boolean getNew = true;
		
		imgOld = asIsletPlus(WindowManager.getCurrentImage());
		if (imgOld != null && imgOld.getTitle().equals(dir)) {
			// Setting oldDir to dir makes the name test pass, so only the slice count decides.
			oldDir = dir;
			getNew = !isEqual(imgOld, imgReader, oldDir, dir);
		} else {
			imgOld = asIsletPlus(WindowManager.getImage(oldDir));
			if (imgOld != null) {
				getNew = !isEqual(imgOld, imgReader, oldDir, dir);
			}
		}
		return getNew;
	}
	
	public ImagePlus getImg() {
		return getImg(null);
	}
	
	/**
	 * Adds the shared listener only once per canvas, so clicks are not handled twice.
	 */
	private void toggleContours(ImagePlus img) {
		
		ImageCanvas canvas = img.getCanvas();
		
		if (canvas != null) {
			MouseListener[] listeners = canvas.getMouseListeners();

			if (!Arrays.asList(listeners).contains(mouseAdapter)) {
				canvas.addMouseListener(mouseAdapter);
			}
		}
	}
	
	/**
	 * A left click with the hand or rectangle tool toggles the overlay of the img field, which is
	 * not necessarily the clicked image.
	 */
	private MouseAdapter mouseAdapter = new MouseAdapter() {

		public void mouseClicked(MouseEvent e) {

			if (Toolbar.getToolId() == Toolbar.HAND || Toolbar.getToolId() == Toolbar.RECTANGLE) {

				switch (e.getButton()) {
				case MouseEvent.BUTTON1:
					img.setHideOverlay(!img.getHideOverlay());
					break;
				}
			}
		}
	};
	
	/**
	 * Every slice must be a ColorProcessor; its blue channel is zeroed in place.
	 */
	public void dropBlue(IsletPlus img) {
		ImageStack stack = img.getStack();
		for (int i = 0; i < stack.size(); i++) {
			ColorProcessor ip = (ColorProcessor) stack.getProcessor(i + 1);
			ByteProcessor bp = ip.getChannel(3, null);
			bp.set(0.0);
			ip.setChannel(3, bp);
			stack.setProcessor(ip, i + 1);
		}	
	}
	
	
	/**
	 * Replaces each slice with a float copy scaled to 0..1; for example, 255 becomes 1.0.
	 */
	private void normalizeRange(ImagePlus img) {
		ImageStack stack = img.getImageStack();
		ImageStack stack2 = new ImageStack(img.getWidth(), img.getHeight());

		for (int i = 0; i < stack.getSize(); i++) {
			ImageProcessor ip = stack.getProcessor(i + 1);
			ImageProcessor fp = ip.convertToFloat();

			fp.multiply(1.0 / 255.0);
			stack2.addSlice(fp);
		}
		img.setStack(stack2);
	}
	
	
	/**
	 * GT names go to the reader only outside analysis mode. Resizing here needs both resize flags.
	 * A worker exception becomes IllegalStateException, and an empty stack returns null after the
	 * stack has been shown.
	 */
	public ImagePlus getImg(String[] gtNames) throws IllegalStateException {
		ImgReaderWorker readerWorker;
		
		boolean resize;
		
		if (getNewImage()) {
			ImagePlus input = imgReader.getImage();
			
			if (input != null) {
				
				if (imgOld != null) {
					img = imgOld;
				} else {
					img = new IsletPlus();
				}
				img.setTitle(dir);
				resize = Parameters.resize && Parameters.resizeBeforeNormalization;
				
				if (gtNames != null && mode != RunningMode.ANALYSIS) {
					readerWorker = new ImgReaderWorker(resize, imgReader, img,
							input, gtNames);
				} else {
					readerWorker = new ImgReaderWorker(resize, imgReader, img,
							input);
				}
				readerWorker.execute();
				readerWorker.done();
				
				if (readerWorker.wasException()) {
					throw new IllegalStateException();
				} else {
					img = (IsletPlus) readerWorker.getImg();
					if (img != null) {
						img.show();
						int stackSize = img.getStack().getSize();
						
						if (stackSize == 0)
							return null;
						
						if (Parameters.dropBlue) {
							dropBlue(img);	
						}
					}
				}
			}
		} else {
			img = imgOld;
			img.show();
		}
		// Normalization runs in the background; datasetForTraining and getNormalized collect its
		// result later.
		if (img != null && mode == RunningMode.TRAINING && !Parameters.prenormalized) {
			normalizer = new ImageNormalizerWorker(img,
					mode);
			
			if (Parameters.saveNormalized) {
				normalizer
						.setSavePath(Parameters.getPath(mode
								.key()));
			}
			normalizer.execute();
		}
		return img;
	}
	
	public boolean getGTandImg() {
		GT.resetMap();
		this.gt = getGT();

		// if gt max is 1, the same colour is used for ISL and EXO
		ImageStatistics stats = this.gt.getStatistics();

		if (stats.max == 1.0) {

			/*
			 * Islet (merged) lesion
			 */
			GT.map.remove(GT.EXO);
			GT.map.put(GT.ISL, 1);
		}
		// The GT slice labels are passed so the images read line up with the label slices.
		img = (IsletPlus) this.getImg(this.gt.getStack().getSliceLabels());
		if (img != null) {
			img.addClickListener(img.mouseSwitchContours);
		}
		
		// False tells the caller that no usable image stack was loaded.
		if (img == null || img.getStackSize() == 0) {
			return false;
		} else {
			this.roisToOverlay(this.gt, img);
			return true;
		}
		
	}
	
	public void validator(ImagePlus gt, ImagePlus segmented) {
		Validator v = new Validator(gt, segmented);
		ImagePlus validation = v.getValidation();

		validation.show();
	}
	
	
	public IsletPlus getIsletPlus() {
		return img;
	}

	public ImagePlus getLabels() {
		return gt;
	}

	/**
	 * Works only after getImg has started normalization, that is in training mode without
	 * prenormalized input.
	 */
	public List<ImagePlus> getNormalized() {
		return normalizer.getResult();
	}
	
	/**
	 * Stores the labels in the gt field that later steps share.
	 */
	public ImagePlus getGT() {
		boolean resize = Parameters.resize && Parameters.resizeBeforeNormalization;
		this.gtReader = new GTReader(resize);

		this.gtReader.execute();
		this.gt = this.gtReader.getGT();

		return this.gt;
	}
	
	/**
	 * Attaches a new empty overlay first, which RoiGetter then fills from the GT stack.
	 */
	public void roisToOverlay(ImagePlus gt, ImagePlus img) {
		Overlay overlay = new Overlay();

		img.setOverlay(overlay);
		this.roiGetter = new RoiGetter(gt, overlay, 0.0);
		this.roiGetter.getRois();
	}
	
	/**
	 * Produces the same layout as the normalizer's output: per slice, three float channels scaled
	 * to 0..1 and titled with the slice label.
	 */
	private List<ImagePlus> getListFromStack(ImagePlus img) {
		
		List<ImagePlus> image = new ArrayList<>(img.getStackSize());
		ImageStack stack = img.getStack();
		String[] labels = stack.getSliceLabels();
		
		for (int slice = 0; slice < stack.getSize(); slice++) {
			ColorProcessor cp = (ColorProcessor) stack.getProcessor(slice + 1);
			ImageStack rgb = new ImageStack(img.getWidth(), img.getHeight());
			
			for (int ch = 0; ch < 3; ch++) {
				FloatProcessor fp = cp.getChannel(ch + 1, null)
						.convertToFloatProcessor();
				fp.multiply(1.0 / 255.0);
				rgb.addSlice(fp);
			}
			image.add(new ImagePlus(labels[slice], rgb));
		}
		
		return image;
	}
	
	/**
	 * Subsample input data to default resolution.
	 */
	private void resizeImages(List<ImagePlus> image, ImagePlus gt) {
		// Example with no ROI and subSampling 4: a 1000x800 stack is resized to 250x200, and
		// labels and channels get the same size.
		Iterator<ImagePlus> it = image.iterator();
		Rectangle resized = ResizeUtils.getDims(gt, true);
		ImageStack gtStack = gt.getStack();
		ImageStack gtStack2 = new ImageStack(resized.width, resized.height);

		for (int i = 0; i < gt.getStackSize(); i++) {
			ImageProcessor gtProc = gtStack.getProcessor(i + 1);

			// Nearest-neighbour sampling keeps GT values as exact class codes instead of blends.
			gtProc.setInterpolationMethod(ImageProcessor.NEAREST_NEIGHBOR);
			gtStack2.addSlice(gtProc.resize(resized.width, resized.height));
		}
		gt.setStack(gtStack2);

		while (it.hasNext()) {
			ImagePlus singleImg = it.next();
			ImageStack rgb = singleImg.getStack();
			ImageStack rgb2 = new ImageStack(resized.width, resized.height);

			for (int ch = 0; ch < 3; ch++) {
				ImageProcessor ip = rgb.getProcessor(ch + 1);

				ip.setInterpolationMethod(ImageProcessor.NEAREST_NEIGHBOR);
				rgb2.addSlice(ip.resize(resized.width, resized.height));
			}
			singleImg.setStack(rgb2);
		}
	}
	
	/**
	 * Needs img and gt loaded, and also normalizer unless input is prenormalized. Resizing happens
	 * here only if it was not done before normalization. The protocol header and file names are
	 * written before instances are built.
	 */
	public Instances datasetForTraining() {
		List<ImagePlus> image = null;
		
		if (Parameters.prenormalized) {
			image = getListFromStack(img);
		} else {
			image = normalizer.getResult();
		}
		
		if (!Parameters.resizeBeforeNormalization && Parameters.resize) {
			resizeImages(image, gt);
		}
		
		ClassifierProtocol.writeHeader(RunningMode.TRAINING.key());
		ClassifierProtocol.writeFilenames(RunningMode.TRAINING.key(), image,
				gt);

		final InstanceMaker instanceMaker = new InstanceMaker(image, gt);

		instanceMaker.execute();
		final Instances set = instanceMaker.getInstances();

		return set;
	}
	
	/**
	 * Builds a random forest on a worker thread and saves it to the CLASSIFIER_NAME path.
	 */
	public void wekaTrainer(Instances set, JButton startBtn) {
		AbstractClassifier classifier = new RandomForest();
		WekaTraining trainer = new WekaTraining(set, classifier,
				Parameters.getPath(Key.CLASSIFIER_NAME), startBtn);
		trainer.execute();
	}
	
	/**
	 * Disables the start button while training runs; done re-enables it.
	 */
	private class WekaTraining extends SwingWorker<Void, Void> {
		private String filename;
		private Instances set;
		private AbstractClassifier classifier;
		private JButton startBtn;

		public WekaTraining(Instances set, AbstractClassifier method,
				String filename, JButton startBtn) {
			this.set = set;
			this.filename = filename;
			this.classifier = method;
			this.startBtn = startBtn;
			startBtn.setText("Training..");
			startBtn.setEnabled(false);
		}

		/**
		 * A name ending in .gz adds gzip compression; closing the ObjectOutputStream also closes
		 * the streams beneath it.
		 */
		private void saveClassifier(String filename) throws Exception {

			File sFile = new File(filename);
			OutputStream os = new FileOutputStream(sFile);

			if (sFile.getName().endsWith(".gz")) {
				os = new GZIPOutputStream(os);
			}

			try (ObjectOutputStream objectOutputStream = new ObjectOutputStream(os)) {
				objectOutputStream.writeObject(classifier);
				objectOutputStream.flush();
			}
		}

		protected Void doInBackground() throws Exception {
			classifier.buildClassifier(set);
			saveClassifier(filename);
			return null;
		}

		/**
		 * get() rethrows a training or saving failure as ExecutionException, which is reported to
		 * ImageJ; the button is restored either way.
		 */
		public void done() {

			try {
				get();
				IJ.log("Model saved to file...");
				IJ.showMessage(StrDefs.FINISHED_T);
			} catch (InterruptedException | ExecutionException e) {
				IJ.handleException(e);
			}
			startBtn.setText("Train");
			startBtn.setEnabled(true);
		}
	}

}
