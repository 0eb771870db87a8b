/*
 * An ImageJ stack image that keeps one validity flag per slice and offers two canvas click
 * handlers. A left click with the hand or rectangle tool shows or hides the overlay; a right click
 * flips the current slice's flag, colours its contours green or black and passes the flag list to
 * the attached AVProcessor. setStack resets every flag to true, so flags must exist this way or
 * through setValid(List) before a right click.
 */
package ZalteTra;

import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.ImageCanvas;
import ij.gui.Roi;
import ij.gui.Toolbar;
import ij.measure.ResultsTable;

import inputprocessor.AVProcessor;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IsletPlus extends ImagePlus {

	/// validity flag per slice
	private List<Boolean> valid;
	
	/// histogram
    private List<int[]> hist;
	
	/// results table
	private ResultsTable isletParamsRT;
	
	private List<Integer> sliceRoiMap;
	
	private AVProcessor proc;
	
	public IsletPlus() {
	    
	}
	
	public IsletPlus(ImagePlus img) {
	    super(img.getTitle(), img.getStack());
	}

	public IsletPlus(String name, ImageStack stack) {
		super(name, stack);
	}

	public MouseAdapter mouseSwitchContours = new MouseAdapter() {
		
		public void mouseClicked(MouseEvent e) {
			if (Toolbar.getToolId()== Toolbar.HAND || Toolbar.getToolId()== Toolbar.RECTANGLE) {
				if (e.getButton() == MouseEvent.BUTTON1) {
					setHideOverlay(!getHideOverlay());
				}
			}
		}
	};
	
	public MouseAdapter mouseToggleValid = new MouseAdapter() {
		
		public void mouseClicked(MouseEvent e) {
			if (Toolbar.getToolId()== Toolbar.HAND || Toolbar.getToolId()== Toolbar.RECTANGLE) {
				if (e.getButton() == MouseEvent.BUTTON3) {

					// Slices are 1-based in ImageJ while flags are 0-based, hence i + 1 when
					// matching ROI positions below.
					final int i = getCurrentSlice() - 1;

					// The overlay is shown first so the recoloured contours are visible.
					setHideOverlay(false);
					final boolean sliceValid = !getValid(i);
					setValid(i, sliceValid);

					// color the contours of the current slice by validity
					for (Roi roi : getOverlay().toArray()) {
						if(roi.getPosition() == i + 1) {
							roi.setStrokeColor(sliceValid ? Color.GREEN : Color.BLACK);
						}
					}
					updateAndDraw();
					
					// proc must have been set through setAVProcessor before any right click.
					proc.handleImageToggle(valid, i);



				}
			}
		
		}
	};
	
	public void setAVProcessor(AVProcessor proc) {
		this.proc = proc;
	}

	public boolean getValid(int i) {
		return valid.get(i);
	}
	
	public void setValid(int i, boolean value) {
		valid.set(i,value);
	}

	public void setValid(List<Boolean> valid) {
		this.valid = valid;
	}

	public void setStack(String name, ImageStack stack) {
		super.setStack(name, stack);
		valid = new ArrayList<>();
		for(int i=0;i<stack.getSize(); i++) {
			valid.add(true);
		}
	}

	/**
	 * Turns off the canvas popup menu so right clicks reach the listeners, and skips an adapter
	 * that is already registered so one click is not handled twice; does nothing while the image
	 * has no canvas.
	 */
	public void addClickListener(MouseAdapter mouseAdapter) {
		ImageCanvas canvas = getCanvas();
		if(canvas != null) {
			canvas.disablePopupMenu(true);
			
			MouseListener[] listeners = canvas.getMouseListeners();
			if (!Arrays.asList(listeners).contains(mouseAdapter))
				canvas.addMouseListener(mouseAdapter);
		}
	}
    
    
	
}
