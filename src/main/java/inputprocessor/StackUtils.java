/*
 * Builds image stacks from the images of an ImageReader. initStack puts the given input first and
 * then at most one image from the reader, while readStack appends every remaining image to an
 * existing stack. In training mode each image is cropped to the processing area, if one is set,
 * and resized to wr by hr. Otherwise its processor is used at its own size.
 */
package inputprocessor;

import genex.lib.imagereader.ImageReader;

import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.Roi;
import ij.process.ImageProcessor;

public class StackUtils {
    Roi processingArea;
    boolean training;
    int wr;
    int hr;

    public StackUtils(Roi area, boolean training, int wr, int hr) {
        processingArea = area;
        this.training = training;
        this.wr = wr;
        this.hr = hr;
    }

    protected ImageStack initStack(ImageReader imgReader, ImagePlus input) {
        ImageStack stack = new ImageStack(wr, hr);
        ImageProcessor ip = resizeGetProcessor(input);
        stack.addSlice(input.getTitle(), ip);

        // Only one further image is taken from the reader, and it is skipped when null.
        ImagePlus img = imgReader.getImage();
        if (img != null) {
            ip = resizeGetProcessor(img);
            stack.addSlice(img.getTitle(), ip);
        }

        return stack;
    }

    protected ImageProcessor resizeGetProcessor(ImagePlus img) {
        ImageProcessor ip = null;
        if (img != null) {
            ip = training ? resize(img) : img.getProcessor();
        }
        return ip;
    }

    protected ImageProcessor resize(ImagePlus img) {
        ImageProcessor ip = img.getProcessor();
        // Nearest neighbour copies source pixel values without blending, so label values stay
        // exact.
        ip.setInterpolationMethod(ImageProcessor.NEAREST_NEIGHBOR);
        if (processingArea != null) {
            // With a ROI set, resize works only on its bounding rectangle, giving a crop scaled to
            // wr by hr.
            ip.setRoi(processingArea);
        }
        return ip.resize(wr, hr);
    }

    protected ImagePlus readStack(ImageReader imgReader, ImagePlus img) {
        ImageStack stack = img.getStack();
        ImageProcessor ip;
        ImagePlus result = img;
        // Reads until the reader returns null. result is the same object as img, so the caller's
        // image gets the growing stack.
        for (ImagePlus input = imgReader.getImage(); input != null; input = imgReader.getImage()) {
            ip = resizeGetProcessor(input);
            stack.addSlice(input.getTitle(), ip);
            result.setStack(stack);
        }

        return result;
    }

}
