/*
 * Global static settings for the whole plugin: flags, numeric defaults, a few values read once
 * from a preference store when the class loads, and a table of directory and pattern records per
 * Key. The static initializer builds that table from stored paths and patterns and also fills GT's
 * shared value and colour maps, so GT.map is ready once this class has loaded. The static
 * accessors look up the record by key, and the path and pattern setters update both the record and
 * the store so they stay in step.
 */
package ZalteTra;

import ZalteTra.colorcorrector.ColorCorrector;
import ZalteTra.util.DataAccess;

import genex.lib.parameters.JPreferencesStorage;
import genex.lib.parameters.ParamStorage;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

public class Parameters {

	public Map<Key, DataAccess> map = new HashMap<>();

	/**
	 * Static initializers run top to bottom, so this must stay above the fields that read from it.
	 */
	public static ParamStorage storage = new JPreferencesStorage();

	public static String imageParameters = "inicamera.txt";

	public static boolean training = false; // true: train classifier,
											// false: use ready classifier

	public static boolean resize = false;

	public static boolean test = false; // testing

	// if true - evaluate blue content of images
	public static boolean inventBlue = true;
	public static boolean resizeBeforeNormalization = false; // TODO investigate effect
	// if true, drop blue channel before contours detection
	public static boolean dropBlue = true; // TODO investigate effect
	// smooth background (default true)
	public static boolean bgPresmoothing = true; // TODO investigate
	// true - light H&E, false - dark AO
	public static boolean lightBackground = true; // TODO auto detect?

	// true - blue normalization OFF
	public static boolean prenormalized = false;

	// if true, show normalized images
	public static boolean showNormalized = false;

	// if true, save normalized images
	public static boolean saveNormalized = true;

	// if true, save probability images
	public static boolean saveProbabs = true;

	// show green overlay in original images
	public static boolean showOverlay = true;

	// show warning before overwrite classifier
	public static boolean classifierOwriteCheck = true;

	// debug flag after user clicked for overwriting classifier
	public static boolean classifierConfirmed = false;

	public static boolean gtFromImageName = false;

	public static boolean useSingleDir = true;

	// TODO make GUI checkboxes ?
	public static boolean useClassifier = true;

	// TODO make GUI boxes for selecting ?
	public static int subSampling = 4;
	public static int imgBorder = 1;

    // initial BG estimation radius
    public static double bgRadius = 120;

	// min val for the threshold TODO GUI
	public static double minVal = 0.2;
	public static double topvals = 0.1;

	// number of histogram bins
	public static int nBins = 100;

	// background pixel estimation method
	public static ColorCorrector.BGPixMethod bgMethod = ColorCorrector.BGPixMethod.MAX;

	/**
	 * ricordiNBins sets the length of the summed histograms in IsletParameters; isletX lists 15
	 * lower edges 50 apart, matching these two values.
	 */
	public static int ricordiNBins = 15;
	public static int ricordiBinWidth = 50; // TODO GUI

	// IMAGE PARAMETERS
	// camera magnification
	public static double optMagnif = 1.f;

	// pixel size, defaults to 1 if not stored
	public static double dXpixNorm =
			(storage.getDouble(Key.PIXSIZE) > 0) ? storage.getDouble(Key.PIXSIZE) : 1;

	/**
	 * Read once at class load; a stored value of 0 or below leaves 0, and setDouble later updates
	 * only the store, not this field.
	 */
	public static double thrDiam =
			(storage.getDouble(Key.THRDIAM) > 0) ? storage.getDouble(Key.THRDIAM) : 0.0;

	// operator name
	public static String operator =
			(!storage.getString(Key.OPERATOR).equals("")) ? storage.getString(Key.OPERATOR) : "operator";

	public static String note = "note";

	// Islet size distribution
	public static int isletX[] = { 0, 50, 100, 150, 200, 250, 300, 350, 400,
			450, 500, 550, 600, 650, 700 };

	// RGB colors TP, TN, FP, FN
	public static int tp[] = { 255, 0, 0 };
	public static int tn[] = { 0, 0, 255 };
	public static int fp[] = { 255, 255, 255 };
	public static int fn[] = { 0, 255, 0 };

