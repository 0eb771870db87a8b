/*
 * The plug-in's fixed texts: column names of its tables, dialog messages and the CSV file prefix.
 */
package ZalteTra;

public class StrDefs {
	// the pom's version, written into every CSV
	public static final String VERSION = "1.0.0";

	// columns of IsletParameters' output table
	public static final String RT_VALID = "Valid";
	public static final String RT_ISLET_NO = "Islet number";

	public static final String ANALYSIS_CSV = "analysis_";

	public static final String WARNING = "Warning";
	public static final String WARN_OWRITE_CLASSIFIER = "The classifier file exists. Overwrite it?";
	public static final String WARN_FOLDER_SEL = "A folder is selected: please choose a classifier file.";
	public static final String SEL_EXISTING = "Please select an existing classifier file.";
	public static final String NOT_RGB = "The image is not an RGB image.";
	public static final String FINISHED_T = "Training finished, the classifier is saved.";
}
