/*
 * Holds a file path together with its file-name title, a pattern and an optional extension filter.
 * setPath keeps the previous path and title so that they can be read back through getOldPath and
 * getOldTitle.
 */
package ZalteTra.util;

import java.io.File;

import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

public class DataAccess {
	private String path="", oldpath="", pattern="";
	String title="", oldTitle="";
	private FileNameExtensionFilter filter;
	
	/**
	 * Only one step of history is kept, and each call overwrites the old values. The constructors
	 * leave both old values empty.
	 */
	public void setPath(String path) {
		oldpath = this.path;
		this.path = path;
		oldTitle=title;
		title = new File(path).getName();
	}
	
	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	public DataAccess(String path, String pattern, FileNameExtensionFilter filter) {
		this.path = path;
		title = new File(path).getName();
		this.pattern = pattern;
		this.filter=filter;
	}
	
	public DataAccess(String path, String pattern) {
		this(path, pattern, null);
	}

	public DataAccess(String path) {
		this(path, "");
	}
	
	public String getPath() {
		return path;
	}
	
	public String getTitle() {
		return title;
	}
	
	public String getOldTitle() {
		return oldTitle;
	}
	
	public String getOldPath() {
		return oldpath;
	}
	
	public String getPattern() {
		return pattern;
	}

	public FileFilter getFilter() {
		return filter;
	}

	public void setFilter(FileNameExtensionFilter filter) {
		this.filter=filter;
	}
	
	/**
	 * Returns null when no filter has been set.
	 */
	public String[] getExtensions() {
		if (filter!=null) {
			return filter.getExtensions();
		}
		return null;
	}
	
}
