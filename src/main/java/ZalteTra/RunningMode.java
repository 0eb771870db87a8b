/*
 * The plug-in's jobs, each with the key of its input folder.
 */
package ZalteTra;

public enum RunningMode {
	ANALYSIS(Key.IN_ANALYSIS),
	TRAINING(Key.IN_TRAINING),
	VALIDATION(Key.IN_EVAL);

	private final Key key;

	RunningMode(Key key) {
		this.key = key;
	}

	public Key key() {
		return key;
	}
}
