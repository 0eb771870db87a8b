/*
 * The start: the window shows the stored settings and a button stores them; zaltetra_params.txt
 * in the mode's input folder overrides the flags it names.
 */
package ZalteTra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ZalteTra.util.ParamReader;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StartTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Walks the components depth first in getComponents order. Text fields therefore come out in
	 * the order addRow created them: seven paths, pixel size, diameter, operator.
	 */
	private static void collect(Container container, List<Component> components) {
		for (Component c : container.getComponents()) {
			components.add(c);
			if (c instanceof Container)
				collect((Container) c, components);
		}
	}

	@Test
	public void windowShowsTheStoredSettingsAndAButtonStoresThem() throws Exception {
		// The classifier file has to exist so that Analyze passes the classifier check and store's
		// results can be checked after the click.
		File empty = tmp.newFolder("empty"), classifier = tmp.newFile("islets.model");
		Parameters.setPath(Key.IN_ANALYSIS, tmp.getRoot().getPath());
		Parameters.setPath(Key.CLASSIFIER_NAME, classifier.getPath());
		Parameters.operator = "Ann";
		// The window is built on the event thread and invokeAndWait blocks until run has returned.
		SwingUtilities.invokeAndWait(() -> new ZalteTra_().run(""));
		JFrame frame = (JFrame) Arrays.stream(Frame.getFrames()).filter(f -> f.getTitle().equals("ZalteTra")).findFirst().get();
		List<Component> components = new ArrayList<>();
		collect(frame.getContentPane(), components);
		JTextField[] fields = components.stream().filter(c -> c instanceof JTextField).toArray(JTextField[]::new);
		// Ten rows, indexed in row order: 2 is the analysis folder, 6 the classifier, 7 the pixel
		// size and 9 the operator.
		assertEquals(10, fields.length);
		assertEquals(tmp.getRoot().getPath(), fields[2].getText());
		assertEquals(classifier.getPath(), fields[6].getText());
		assertEquals("Ann", fields[9].getText());

		fields[2].setText(empty.getPath());
		fields[7].setText("2.5");
		JButton analyze = (JButton) components.stream()
				.filter(c -> c instanceof JButton && ((JButton) c).getText().equals("Analyze")).findFirst().get();
		// store runs inside the click on the event thread, before the job's thread starts. So the
		// values asserted below are already in place once invokeAndWait returns.
		SwingUtilities.invokeAndWait(analyze::doClick);
		frame.dispose();
		assertEquals(2.5, Parameters.dXpixNorm, 0);
		// Checks both the static field and the persistent store, because store writes each setting
		// to both.
		assertEquals(2.5, Parameters.storage.getDouble(Key.PIXSIZE), 0);
		assertEquals(empty.getPath(), Parameters.getPath(Key.IN_ANALYSIS));
		assertEquals(empty.getPath(), Parameters.storage.getDir(Key.IN_ANALYSIS));
		assertTrue(Parameters.classifierConfirmed);
	}

	@Test
	public void paramsFileInTheInputFolderOverridesTheFlagsItNames() throws Exception {
		Parameters.setPath(Key.IN_TRAINING, tmp.getRoot().getPath());
		// The file is a header row followed by name,value rows, where y sets a flag and n clears
		// it.
		Files.write(new File(tmp.getRoot(), "zaltetra_params.txt").toPath(),
				Arrays.asList("Parameter,Value", "prenormalized,y", "saveProbabs,n"));
		// saveProbabs starts as true, so reading false afterwards shows that the file's "n" was
		// applied.
		Parameters.saveProbabs = true;
		ParamReader.readParams(RunningMode.TRAINING);
		// The flags are copied, then reset to their previous values before asserting, so a failing
		// assertion cannot leave changed static flags behind for later tests.
		boolean prenormalized = Parameters.prenormalized, saveProbabs = Parameters.saveProbabs;
		Parameters.prenormalized = false;
		Parameters.saveProbabs = true;
		assertTrue(prenormalized);
		assertFalse(saveProbabs);
		// dropBlue is not named in the file and keeps its value.
		assertTrue(Parameters.dropBlue);
	}
}
