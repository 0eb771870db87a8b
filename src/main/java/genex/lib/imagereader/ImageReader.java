/*
 * A common interface for image sources, covering sequential or by-name retrieval, a dataset name,
 * an RGB flag and a cursor.
 */
package genex.lib.imagereader;

import ZalteTra.util.DataAccess;

import ij.ImagePlus;

public interface ImageReader {

	public ImagePlus getImage();
	public String getSetName();
	public void setImageName(String filename, DataAccess channel);
	public boolean isRGB();
	public ImagePlus getImage(String filename);
	public void reset();
	public int getNImages();
	public void setIndex(int idx);
}
