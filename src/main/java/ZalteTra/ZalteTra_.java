/*
 * The plug-in's start (Plugins > ZalteTra): a window with the folders and files that the jobs read
 * through Parameters, the pixel size, the smallest islet diameter and the operator, and a button per
 * job. A button stores every field, reads zaltetra_params.txt, checks the classifier file and runs
 * its job away from the event thread.
 */
package ZalteTra;

import ZalteTra.util.ClassifierChkOverwrite;
import ZalteTra.util.ParamReader;

import ij.IJ;
import ij.plugin.PlugIn;
import ij.util.Tools;

import inputprocessor.AVProcessor;
import inputprocessor.Processor;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;
import java.util.EnumMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A Swing window built from the current Parameters. Each button first copies every field back into
 * Parameters and the store, then starts its job on a separate thread.
 */
public class ZalteTra_ implements PlugIn {

	/**
	 * PATHS and PATH_NAMES are read together by index, so they must keep the same length and
	 * order. That order also fixes the row order of the window, which StartTest relies on when it
	 * reads text field 2 as the analysis folder and field 6 as the classifier file.
	 */
	private static final Key[] PATHS = { Key.IN_TRAINING, Key.GT_DIR, Key.IN_ANALYSIS, Key.OUTPUT_A, Key.IN_EVAL,
			Key.VALIDATION, Key.CLASSIFIER_NAME };
	private static final String[] PATH_NAMES = { "Training images", "Label images", "Images to analyse",
			"Output folder", "Evaluation images", "Validation folder", "Classifier file" };

	/**
	 * addRow fills this map. store later reads one field for each key in PATHS plus PIXSIZE,
	 * THRDIAM and OPERATOR, so each of those keys needs a row before any button is clicked.
	 */
	private final Map<Key, JTextField> fields = new EnumMap<>(Key.class);
	private final JPanel panel = new JPanel(new GridBagLayout());
	/**
	 * addRow advances this row counter, so after the ten rows it points at the free row where run
	 * places the buttons.
	 */
	private int rows = 0;

	@Override
	public void run(String arg) {
		for (int i = 0; i < PATHS.length; i++)
			addRow(PATH_NAMES[i], PATHS[i], Parameters.getPath(PATHS[i]), true);
		addRow("Pixel size [\u00b5m]", Key.PIXSIZE, String.valueOf(Parameters.dXpixNorm), false);
		addRow("Smallest islet diameter [\u00b5m]", Key.THRDIAM, String.valueOf(Parameters.thrDiam), false);
		addRow("Operator", Key.OPERATOR, Parameters.operator, false);

		JPanel buttons = new JPanel();
		addButton(buttons, "Train", RunningMode.TRAINING);
		addButton(buttons, "Analyze", RunningMode.ANALYSIS);
		addButton(buttons, "Validate", RunningMode.VALIDATION);
		// The button panel sits below the last row and spans three columns: the label, the field
		// and the browse button.
		GridBagConstraints c = new GridBagConstraints();
		c.gridy = rows;
		c.gridwidth = 3;
		panel.add(buttons, c);

		JFrame frame = new JFrame("ZalteTra");
		frame.add(panel);
		frame.pack();
		frame.setVisible(true);
	}

	private void addRow(String name, Key key, String value, boolean chooser) {
		JTextField field = new JTextField(value, 30);
		fields.put(key, field);
		GridBagConstraints c = new GridBagConstraints();
		// gridx keeps its RELATIVE default, so the label, the field and the browse button go left
		// to right in this row.
		c.gridy = rows++;
		c.anchor = GridBagConstraints.WEST;
		panel.add(new JLabel(name), c);
		c.fill = GridBagConstraints.HORIZONTAL;
		// Only the text field takes extra width. The browse button keeps the horizontal fill but
		// sets weightx back to 0.
		c.weightx = 1;
		panel.add(field, c);
		if (chooser) {
			JButton browse = new JButton("...");
			browse.addActionListener(e -> {
				// The chooser opens at whatever the field holds. The classifier row picks files
				// and all other rows pick folders. Cancelling leaves the field unchanged.
				JFileChooser fc = new JFileChooser(field.getText());
				fc.setFileSelectionMode(key == Key.CLASSIFIER_NAME ? JFileChooser.FILES_ONLY
						: JFileChooser.DIRECTORIES_ONLY);
				if (fc.showOpenDialog(panel) == JFileChooser.APPROVE_OPTION)
					field.setText(fc.getSelectedFile().getPath());
			});
			c.weightx = 0;
			panel.add(browse, c);
		}
	}

	private void addButton(JPanel buttons, String text, RunningMode mode) {
		JButton button = new JButton(text);
		// The listener captures its own button so the training job can be handed that button.
		button.addActionListener(e -> start(mode, button));
		buttons.add(button);
	}

	private void store() {
		for (Key key : PATHS)
			Parameters.setPath(key, fields.get(key).getText());
		// the jobs read the static fields, which are loaded from the store once
		Parameters.dXpixNorm = Tools.parseDouble(fields.get(Key.PIXSIZE).getText(), Parameters.dXpixNorm);
		// parseDouble falls back to the current value. So "2.5" stores 2.5, while text that is not
		// a number keeps the previous setting instead of failing.
		Parameters.thrDiam = Tools.parseDouble(fields.get(Key.THRDIAM).getText(), Parameters.thrDiam);
		Parameters.operator = fields.get(Key.OPERATOR).getText();
		Parameters.setDouble(Key.PIXSIZE, Parameters.dXpixNorm);
		Parameters.setDouble(Key.THRDIAM, Parameters.thrDiam);
		Parameters.storage.putString(Key.OPERATOR, Parameters.operator);
	}

	/**
	 * The order matters. store runs first so that readParams reads zaltetra_params.txt from the
	 * folder typed into the window, not from the one stored before.
	 */
	private void start(RunningMode mode, JButton button) {
		store();
		ParamReader.readParams(mode);
		// Train asks before it overwrites a classifier; Analyze and Validate refuse a missing one
		Parameters.classifierOwriteCheck = mode == RunningMode.TRAINING;
		// The override flag is set just before this check, so the check follows the current mode.
		// An empty result stops the job before any thread starts.
		if (ClassifierChkOverwrite.checkFile(new File(Parameters.getPath(Key.CLASSIFIER_NAME))).isEmpty())
			return;
		// The job runs on its own named thread, so the window stays responsive. Any exception is
		// reported through IJ.handleException rather than dying silently with the thread.
		new Thread(() -> {
			try {
				if (mode == RunningMode.TRAINING) {
					Processor processor = new Processor(mode);
					// Training goes ahead only when reading the label images and the images
					// succeeded.
					if (processor.getGTandImg())
						processor.wekaTrainer(processor.datasetForTraining(), button);
				} else {
					new AVProcessor(mode).run();
				}
			} catch (Exception e) {
				IJ.handleException(e);
			}
		}, "ZalteTra " + mode).start();
	}
}
