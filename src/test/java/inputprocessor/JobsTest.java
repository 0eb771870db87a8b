/*
 * Train, Analyze and Validate end to end on small images, as the plug-in's buttons join them.
 */
package inputprocessor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ZalteTra.IsletImages;
import ZalteTra.IsletPlus;
import ZalteTra.Key;
import ZalteTra.Parameters;
import ZalteTra.RunningMode;
import ZalteTra.StrDefs;

import ij.ImagePlus;
import ij.WindowManager;

import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

import javax.swing.JButton;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import segmentation.WekaHandler;

import weka.classifiers.AbstractClassifier;
import weka.core.Instances;
import weka.core.SerializationHelper;

/**
 * Each test relies on state left by train(): the classifier written under model/ and the static
 * paths in Parameters. Tests that change those paths set them back before they end.
 */
public class JobsTest {
	/**
	 * As a class rule, the folder exists before train() runs and is deleted only after the last
	 * test, so every test shares one root.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static File root;
	/**
	 * Built once in train() and reused by printedByTraining, even for a Processor that never
	 * loaded images itself.
	 */
	private static Instances trainingSet;

	/**
	 * Parameters is static, so each test calls this to reset every path. The input folder serves
	 * as both the analysis and the evaluation input, while the training, output, validation and
	 * classifier paths stay fixed.
	 */
	private static void setPaths(String input, String labels) {
		Parameters.setPath(Key.IN_TRAINING, new File(root, "train").getPath());
		Parameters.setPath(Key.IN_ANALYSIS, new File(root, input).getPath());
		Parameters.setPath(Key.IN_EVAL, new File(root, input).getPath());
		Parameters.setPath(Key.GT_DIR, new File(root, labels).getPath());
		Parameters.setPath(Key.OUTPUT_A, new File(root, "out").getPath());
		Parameters.setPath(Key.VALIDATION, new File(root, "validation").getPath());
		Parameters.setPath(Key.CLASSIFIER_NAME, new File(root, "model/islets.model.gz").getPath());
	}

	@BeforeClass
	public static void train() throws Exception {
		// root must be set before setPaths, which builds every path from it.
		root = tmp.getRoot();
		File train = new File(root, "train"), labels = new File(root, "train/labels");
		IsletImages.write(train, labels, "t1", 255, new int[] { 30, 30, 12 }, new int[] { 70, 65, 15 });
		IsletImages.write(train, labels, "t2", 255, new int[] { 25, 70, 10 }, new int[] { 65, 25, 14 });
		// Saving needs these folders to exist: the test with the missing folder shows that an
		// absent model folder ends in FileNotFoundException.
		for (String dir : new String[] { "out", "validation", "model" })
			new File(root, dir).mkdirs();
		setPaths("train", "train/labels");
		// The analysis test expects a pixel width of 5.0 in the result image, which matches this
		// value.
		Parameters.dXpixNorm = 5;
		Parameters.thrDiam = 30;

		Processor processor = new Processor(RunningMode.TRAINING);
		// getGTandImg must succeed before datasetForTraining is called on the same processor.
		assertTrue(processor.getGTandImg());
		trainingSet = processor.datasetForTraining();
		assertTrue(printedByTraining(processor).contains(StrDefs.FINISHED_T));
	}

	// what the training prints, once it has ended
	private static String printedByTraining(Processor processor) throws Exception {
		// System.out is restored in the finally block even when waiting is interrupted, so later
		// tests print normally.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		JButton button = new JButton("Train");
		try {
			processor.wekaTrainer(trainingSet, button);
			// Training is done once the button is enabled again. The loop polls up to 600 times at
			// 100 ms, 60 s in all; past that, the captured text may lack the end message.
			for (int i = 0; i < 600 && !button.isEnabled(); i++)
				Thread.sleep(100);
		} finally {
			System.setOut(out);
		}
		assertEquals("Train", button.getText());
		return printed.toString();
	}

	@Test
	public void aTrainingThatCannotSaveTheClassifierSaysSo() throws Exception {
		setPaths("train", "train/labels");
		// No folder named missing is ever created, so writing the classifier fails.
		Parameters.setPath(Key.CLASSIFIER_NAME, new File(root, "missing/islets.model").getPath());
		String printed;
		try {
			printed = printedByTraining(new Processor(RunningMode.TRAINING));
		} finally {
			// Restores the classifier path so later tests read the model written by train().
			setPaths("train", "train/labels");
		}
		// The printed text is passed as the failure message, so a failing assertion shows what
		// training wrote.
		assertTrue(printed, printed.contains("FileNotFoundException") && !printed.contains(StrDefs.FINISHED_T));
	}

	@Test
	public void trainSavesAClassifierThatTellsIsletsFromBackground() throws Exception {
		// The model file is read through a gzip stream, matching the .gz name set in setPaths.
		AbstractClassifier classifier = (AbstractClassifier) SerializationHelper
				.read(new GZIPInputStream(new FileInputStream(Parameters.getPath(Key.CLASSIFIER_NAME))));
		ImagePlus image = new ImagePlus(new File(root, "train/t1.png").getPath());
		ImagePlus normalized = new IsletNormalizer().getNormalized(image.getProcessor(), "t1");
		ImagePlus p = new WekaHandler(classifier, IsletImages.SIZE, IsletImages.SIZE)
				.getProbabilitiesForFloatStack(normalized);
		// Slice 1 holds the islet probability. (30, 30) matches the first int array written for
		// t1, and (5, 90) matches none.
		assertTrue(p.getStack().getProcessor(1).getf(30, 30) > 0.5);
		assertTrue(p.getStack().getProcessor(1).getf(5, 90) < 0.5);
		assertTrue(new File(root, "train/normalized/color/t1_C.png").exists());
		// Only train() saves successfully, so exactly one protocol file is expected.
		File[] protocol = new File(root, "model").listFiles((dir, name) -> name.contains("_protocol"));
		assertEquals(1, protocol.length);
		String lines = String.join(" ", Files.readAllLines(protocol[0].toPath()));
		// The protocol lines are joined with spaces, so the expected ending reads as image and
		// label pairs.
		assertTrue(lines, lines.startsWith("ZalteTra version:,") && lines.endsWith("Image,GT t1,t1 t2,t2"));
	}

