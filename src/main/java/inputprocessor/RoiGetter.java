/*
 * Turns a labelled image into outlined regions. For each non-background label value in GT.map, the
 * shared particle analyzer thresholds the processor at exactly that value and collects particle
 * outlines through a private RoiManager. Outlines may be dropped by equivalent diameter, then they
 * are coloured, given a slice position and appended to the caller's overlay. Measurements go into
 * the global results table from Analyzer.getResultsTable(), where each new row is tagged with the
 * image title, a zero-based slice number and a valid flag. getRois is the entry point and walks
 * every slice or only the chosen one.
 */
package inputprocessor;

import ZalteTra.GT;
import ZalteTra.StrDefs;

import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.Overlay;
import ij.gui.Roi;
import ij.measure.Measurements;
import ij.measure.ResultsTable;
import ij.plugin.filter.Analyzer;
import ij.plugin.filter.ParticleAnalyzer;
import ij.plugin.frame.RoiManager;
import ij.process.ImageProcessor;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class RoiGetter {

    private Overlay overlay;
    private ImagePlus binimg;
    private int sliceIdx = 0; // 0 - all slices or (1 - first slice) , (2- second slice), ...
    private double thrDiam; // threshold diameter - exclude all objects with diam not greater than thrDiam
    private RoiManager manager;
    private ParticleAnalyzer analyzer;

    public RoiGetter(ImagePlus binimg, Overlay overlay, double thrDiam, int sliceIdx) {
        this.sliceIdx = sliceIdx;
        this.binimg = binimg;
        this.overlay = overlay;
        this.thrDiam = thrDiam;

        // A hidden manager, emptied and registered through the static ParticleAnalyzer setter, so
        // outlines produced under ADD_TO_MANAGER land here.
        manager = new RoiManager(false);
        manager.reset();
        ParticleAnalyzer.setRoiManager(manager);

        int options = ParticleAnalyzer.SHOW_NONE | ParticleAnalyzer.INCLUDE_HOLES | ParticleAnalyzer.ADD_TO_MANAGER;
        int measurements = Measurements.AREA | Measurements.ELLIPSE;
        ResultsTable rt = Analyzer.getResultsTable();
        // The size range 0 to Double.MAX_VALUE means no size filtering happens here; filterRois
        // does it afterwards using the Area column.
        analyzer = new ParticleAnalyzer(options, measurements, rt, 0, Double.MAX_VALUE);
    }

    public RoiGetter(ImagePlus binimg, Overlay overlay, double thrDiam) {
        this(binimg, overlay, thrDiam, 0);
    }

    /**
     * rois[i] belongs to results row rtCnt + i. Its equivalent circle diameter is 2*sqrt(area/π):
     * area 78.54 gives d ≈ 10, which is kept only when thrDiam < 10. Rejected rows are deleted
     * from the table; idx advances only on kept rows because each deletion shifts later rows up,
     * so idx keeps pointing at the row of the current outline.
     */
    private Roi[] filterRois(Roi[] rois, double thrDiam, int rtCnt) {
        ResultsTable rt = Analyzer.getResultsTable();
        int idx = rtCnt;
        // An empty table yields null, which the caller treats as no regions to add.
        if (rt.getCounter() <= 0) {
            return null;
        }
        double d;
        float[] area = rt.getColumn(rt.getColumnIndex("Area"));
        List<Roi> tmp = new ArrayList<>();
        for (int i = 0; i < rois.length; i++) {
            d = 2.0 * Math.sqrt(area[i + rtCnt] / Math.PI);
            if (d > thrDiam) {
                tmp.add(rois[i]);
                idx++;
            } else {
                rt.deleteRow(idx);
            }
        }

        Roi[] result = new Roi[tmp.size()];
        for (int i = 0; i < tmp.size(); i++) {
            result[i] = tmp.get(i);
        }
        return result;
    }

    private void analyzer(ImagePlus img, ImageProcessor ip, Set<GT> gtKeys, int sliceNo) {
        ResultsTable rt = Analyzer.getResultsTable();
        for (GT gtLabel : gtKeys) {
            if (gtLabel == GT.BG) {
                continue;
            }

            // level is the pixel value of this label; the threshold [level, level] selects only
            // pixels equal to it, and NO_LUT_UPDATE leaves the display lookup table alone.
            int level = GT.map.get(gtLabel);
            ip.setThreshold(level, level, ImageProcessor.NO_LUT_UPDATE);
            // Remembers the first row this pass will add, so filtering and tagging touch only this
            // label's rows.
            int rtCnt = rt.getCounter();
            if (analyzer.analyze(img, ip)) {
                Roi[] rois;
                if (thrDiam > 0) {
                    rois = filterRois(manager.getRoisAsArray(), thrDiam, rtCnt);
                } else {
                    rois = manager.getRoisAsArray();
                }
                if (rois != null) {
                    for (int i = 0; i < rois.length; i++) {
                        Roi roi = rois[i];
                        roi.setStrokeColor(GT.color.get(gtLabel));
                        // Binds the outline to this 1-based stack slice within the overlay.
                        roi.setPosition(sliceNo);
                        roi.enableSubPixelResolution();
                        overlay.add(roi);
                    }
                }
                // Runs after filtering, so only surviving rows are tagged.
                for (int i = rtCnt; i < rt.getCounter(); i++) {
                    rt.setLabel(img.getTitle(), i);
                    rt.setValue("SliceNo", i, sliceNo - 1);
                    rt.setValue(StrDefs.RT_VALID, i, 1d);
                }
                // Empties the manager so the next label's getRoisAsArray does not return this
                // label's outlines again.
                manager.reset();
            }
        }
    }

    public void getRois() {
        ImageProcessor ip;
        ImageStack stack = binimg.getStack();
        Set<GT> gtKeys = GT.map.keySet();
        // Zero or negative processes every slice with 1-based numbers; otherwise the image's
        // current processor is analysed and tagged with sliceIdx.
        if (sliceIdx <= 0) {
            for (int idx = 0; idx < stack.getSize(); idx++) {
                ip = stack.getProcessor(idx + 1);
                analyzer(binimg, ip, gtKeys, idx + 1);
            }
        } else {
            ip = binimg.getProcessor();
            analyzer(binimg, ip, gtKeys, sliceIdx);
        }

    }
}
