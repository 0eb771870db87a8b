/*
 * Holds the shared preference names: the root node name, the suffix added to pattern keys, and a
 * deprecated enum of pattern key names.
 */
package genex.lib.parameters;

public class ParamDefinitions {
	public static String PROCESS_BY_IMAGE = "SAVE_BY_IMAGE";
	public static String PREFS_ROOT = "zaltetra";
	public static String PATTERN_SUFFIX = "_PATTERN";

	// Deprecated patterns
	@Deprecated
	public enum PatternKey {
		INPUT_PATTERN("INPUT_PATTERN"),
		LABEL_PATTERN("LABEL_PATTERN");

		private final String text;

		private PatternKey(String text) {
			this.text = text;
		}

		/**
		 * This text becomes the preference entry name once PATTERN_SUFFIX is appended.
		 */
		public String toString() {
			return this.text;
		}
	}
}