	@Test
	public void analyzeCountsIsletsAndTogglingAnImageDropsItFromTheTotal() throws Exception {
		File in = new File(root, "analyse");
		IsletImages.write(in, new File(root, "analyse/labels"), "a1", 255, new int[] { 25, 25, 11 },
				new int[] { 70, 70, 13 });
		IsletImages.write(in, new File(root, "analyse/labels"), "a2", 255, new int[] { 20, 70, 10 },
				new int[] { 50, 25, 12 }, new int[] { 75, 50, 9 });
		setPaths("analyse", "train/labels");
		new AVProcessor(RunningMode.ANALYSIS).run();

		File csv = new File(root, "out/analysis_analyse.csv");
		List<String[]> rows = readCsv(csv);
		// Row 0 is the header, rows 1 and 2 are the images, and row 3 is the total.
		assertEquals("a1 a2 Total valid", rows.get(1)[0] + " " + rows.get(2)[0] + " " + rows.get(3)[0]);
		// Column 11 holds the islet count, one per int array written: 2 + 3 = 5.
		assertEquals("2 3 5", rows.get(1)[11] + " " + rows.get(2)[11] + " " + rows.get(3)[11]);
		// The result window takes its title from the input folder, and its overlay holds one entry
		// per islet.
		IsletPlus img = (IsletPlus) WindowManager.getImage("analyse");
		assertEquals(5, img.getOverlay().size());
		assertEquals(5.0, img.getCalibration().pixelWidth, 0);
		// A new IsletPlus built from the same stack still reports slice 1 as valid, so the flag
		// travels with the stack.
		assertTrue(new IsletPlus("copy", img.getStack()).getValid(1));

		// a right click on the first slice marks a1 invalid: valid rows first, then a1, then the total
		img.setSlice(1);
		// A single BUTTON3 click at (5, 5). The CSV is rewritten before the call returns, since it
		// is read right after.
		img.mouseToggleValid.mouseClicked(new MouseEvent(img.getCanvas(), MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1,
				false, MouseEvent.BUTTON3));
		rows = readCsv(csv);
		// Column 3 holds the validity flag, y or n.
		assertEquals("a2 y 3", rows.get(1)[0] + " " + rows.get(1)[3] + " " + rows.get(1)[11]);
		assertEquals("a1 n 2", rows.get(2)[0] + " " + rows.get(2)[3] + " " + rows.get(2)[11]);
		// The total now counts only a2's three islets.
		assertEquals("Total valid 3", rows.get(3)[0] + " " + rows.get(3)[11]);
	}

	@Test
	public void analyzeOfAFolderWithoutImagesRunsNothing() throws Exception {
		new File(root, "none").mkdirs();
		setPaths("none", "train/labels");
		new AVProcessor(RunningMode.ANALYSIS).run();
		// With no images in the folder, no CSV is written at all.
		assertFalse(new File(root, "out/analysis_none.csv").exists());
	}

	@Test
	public void validateComparesTheSegmentationWithBinaryLabels() throws Exception {
		File eval = new File(root, "eval");
		// write returns the number of labelled pixels, which must equal tp + fn.
		int islet1 = IsletImages.write(eval, new File(root, "eval/labels"), "e1", 1, new int[] { 30, 60, 14 });
		int islet2 = IsletImages.write(eval, new File(root, "eval/labels"), "e2", 1, new int[] { 60, 30, 12 },
				new int[] { 20, 20, 8 });
		setPaths("eval", "eval/labels");
		new AVProcessor(RunningMode.VALIDATION).run();

		// The file name starts with validation_ followed by the classifier's file name.
		File[] csv = new File(root, "validation").listFiles((dir, name) -> name.startsWith("validation_islets.model.gz_"));
		List<String[]> rows = readCsv(csv[0]);
		int[] islets = { islet1, islet2 };
		for (int i = 0; i < 2; i++) {
			String[] row = rows.get(i + 1);
			int fp = Integer.parseInt(row[3]), tp = Integer.parseInt(row[4]), fn = Integer.parseInt(row[5]),
					tn = Integer.parseInt(row[6]);
			assertEquals("e" + (i + 1), row[0]);
			// The four counts together cover every pixel of a SIZE by SIZE image.
			assertEquals(IsletImages.SIZE * IsletImages.SIZE, fp + tp + fn + tn);
			assertEquals(islets[i], tp + fn);
			assertTrue(tp > 0.9 * islets[i]);
			File map = new File(root, "validation/e" + (i + 1) + ".png");
			// The map image may appear after run returns, so the test waits up to 100 × 100 ms for
			// it.
			for (int wait = 0; wait < 100 && !map.exists(); wait++)
				Thread.sleep(100);
			assertTrue(map.exists());
		}
		// The segmentation stack holds one slice per evaluated image.
		assertEquals(2, WindowManager.getImage("segGC_eval").getStackSize());
	}

	private static List<String[]> readCsv(File csv) throws Exception {
		// Each line is split on plain commas, so fields must contain none.
		return Files.readAllLines(csv.toPath()).stream().map(l -> l.split(",")).collect(Collectors.toList());
	}
}
