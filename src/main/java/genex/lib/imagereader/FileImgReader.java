/*
 * Reads images from a directory, one at a time or all remaining ones as a single stack, in
 * case-insensitive name order. Files are filtered by lower-cased include and exclude substrings
 * and by extension. The file list is loaded lazily and re-read only once the cursor has reached
 * its end. imgIdx is the shared cursor: per-image reads advance it by one, stack reads move it to
 * the end, and name lookups reposition it. Instances are created through Builder.
 */
package genex.lib.imagereader;

import ZalteTra.util.DataAccess;

import ij.ImagePlus;
import ij.ImageStack;
import ij.io.Opener;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.comparator.NameFileComparator;
import org.apache.commons.lang3.StringUtils;

public class FileImgReader implements ImageReader {

	/**
	 * The index into files of the next image to open. It is set to -1 after a failed name lookup,
	 * which makes getStack return null.
	 */
	private int imgIdx = 0;
	private final boolean getByImage;
	/**
	 * When this is null, the filter falls back to a built-in list of extensions.
	 */
	private String[] extensions;
	private String dir;
	private final List<String> pattIn;
	private final List<String> pattEx;
	/**
	 * The field is never reassigned, so isRGB always reports false.
	 */
	private boolean isRGB=false;
	private File[] files = null; // loaded on first use
	private ImagePlus image = null;
	
	/**
	 * Patterns are lower-cased because the filter compares them with the lower-cased file name. A
	 * non-empty key pattern is treated as one more include pattern.
	 */
	private FileImgReader(Builder builder) {
		this.pattIn = new ArrayList<>();
		this.pattEx = new ArrayList<>();
		this.dir = builder.key.getPath();
		String pattern = builder.key.getPattern();
		if(!pattern.isEmpty()) {
			this.pattIn.add(pattern.toLowerCase());
		}
		if(builder.pattIn != null) {
			for(String p: builder.pattIn) {
				this.pattIn.add(p.toLowerCase());
			}
		}
		if(builder.pattEx != null) {
			for(String p: builder.pattEx) {
				this.pattEx.add(p.toLowerCase());
			}
		}
		this.extensions = builder.key.getExtensions();
		getByImage = builder.getByImage;
	}

	public static class Builder {
		private final DataAccess key;
		private List<String> pattIn = new ArrayList<>();
		private List<String> pattEx = new ArrayList<>();
		private boolean getByImage = true;
		public Builder(DataAccess key) {
			this.key = key;
		}
		public Builder pattIn(List<String> pattIn) {
			this.pattIn = pattIn;
			return this;
		}
		public Builder pattEx(List<String> pattEx) {
			this.pattEx = pattEx;
			return this;
		}
		public Builder getByImage(boolean getByImage) {
			this.getByImage = getByImage;
			return this;
		}
		public FileImgReader build() {
			return  new FileImgReader(this);
		}
	}

	/**
	 * An empty list matches every input. For the include list this means "accept all"; the filter
	 * checks the exclude list only when it is non-empty.
	 */
	private static boolean containsStr(String input, List<String> pattern) {
		boolean result = false;
		if(!pattern.isEmpty()) {
			for (String term : pattern) {
				if (input.contains(term)) {
					result = true;
					break; // returns at first match
				}
			}
		} else {
			result = true; // default action
		}
		return result;
	}

	DirectoryStream.Filter<Path> filter = new DirectoryStream.Filter<Path>() {
		@Override
		public boolean accept(Path entry) throws IOException {
			// Example: with include ["dapi"] and exclude ["mask"], "Cell_DAPI_mask.TIF" becomes
			// "cell_dapi_mask.tif" and is rejected by the exclude pattern. Extensions are matched
			// with endsWith against the lower-cased name, so an upper-case extension entry never
			// matches.
			String[] suffixes = extensions != null ? extensions : new String[]{"jpg", "tif", "tiff", "png"};
			String filename = entry.getFileName().toString().toLowerCase();
			if(containsStr(filename, pattIn) && (pattEx.isEmpty() || !containsStr(filename, pattEx)) ) {
				for(final String suffix : suffixes) {
					if(filename.endsWith(suffix)) {
						return true;
					}
				}
			} else {
				return false;
			}
			return false;
		}
	};


