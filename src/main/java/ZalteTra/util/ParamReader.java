/*
 * Loads boolean settings into static Parameters fields from CSV files named zaltetra_params.txt.
 * The file in the ImageJ directory is read first, then one under the running mode's path, so local
 * values override global ones. Each row gives a parameter name and a boolean, and unmatched names
 * are ignored.
 */
package ZalteTra.util;

import ZalteTra.Parameters;
import ZalteTra.RunningMode;

import ij.IJ;

import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.supercsv.cellprocessor.FmtBool;
import org.supercsv.cellprocessor.ParseBool;
import org.supercsv.cellprocessor.constraint.NotNull;
import org.supercsv.cellprocessor.ift.CellProcessor;
import org.supercsv.io.CsvMapReader;
import org.supercsv.io.ICsvMapReader;
import org.supercsv.prefs.CsvPreference;

public class ParamReader {

	/**
	 * NotNull requires the name cell, and ParseBool converts the value cell to a Boolean.
	 */
	private static CellProcessor[] readProcessors() {
    	CellProcessor[] procs = {
				new NotNull(),
				new ParseBool()
		};
		return procs;		
    }
	
	/**
	 * Writes booleans as y and n.
	 */
	private static CellProcessor[] writeProcessors() {
    	CellProcessor[] procs = {
				new NotNull(),
				new FmtBool("y","n")
		};
		return procs;		
    }

	/**
	 * Builds one row map keyed by the two header names.
	 */
	private static Map<String,Object> paramBool(String[] header, String descriptor, boolean param) {
		final Map<String,Object> map = new HashMap<String,Object>();
		map.put(header[0], descriptor);
		map.put(header[1], param);
		return map;
	}
	
    private static void parseParams(Path path) {
		// With surroundingSpacesNeedQuotes set, spaces around unquoted cells are dropped.
		try (ICsvMapReader reader = new CsvMapReader(new FileReader(path.toFile()), new CsvPreference.Builder(CsvPreference.EXCEL_PREFERENCE).surroundingSpacesNeedQuotes(true).build())) {
			// The first row is the header, and its columns must be named Parameter and Value for
			// the lookups below.
			final String[] header = reader.getHeader(true);
			Map<String,Object> paramMap;
			CellProcessor[] proc = readProcessors();
			
			// read returns null at end of file.
			while ((paramMap = reader.read(header, proc)) != null) {
				if (paramMap.get("Parameter").equals("prenormalized"))
					Parameters.prenormalized=(Boolean) paramMap.get("Value"); 
				else if (paramMap.get("Parameter").equals("showNormalized")) 
					Parameters.showNormalized=(Boolean) paramMap.get("Value"); 
				else if (paramMap.get("Parameter").equals("dropBlue")) 
					Parameters.dropBlue=(Boolean) paramMap.get("Value"); 
				else if (paramMap.get("Parameter").equals("saveProbabs")) 
					Parameters.saveProbabs=(Boolean) paramMap.get("Value"); 
				else if (paramMap.get("Parameter").equals("resizeBeforeNormalization")) 
					Parameters.resizeBeforeNormalization=(Boolean) paramMap.get("Value"); 
				else if (paramMap.get("Parameter").equals("saveNormalized")) 
					Parameters.saveNormalized=(Boolean) paramMap.get("Value"); 
			}	
		} catch (IOException e) {
			// Fields set from rows read before the error keep their values.
			IJ.error("Error reading Fiji.app/zaltetra_params.txt");
		}
	}
	
	 /**
     * Read ZalteTra global and local parameters
     */
	public static void readParams(RunningMode mode){
		String ijPath = IJ.getDirectory("imagej");
		IJ.log(ijPath);
		Path global = Paths.get(ijPath,"zaltetra_params.txt");
		// NOFOLLOW_LINKS checks the link itself rather than its target.
		if (Files.exists(global,LinkOption.NOFOLLOW_LINKS))
				parseParams(global);
		// Read second so that its rows override the global file.
		Path local = Paths.get(Parameters.getPath(mode.key()),"zaltetra_params.txt");
		if (Files.exists(local,LinkOption.NOFOLLOW_LINKS)) 
			parseParams(local);
    }
	
}