	/**
	 * Only the eight keys put in the static block are present, so the accessors below need one of
	 * those keys.
	 */
	private static Map<Key, DataAccess> fileData = new HashMap<>();

	static {
		String IN_TRAINING_PATH = storage.getDir(Key.IN_TRAINING);
		String IN_TRAINING_PATT = storage.getPattern(Key.IN_TRAINING);

		String IN_ANALYSIS_PATH = storage.getDir(Key.IN_ANALYSIS);
		String IN_ANALYSIS_PATT = storage.getPattern(Key.IN_ANALYSIS);

		String IN_EVAL_PATH = storage.getDir(Key.IN_EVAL);
		String IN_EVAL_PATT = storage.getPattern(Key.IN_EVAL);

		String OUTPUT_PATH = storage.getDir(Key.OUTPUT_A);
		String OUTPUT_PATT = storage.getPattern(Key.OUTPUT_A);
        // The output pattern is fixed to "seg" whatever the store holds; setPattern can still
        // change it later.
        OUTPUT_PATT = "seg";

		String VALIDATION_PATH = storage.getDir(Key.VALIDATION);
		String VALIDATION_PATT = storage.getPattern(Key.VALIDATION);

		String GT_PATH = storage.getDir(Key.GT_DIR);
		String GT_PATT = storage.getPattern(Key.GT_DIR);

		String CLASSIFIER_FILENAME = storage.getFile(Key.CLASSIFIER_NAME, "classifier.model");
		String OLD_CLASSIFIER_FILENAME = storage.getFile(Key.OLD_CLASSIFIER_NAME, "classifier.model");

		fileData.put(Key.IN_TRAINING, new DataAccess(IN_TRAINING_PATH, IN_TRAINING_PATT));
		fileData.put(Key.IN_ANALYSIS, new DataAccess(IN_ANALYSIS_PATH, IN_ANALYSIS_PATT));
		fileData.put(Key.IN_EVAL, new DataAccess(IN_EVAL_PATH, IN_EVAL_PATT));
		fileData.put(Key.GT_DIR, new DataAccess(GT_PATH, GT_PATT));
		fileData.put(Key.OUTPUT_A, new DataAccess(OUTPUT_PATH, OUTPUT_PATT));
		fileData.put(Key.VALIDATION, new DataAccess(VALIDATION_PATH, VALIDATION_PATT));
		fileData.put(Key.CLASSIFIER_NAME, new DataAccess(CLASSIFIER_FILENAME));
		fileData.put(Key.OLD_CLASSIFIER_NAME, new DataAccess(OLD_CLASSIFIER_FILENAME));


        // Same values as GT.resetMap, so GT.map holds 0, 255 and 127 once this class loads and
        // before any adjustMap call.
        GT.map.put(GT.BG, 0);
		GT.map.put(GT.ISL, 255);
		GT.map.put(GT.EXO, 127);
		
		// Only exocrine and islet get colours; BG has no entry.
		GT.color.put(GT.EXO, Color.BLUE);
		GT.color.put(GT.ISL, Color.GREEN);
		
	}

	public static String getPath(Key key) {
		return fileData.get(key).getPath();
	}

    /**
     * Updates the in-memory record and the store together so the two agree.
     */
    public static void setPath(Key key, String path) {
        fileData.get(key).setPath(path);
        storage.setDir(key, path);
    }

    public static DataAccess getData(Key key) {
		return fileData.get(key);
	}

	public static String getPattern(Key key) {
		return fileData.get(key).getPattern();
	}

	public static void setFilter(Key key, FileNameExtensionFilter filter) {
		fileData.get(key).setFilter(filter);
	}

	public static FileFilter getFilter(Key key) {
		return fileData.get(key).getFilter();
	}

	/**
	 * Writes only to the store; static fields such as thrDiam keep their load-time value.
	 */
	public static void setDouble(Key key, double val) {
		storage.setDouble(key, val);
	}

    public static void setPattern(Key key, String patt) {
        fileData.get(key).setPattern(patt);
        storage.setPattern(key, patt);
    }


}