	/**
	 * The entries are sorted because DirectoryStream returns them in no guaranteed order. An
	 * IOException is rethrown unchecked.
	 */
	public File[] getDirList() {
		Path path = Paths.get(dir);
		List<File> files = new ArrayList<>();
		try (DirectoryStream<Path> ds = Files.newDirectoryStream(path, filter)) {
			for (Path entry: ds) {
				files.add(entry.toFile());
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		File[] result = files.toArray(new File[files.size()]);
		Arrays.sort(result, NameFileComparator.NAME_INSENSITIVE_COMPARATOR);
		return result;
	}

	private String getDirName(String dir) {
		File path = new File(dir);
		File result = path.isFile() ? path.getParentFile() : path;
		return result.getName();
	}

	/**
	 * A null name keeps the current index. Otherwise the result is the first file whose name
	 * without its extension equals the query's, so "a.png" finds "a.tif"; if nothing matches, the
	 * result is -1. The comparison is case-sensitive.
	 */
	private int getImgIdx(String fname) {
		int fileIdx = imgIdx;
		if(fname != null) {
			fileIdx = -1;
			if(files==null)
				getFiles();
			if (files != null) {
				String fnameNoExt = FilenameUtils.removeExtension(fname);
				for (int idx = 0; idx < files.length; idx++) {
					if (fnameNoExt.equals(FilenameUtils.removeExtension(files[idx].getName()))) {
						fileIdx = idx;
						break;
					}
				}
			}
		}
		return fileIdx;
	}


	/**
	 * The first file in sorted order whose base name contains the query wins, so "img1" can select
	 * "img10".
	 */
	private int getImgIdxSubstr(String fname) {
		int fileIdx = imgIdx;
		if(fname != null) {
			fileIdx = -1;
			if(files==null)
				getFiles();
			if (files != null) {
				String fnameNoExt = FilenameUtils.removeExtension(fname);
				for (int idx = 0; idx < files.length; idx++) {
					if (FilenameUtils.removeExtension(files[idx].getName()).contains(fnameNoExt)) {
						fileIdx = idx;
						break;
					}
				}
			}
		}
		return fileIdx;
	}

	/**
	 * The list is re-read only when every cached file has been consumed, and it is replaced only
	 * if it grew. A listing that shrinks, or changes while keeping the same size, is ignored.
	 */
	private void getFiles() {
		// First of all, the first time, get the file list
		if (files == null) {
			files = getDirList();	
		} else 	{
			// If this is not the first time, then check if the number of files in the folder has been changed
			if (imgIdx == files.length) {
				File[] filesNew = getDirList(); 
				// If it has grown, take the new list
				if(files.length < filesNew.length) {
					files = filesNew;
				}
			}
		}
	}

	/**
	 * The width and height of the stack come from the first opened image. In stack mode the title
	 * is the directory name, and each slice is labelled with its file's base name.
	 */
	private ImagePlus getStack() {

		getFiles();

		String dirName = getDirName(dir);
		ImagePlus img = null;
		Opener opener = new Opener();
		ImageStack stack = null;
		if(imgIdx < files.length && imgIdx>-1) {
			final String path = files[imgIdx].getPath();		
			img =  opener.openImage(path);
			stack = new ImageStack(img.getWidth(), img.getHeight());
			stack.addSlice(img.getProcessor());
			if(!getByImage) {
				// Add remaining images except the first one
				for(int idx=imgIdx+1; idx < files.length; idx++) {
					img = opener.openImage(files[idx].getPath());
					stack.addSlice(img.getProcessor());
				}
				// Create image with this stack
				image = new ImagePlus(dirName, stack);
				ImageStack imgStack = image.getStack();

				int nFiles = files.length-imgIdx;
				// Set slice label of the remaining files
				for(int idx=0; idx < nFiles; idx++, imgIdx++) {
					String fn = FilenameUtils.getBaseName(files[imgIdx].toString());
					imgStack.setSliceLabel(fn, idx+1);
				}
			} else {
				// Take the base name of the file
				String fn = FilenameUtils.getBaseName(files[imgIdx].toString());
				stack.setSliceLabel(fn, 1);
				// Create image with this stack
				image = new ImagePlus(fn, stack);
				imgIdx++;
			}
		} else {
			image = null;
		}
		return image;

	}

	@Override
	public ImagePlus getImage() {
		return getImage("");
	}

	@Override
	public ImagePlus getImage(String filename) {
		// A blank name, as passed by getImage(), keeps the cursor, so reads stay sequential.
		if(StringUtils.isNotBlank(filename))
			imgIdx = getImgIdx(filename);
		return getStack();
	}

	public ImagePlus getImageSubstr(String filename) {
		if(StringUtils.isNotBlank(filename))
			imgIdx = getImgIdxSubstr(filename);
		return getStack();
	}
	
	@Override
	public void setImageName(String filename, DataAccess channel) {
		if(!filename.isEmpty())
			imgIdx = getImgIdx(filename);
	}

	@Override
	public String getSetName() {
		File path = new File(dir);
		return path.getName();
	}

	@Override
	public boolean isRGB() {
		return isRGB;
	}

	@Override
	public void reset() {
		imgIdx = 0;
	}
	
	/**
	 * The directory is listed afresh on each call, independent of the cached files array.
	 */
	public int getNImages() {
		File[] files = getDirList();
		return files.length;
	}
	
	/**
	 * There is no range check; an out-of-range index makes the next read return null.
	 */
	public void setIndex(int idx) {
		imgIdx = idx;
	}
}
