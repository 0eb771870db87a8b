/*
 * Ground-truth label classes, each with a fixed index, plus two shared static tables: a
 * class-to-colour map and a two-way map between each class and its grey value in label images,
 * which resetMap sets to 255, 127 and 0.
 */
package ZalteTra;

import ij.ImagePlus;
import ij.process.ImageStatistics;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;

public enum GT {
	ISL(0), // islet
	BG(1), // background
	EXO(2); // exocrine
	
	private int value;
	
	// colored classes
	public static Map<GT, Color> color = new HashMap<>();

	public static BidiMap<GT, Integer> map = new DualHashBidiMap<>();
	
	GT(int val) {
		this.value  = val;
	}

	
	public int toInt() {
		return value;
	}
	
	public static void resetMap() {
	    map.put(GT.EXO, 127);
        map.put(GT.ISL, 255);
        map.put(GT.BG, 0);
	}
	
	// binary (0/1) label images have no exocrine class
	public static void adjustMap(ImagePlus img) {
		ImageStatistics stats = img.getStatistics();
		// A maximum of exactly 1.0 marks a 0/1 image, so islets become 1 and exocrine is dropped;
		// an image with maximum 255 leaves the map unchanged.
		if(stats.max == 1.0) {
			map.remove(GT.EXO);
			map.put(GT.ISL, 1);
		}
	}

	
}
