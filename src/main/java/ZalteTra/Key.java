/*
 * Configuration keys whose toString gives a fixed text, which may differ from the constant name:
 * GT_DIR gives LABEL_DIR and OPERATOR gives OP.
 */
package ZalteTra;

public enum Key {
    IN_TRAINING("INPUT_TRAINING"),
    IN_ANALYSIS("IN_ANALYSIS"),
    IN_EVAL("IN_EVAL"),
    GT_DIR("LABEL_DIR"),
    CLASSIFIER_NAME("CLASSIFIER_NAME"),
    OLD_CLASSIFIER_NAME("OLD_CLASSIFIER_NAME"),
    OUTPUT_A("OUTPUT_DIR"),
    VALIDATION("VALIDATION_DIR"),
    PIXSIZE("PIXSIZE"),
    THRDIAM("THRDIAM"),
    OPERATOR("OP");

    private final String text;

    private Key(final String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }	
};
