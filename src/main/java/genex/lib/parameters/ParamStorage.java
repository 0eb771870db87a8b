/*
 * Declares the parameter store used to read and write directories, file paths, name patterns,
 * numbers and strings by key. JPreferencesStorage implements it over Java Preferences, with
 * defaults taken from ImageJ directories.
 */
package genex.lib.parameters;

import ZalteTra.Key;

import genex.lib.parameters.ParamDefinitions.PatternKey;

import java.io.File;

public interface ParamStorage {
	// Getters
	// Dir
	public String getDir(Key key);

	public String getDir(Key key, String init);

	/**
	 * In the Preferences implementation this falls back from the OUTPUT_A entry to the IN_TRAINING
	 * entry.
	 */
	public String getCSVDir();

	// Files
	public File[] getDirList(String pattern, String dir);

	public String getFile(Key key);

	public String getFile(Key key, String initName);

	// Patterns
	@Deprecated
	public String getPattern(PatternKey key);

	public String getPattern(Key key); // new key

	// Dicts
	public double getDouble(Key key);

	public String getString(Key key);

	// Setters
	public void putString(Key key, String value);

	public void setDouble(Key key, double value);

	public void setPattern(Key key, String pattern);

	@Deprecated
	public void setPattern(PatternKey key, String pattern);

	@Deprecated
	public void setCSVDir(String dir);

	public void setDir(Key key, String dir);

}
