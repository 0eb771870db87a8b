/*
 * Builds and writes the rows of the islet analysis CSV through ResultWriter's default file. The
 * columns are the fixed general header followed by the Ricordi histogram labels. csvCellProcessors
 * and csvData must keep the same count and order as that header. csvData takes totals from one
 * ResultsTable row and then appends histogram counts. A row titled "Total valid" leaves the
 * per-image metadata cells empty. saveDescriptors writes either one image's row or a batch, with
 * the valid rows written before the invalid ones.
 */
package ZalteTra.util;

import ZalteTra.IsletParameters;
import ZalteTra.Key;
import ZalteTra.Parameters;
import ZalteTra.RicordiHistogram;
import ZalteTra.StrDefs;

import ij.measure.ResultsTable;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.supercsv.cellprocessor.FmtBool;
import org.supercsv.cellprocessor.FmtDate;
import org.supercsv.cellprocessor.Optional;
import org.supercsv.cellprocessor.ift.CellProcessor;

public class RiccordiCSV {

	/**
	 * There are fourteen entries, and csvData fills "Note" at both positions with Parameters.note.
	 * Columns 1 to 3 (Date, Time, Valid) get special formatting in csvCellProcessors.
	 */
	private static String[] CSV_GENERAL_HEADER =  {
			"Image", "Date", "Time", "Valid", "ZalteTra version", "Classifier",
			"Note", "Pixel size [\u00b5m]", "Note", "Operator",
			"Islet size>\u00b5m",
			"Islet number",
			"Volume (Prolate) [IE]",
			"Volume (Sphere) [IE]"};



	public static void csvWriteHeader() {
		List<String> riccHeader = RicordiHistogram.getRicordiLabels();
		List<String> header = Stream.concat(Arrays.stream(CSV_GENERAL_HEADER),
				riccHeader.stream()).collect(Collectors.toList());
		ResultWriter.csvHeader(header);
	}

	/**
	 * Every column gets Optional, so null cells are written as empty. Date and Time receive the
	 * same Date object and differ only in the format pattern. Valid is written as "y" or "n".
	 */
	public static CellProcessor[] csvCellProcessors () {
		List<String> riccHeader = RicordiHistogram.getRicordiLabels(); 
		List<String> header = Stream.concat(Arrays.stream(CSV_GENERAL_HEADER),
				riccHeader.stream()).collect(Collectors.toList());
		CellProcessor[] processor = new CellProcessor[header.size()];
		for(int i=0; i<processor.length; i++) {
			processor[i] = new Optional();
		} 
		// the "Total valid" row leaves these cells empty
		processor[1] = new Optional(new FmtDate("dd.MM.yyyy"));
		processor[2] = new Optional(new FmtDate("HH:mm"));
		processor[3] = new Optional(new FmtBool("y", "n"));
		return processor;
	}

	/**
	 * The last table row holds the most recent measurement, and it is paired with the histogram
	 * the caller passes.
	 */
	public static List<Object> csvData(String title, IsletParameters islParams, List<int[]> hist, boolean valid) {
		
		ResultsTable rt = islParams.getOutputRT();
		int row = rt.size()-1; // last row

		return csvData( title, rt, hist, row, valid);
		
	}
	
	/**
	 * The order is title, nine metadata cells, threshold, islet count, the two volumes, then
	 * histogram counts, matching the fourteen general columns. If hist holds more than one array,
	 * the array at row is used; otherwise index 0 is used for every row. For example, a
	 * single-entry hist with row 5 gives hist.get(0).
	 */
	public static List<Object> csvData(String title, ResultsTable rt, List<int[]> hist, int row, boolean valid) {
		final List<Object> list = new ArrayList<>();
		list.add(title);
		if(!title.equals("Total valid")) {
			final Date date = new Date();
			list.add(date);
			list.add(date);
			list.add(valid);
			list.add(StrDefs.VERSION);
			list.add(Paths.get(Parameters.getPath(Key.CLASSIFIER_NAME)).getFileName().toString());
			list.add(Parameters.note);
			list.add(Parameters.dXpixNorm);
			list.add(Parameters.note);
			list.add(Parameters.operator);
		} else {
			list.add(null);
			list.add(null);
			list.add(null);
			list.add(null);
			list.add(null);
			list.add(null);
			list.add(null);
			list.add(null);
			list.add(null);
		}
		list.add(Parameters.thrDiam );
		// Math.round on a double returns a long, so the islet count is written without decimals.
		list.add(Math.round(rt.getValue(StrDefs.RT_ISLET_NO, row)));
		list.add(rt.getValue("totIEQEll", row));
		list.add(rt.getValue("totIEQSph", row));
		for(int i : hist.get( (hist.size() > 1)  ? row : 0 )) { 
			list.add(i);
		}
		return list;
	}

	/**
	 * Wrapping hDiam as the only histogram makes csvData always use index 0.
	 */
	public static void saveDescriptors(String title, IsletParameters islParams) {
		CellProcessor[] cProc = csvCellProcessors();
		List<int[]> hist = new ArrayList<int[]>();
		hist.add(islParams.hDiam);
		
		List<Object> data =  csvData(title, islParams, hist, true);
		
		ResultWriter.csvWrite(cProc, data);
	}

	/**
	 * Example: a counter of 4 with valid [true, false, true, true] gives rows = 3. Rows 0 and 2
	 * are written first, then row 1, and the last table row is never written. Each loop stops at
	 * whichever runs out first, rows or valid entries.
	 */
	public static void saveDescriptors(String[] labels, ResultsTable rt, List<int[]> hist, List<Boolean> valid) {

		CellProcessor[] cProc = csvCellProcessors();
		// Write the valid rows first, then the invalid ones
		final int rows = rt.getCounter()-1;

		Iterator<Boolean> it = valid.iterator();
		for(int i=0; i < rows && it.hasNext(); i++) {
			if(it.next()) {		
				List<Object> data = csvData(labels[i], rt, hist, i, true);
				ResultWriter.csvWrite(cProc, data);
			}
		}

		it = valid.iterator();
		for(int i=0; i < rows && it.hasNext(); i++) {
			if(!it.next()) {
				List<Object> data = csvData(labels[i], rt, hist, i, false);
				ResultWriter.csvWrite(cProc, data);
			}
		}
	}
}
