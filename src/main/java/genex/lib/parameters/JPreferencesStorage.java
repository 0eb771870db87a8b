/*
 * Keeps directories, file paths, name patterns, numbers and strings in one Java Preferences node,
 * using each key's text as the entry name. Getters fall back to a default when nothing is stored,
 * usually ImageJ's current directory or else the home directory. setDir and setCSVDir flush at
 * once, while the other setters leave writing to the Preferences backend. getDirList lists image
 * files whose names match a pattern.
 */
package genex.lib.parameters;

import ZalteTra.Key;

import genex.lib.parameters.ParamDefinitions.PatternKey;

import ij.IJ;

import java.io.File;
import java.io.FileFilter;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.apache.commons.io.IOCase;
import org.apache.commons.io.comparator.NameFileComparator;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.RegexFileFilter;
import org.apache.commons.io.filefilter.SuffixFileFilter;

public class JPreferencesStorage implements ParamStorage {
	/**
	 * Every read and write in this class goes through this single node, named by PREFS_ROOT.
	 */
	Preferences prefs = Preferences.userRoot().node(ParamDefinitions.PREFS_ROOT);

	@Override
	public String getDir(Key key) {
		// Get a sensible default, default folder
		String dir = IJ.getDirectory("current");
		// ImageJ can return null when no current directory is set, so home is used instead.
		if (dir == null) {
			dir = IJ.getDirectory("home");
		}
		// A stored value always wins; the directory default only applies when the key is absent.
		return prefs.get(key.toString(), dir);
	}

	@Override
	public String getDir(Key key, String init) {
		return prefs.get(key.toString(), init);
	}

	@Override
	public String getCSVDir() {
		// First look for output, then input
		String imgDir = prefs.get(Key.OUTPUT_A.toString(), "");
		if (imgDir.isEmpty()) {
			imgDir = prefs.get(Key.IN_TRAINING.toString(), "");
		}
		// OUTPUT_A is returned when stored; otherwise the IN_TRAINING value or "" is returned.
		return prefs.get(Key.OUTPUT_A.toString(), imgDir);
	}

	@Override
	public void setDir(Key key, String dir) {
		if (dir != null) {
			prefs.put(key.toString(), dir);
			try {
				// Flushing writes the entry to the backing store now; a failure is only printed,
				// so the caller never learns of it.
				prefs.flush();
			} catch (BackingStoreException e) {
				e.printStackTrace();
			}
		} else {
			// A null dir is rejected here, while setCSVDir silently ignores null.
			throw new IllegalArgumentException("dir must be non-null");
		}
	}

	@Override
	public void setCSVDir(String dir) {
		if (dir != null) {
			prefs.put(Key.OUTPUT_A.toString(), dir);
			try {
				prefs.flush();
			} catch (BackingStoreException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public File[] getDirList(String pattern, String dir) {
		// Use apache commons file filters for super powers.
		FileFilter filter = FileFilterUtils.and(
				new RegexFileFilter(".*" + pattern + ".*"),
				new SuffixFileFilter(new String[] { ".tif", ".tiff", ".bmp", ".png", ".jpg" }, IOCase.INSENSITIVE));
		// The pattern is used as a regex anywhere in the name, and the suffix must be an image
		// type in any case: pattern "cell" accepts "cell_01.TIF" but not "cell_01.csv".
		File imgDir = new File(dir);
		File[] files = imgDir.listFiles(filter);
		// listFiles gives null only when dir is not a readable directory; an empty folder yields
		// an empty array and no error.
		if (files == null) {
			IJ.error("No image files in directory " + dir);
			throw new RuntimeException("Macro canceled");
		}
		// Sort the arrays
		Arrays.sort(files, NameFileComparator.NAME_INSENSITIVE_COMPARATOR);
		// Sorting ignores case, so "B.tif" comes before "c.tif".
		return files;
	}

	@Override
	public String getFile(Key key) {
		return prefs.get(key.toString(), "");
	}

	@Override
	public String getFile(Key key, String initName) {
		// Get a sensible default, default folder
		String dir = IJ.getDirectory("current");
		if (dir == null) {
			dir = IJ.getDirectory("home");
		}
		// With current directory "/data" and initName "a.csv", the default becomes "/data/a.csv".
		dir = Paths.get(dir, initName).toString();
		return prefs.get(key.toString(), dir);
	}

	@Override
	@Deprecated
	public String getPattern(PatternKey key) {
		// Pattern entries use the key text plus PATTERN_SUFFIX, so INPUT_PATTERN is stored as
		// "INPUT_PATTERN_PATTERN".
		return prefs.get(key.toString() + ParamDefinitions.PATTERN_SUFFIX, "");
	}

	@Override
	public String getPattern(Key key) {
		return prefs.get(key.toString() + ParamDefinitions.PATTERN_SUFFIX, "");
	}

	@Override
	public void setPattern(Key key, String pattern) {
		prefs.put(key.toString() + ParamDefinitions.PATTERN_SUFFIX, pattern);
	}

	@Override
	public void setPattern(PatternKey key, String pattern) {
		prefs.put(key.toString() + ParamDefinitions.PATTERN_SUFFIX, pattern);
	}

	@Override
	public double getDouble(Key key) {
		// A missing or non-numeric entry reads as 0.
		return prefs.getDouble(key.toString(), 0);
	}

	@Override
	public void setDouble(Key key, double value) {
		prefs.putDouble(key.toString(), value);
	}

	@Override
	public String getString(Key key) {
		return prefs.get(key.toString(), "");
	}

	@Override
	public void putString(Key key, String value) {
		prefs.put(key.toString(), value);
	}

}
