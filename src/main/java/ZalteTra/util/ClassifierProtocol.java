/*
 * Writes a CSV protocol for a classifier run. writeHeader names the file after the classifier file
 * and a minute-resolution timestamp, then writes rows for the version, classifier, parent path,
 * operator, date and time. writeFilenames then adds an Image/GT header and one row per image.
 * writeHeader must run first, because fn is set only there.
 */
package ZalteTra.util;

import ZalteTra.Key;
import ZalteTra.Parameters;
import ZalteTra.StrDefs;

import ij.ImagePlus;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.supercsv.cellprocessor.FmtDate;
import org.supercsv.cellprocessor.Optional;
import org.supercsv.cellprocessor.ift.CellProcessor;

public class ClassifierProtocol {
	// the protocol that writeHeader began, which writeFilenames continues
	private static String fn;

	public static void writeHeader(Key key) {
		Path path = Paths.get(Parameters.getPath(Key.CLASSIFIER_NAME));
		String classifier = path.getFileName().toString();
		DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmm");
		Date date = new Date();
		// For a classifier file named model, this gives model_protocol_ followed by the timestamp
		// and .csv.
		fn=classifier+"_protocol_"+dateFormat.format(date)+".csv";
		List<String> h = new ArrayList<String>();
		h.add("ZalteTra version:");
		h.add(StrDefs.VERSION);
		ResultWriter.csvHeader(h, Key.CLASSIFIER_NAME, fn); h.clear();		
		h.add("Classifier:");
		h.add(classifier);
		ResultWriter.csvHeader(h, Key.CLASSIFIER_NAME, fn, true); h.clear();
		h.add("Path:");
		h.add(path.getParent().toString());
		ResultWriter.csvHeader(h, Key.CLASSIFIER_NAME, fn, true); h.clear();
		h.add("Operator:");
		h.add(Parameters.operator);
		ResultWriter.csvHeader(h, Key.CLASSIFIER_NAME, fn, true); h.clear();
		
		// Optional leaves the label cell as it is, while FmtDate renders the Date. Swapping
		// processor[1] to HH:mm turns the same date into the time row.
		CellProcessor[] processor = new CellProcessor[2];
		processor[0] = new Optional();	
		processor[1] = new FmtDate("dd.MM.yyyy");
		List<Object> list = new ArrayList<Object>();
		list.add("Date:");
		list.add(date);
		ResultWriter.csvWrite(processor,list,Key.CLASSIFIER_NAME,fn);
		processor[1] = new FmtDate("HH:mm");
		list.clear();
		list.add("Time:");
		list.add(date);
		ResultWriter.csvWrite(processor,list,Key.CLASSIFIER_NAME,fn);
	}

	public static void writeFilenames(Key key, List<ImagePlus> img, ImagePlus gt) {
		List<String> h = new ArrayList<String>();
		h.add("Image");
		h.add("GT");
		ResultWriter.csvHeader(h, Key.CLASSIFIER_NAME, fn, true); 
		h.clear();
		synchronized(img) {
			Iterator<ImagePlus> it = img.iterator();
			// The i-th image is paired with the i-th slice label, so gt needs at least as many
			// slice labels as img has images. Otherwise indexing throws
			// ArrayIndexOutOfBoundsException.
			String[] gtLabels=gt.getStack().getSliceLabels();
			int i=0;
			while (it.hasNext()) {
				ImagePlus image = it.next();
				String title = image.getTitle();
				h.add(title);
				h.add(gtLabels[i++]);
				ResultWriter.csvHeader(h, Key.CLASSIFIER_NAME, fn, true); 
				h.clear();
			}
		}
	}
}
