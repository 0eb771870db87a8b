/*
 * Writes CSV headers, CSV rows and images to output locations looked up through Parameters by Key.
 * For CSV output, getFile resolves the target: the configured path is used as a directory, or its
 * parent is used when the path is an existing regular file or does not exist. Header writes
 * truncate the file by default, while row writes always append, so the header for a file has to be
 * written before its rows. The overloads without a key or file name use Key.OUTPUT_A and a name
 * built from the analysis input folder. IO failures are shown in an ImageJ error dialog and are
 * not rethrown.
 */
package ZalteTra.util;

import ZalteTra.Key;
import ZalteTra.Parameters;
import ZalteTra.StrDefs;

import ij.IJ;
import ij.ImagePlus;
import ij.io.FileSaver;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.StringJoiner;

import org.supercsv.cellprocessor.ift.CellProcessor;
import org.supercsv.io.CsvListWriter;
import org.supercsv.io.ICsvListWriter;
import org.supercsv.prefs.CsvPreference;

public class ResultWriter {

	/**
	 * The toString value is the lower-case extension that saveImage appends after the dot.
	 */
	public static enum ImgType {
		PNG("png"), TIF("tif");
		private final String type;

		ImgType(String label) {
			this.type = label;
		}

		public String toString() {
			return this.type;
		}
	}

	/**
	 * Example: if the path for key is an existing file "/out/res.csv", the parent "/out" is used
	 * and the result is "/out/<filename>". With NOFOLLOW_LINKS, a symbolic link counts as neither
	 * missing nor a regular file, so a link is used as the directory itself.
	 */
	private static File getFile(Key key, String filename) {
		// Check if path is a directory or a file
		String out = Parameters.getPath(key);
		final Path p = Paths.get(out);
		if (Files.notExists(p, LinkOption.NOFOLLOW_LINKS)  // non-existing file/directory
				|| Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS)) {   // a file
			out = p.getParent().toString();
		}
		final File path = Paths.get(out, filename).toFile();
		return path;
	}

	/**
	 * The pattern has minute resolution, so two calls within the same minute give the same name
	 * and write to the same CSV.
	 */
	private static String fileName(Date date) {
		final DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmm");
		final String dir =  Paths.get(Parameters.getPath(Key.IN_ANALYSIS)).getFileName().toString();
		return StrDefs.ANALYSIS_CSV + dir + "_" + dateFormat.format(date) + ".csv";
	}

	/**
	 * There is no timestamp, so repeated runs on the same analysis folder append to one file named
	 * after that folder.
	 */
	private static String fileName() {
		final String dir =  Paths.get(Parameters.getPath(Key.IN_ANALYSIS)).getFileName().toString();
		return StrDefs.ANALYSIS_CSV + dir + ".csv";
	}

	public static void csvHeader(List<String> header) {
		csvHeader(header, Key.OUTPUT_A, fileName());
	}

	public static void csvHeader(List<String> header, Key key, String filename) {
		csvHeader(header, key, filename, false);
	}

	/**
	 * When append is false, the FileWriter truncates any existing file, so rows already written to
	 * it are lost.
	 */
	public static void csvHeader(List<String> header, Key key, String filename, boolean append) {
		try (ICsvListWriter listWriter = new CsvListWriter(new FileWriter(getFile(key, filename), append),
				CsvPreference.STANDARD_PREFERENCE)) {
			final String[] headerArray = header.toArray(new String[header.size()]);
			listWriter.writeHeader(headerArray);
		} catch (final IOException e) {
			IJ.error("Could not save header of the "+filename+" file!");
		}
	}

	/**
	 * The writer opens in append mode and closes again on every call, so each row is added to
	 * whatever the file already holds.
	 */
	public static void csvWrite(CellProcessor[] processors, List<Object> data, Key key, String filename) {
		try (ICsvListWriter listWriter = new CsvListWriter(new FileWriter(getFile(key, filename), true),
				CsvPreference.STANDARD_PREFERENCE)) {
			// (append mode, don't rewrite the header)
			listWriter.write(data, processors);
		} catch (final IOException e) {
			IJ.error("Could not save results to "+filename);
		}
	}

	public static void csvWrite(CellProcessor[] processors, List<Object> data) {
		csvWrite(processors, data, Key.OUTPUT_A, fileName());
	}

	public static void saveImage(ImagePlus image, Key key, String suffix) {
		saveImage(image, key, suffix, ImgType.PNG);
	}

	/**
	 * Example: title "img1", suffix "mask" and PNG give "img1_mask.png"; a null or empty suffix
	 * gives "img1.png". Unlike getFile, the key's path is always used as the directory, with no
	 * fallback to its parent.
	 */
	public static void saveImage(ImagePlus image, Key key, String suffix, ImgType type) {
		final String dir = Parameters.getPath(key);
		final FileSaver saver = new FileSaver(image);
		String fn = image.getTitle();
		if(suffix != null && !suffix.isEmpty()) {
			StringJoiner joiner = new StringJoiner("_");
			joiner.add(image.getTitle()).add(suffix);
			fn = joiner.toString();
		}
		StringJoiner joiner = new StringJoiner(".");
		joiner.add(fn).add(type.toString());
		final Path filedir  = Paths.get(dir, joiner.toString());
		if(type == ImgType.PNG) {
			saver.saveAsPng(filedir.toString());
		} else {
			saver.saveAsTiff(filedir.toString());
		}

	}
}
