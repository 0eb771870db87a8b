/*
 * Turns per-particle measurements from ImageJ's shared results table into islet size statistics.
 * Each paramsEval(sliceNo) call picks that slice's rows, derives ellipse and equivalent-sphere
 * areas and volumes, builds a size histogram through RicordiHistogram, and appends one summary row
 * with islet count, IEQ totals and a valid flag to its own output table. Histograms are appended
 * in the same order, so output row i matches histograms entry i, which getSumHistogram relies on
 * when adding up the rows flagged valid.
 */
package ZalteTra;

import ij.IJ;
import ij.measure.Calibration;
import ij.measure.ResultsTable;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.DoubleStream;
import java.util.stream.IntStream;

public class IsletParameters {
    public List<int[]> histograms = new ArrayList<>();
    // volume of a sphere with 150 um diameter
    double VolumeSp150 = 4.0f / 3.0f * Math.pow(150 / 2.0, 3) * Math.PI;
    double[] areaEllip;
    double[] lAvg;
    double[] volumeEllip;
    double[] volumeEllip_uL;
    double[] aScale;
    double[] bScale;
    double[] areaMikro;
    double[] eqRadius;
    double[] eqDiameter;
    double[] volumeSph;
    double[] volumeSph_uL;
    double[] ieqPerRangeEll;
    double[] ieqPerRangeSph;
    public int isletNo;
    private ResultsTable outputRT = new ResultsTable();
    private List<int[]> hist = new ArrayList<>();
    private Calibration cal;
    private double thrDiam;

    public int[] hDiam;

    public int[] hLAvg;
    double sumVolumeEll, sumVolumeSph, sumAreaPixel, sumAreaEll;
    private double totIEQEll;
    private double totIEQSph;


    /**
     * Flips the RT_VALID cell of output row idx between y and n, which decides whether
     * getSumHistogram counts that row.
     */
    public void toggleValid(int idx) {
        String valid = outputRT.getStringValue(StrDefs.RT_VALID, idx);
        outputRT.setValue(StrDefs.RT_VALID, idx, valid == "y" ? "n" : "y");
    }

    public IsletParameters(Calibration cal, double thrDiam) {
        this.cal = cal;
        // A "pixel" unit means no spatial calibration, so areas stay in pixels; this is only
        // logged and does not stop construction.
        if (cal.getUnit().equals("pixel")) {
            IJ.log("Image calibration not set!");
        }
        this.thrDiam = thrDiam;
    }

    public void paramsEval(int sliceNo) {
        // The global table must already hold SliceNo, Major, Minor, Angle and Area columns from a
        // particle analysis, unless it found no particle at all.
        ResultsTable rt = ResultsTable.getResultsTable();

        int sliceIdx = rt.getColumnIndex("SliceNo");
        float[] slices = sliceIdx == ResultsTable.COLUMN_NOT_FOUND ? new float[0] : rt.getColumn(sliceIdx);

        // Matching rows are counted first so the arrays are sized exactly; values are rounded
        // because the column is stored as float. SliceNo values 1, 1, 2 with sliceNo 1 give len 2.
        int len = (int) IntStream.range(0, slices.length).map(j -> Math.round(slices[j])).filter(x -> x == sliceNo).count();

        float[]
                aVec = new float[len],
                bVec = new float[len],
                angle = new float[len],
                area = new float[len];

        int
                majorIdx = rt.getColumnIndex("Major"),
                minorIdx = rt.getColumnIndex("Minor"),
                angleIdx = rt.getColumnIndex("Angle"),
                areaIdx = rt.getColumnIndex("Area");

        int row = 0;
        // Matching rows are copied in table order, so index j in all four arrays refers to the
        // same particle.
        for (int i = 0; i < slices.length; i++) {
            if (Math.round(slices[i]) == sliceNo) {
                aVec[row] = (float) rt.getValueAsDouble(majorIdx, i);
                bVec[row] = (float) rt.getValueAsDouble(minorIdx, i);
                angle[row] = (float) rt.getValueAsDouble(angleIdx, i);
                area[row] = (float) rt.getValueAsDouble(areaIdx, i);
                row++;
            }
        }
        evaluate(aVec, bVec, angle, area);

    }

    public ResultsTable getOutputRT() {
        return outputRT;
    }

    public List<int[]> getHist() {
        return hist;
    }

    /**
     * Replaces hDiam with a histogram of the areas kept by the latest evaluate call, so
     * paramsEval(sliceNo) must have run first; the output table and histogram lists are not
     * changed.
     */
    public void paramsEval() {
        ResultsTable rt = ResultsTable.getResultsTable();

        float[] area = rt.getColumn(rt.getColumnIndex("Area"));

        hDiam = getHistogram(area, this.thrDiam);
    }

    private int[] getHistogram(float[] area, double thrDiam) {
        RicordiHistogram h = new RicordiHistogram();
        return h.getHistogram(this.areaMikro, thrDiam);
    }

    public int[] getSumHistogram() {

        // Result length is Parameters.ricordiNBins, so no stored histogram may be longer than
        // that.
        int[] hSum = new int[Parameters.ricordiNBins];
        // Adds histogram i for each output row i flagged valid; evaluate appends a row and a
        // histogram together, which keeps the indices aligned.
        for (int i = 0; i < outputRT.size(); i++) {
            if (outputRT.getStringValue(StrDefs.RT_VALID, i) == "y") {
                int[] h = histograms.get(i);
                for (int idx = 0; idx < h.length; idx++) {
                    hSum[idx] += h[idx];
                }
            }
        }
        return hSum;
    }

    private void evaluate(float[] aVec, float[] bVec, float[] angle, float[] area) {

        int length = area.length;
        // Holds the particle count of the slice just evaluated and is overwritten on each call.
        isletNo = length;

        // Opens a new output row; every addValue below writes into it.
        outputRT.incrementCounter();

        // update analysis
        {
            // Analysis Parameters
            outputRT.addValue(StrDefs.RT_ISLET_NO, isletNo);
        }

        // contours    
        areaEllip = new double[length];
        volumeEllip = new double[length];
        volumeEllip_uL = new double[length];
        lAvg = new double[length];
        aScale = new double[length];
        bScale = new double[length];

        areaMikro = new double[length];

        eqRadius = new double[length];
        eqDiameter = new double[length];
        volumeSph = new double[length];
        volumeSph_uL = new double[length];
        double a, b;

        for (int i = 0; i < area.length; i++) {

            // Per islet
            a = aVec[i];
            b = bVec[i];
            // Area of the ellipse from full axes: a=20, b=10 gives 10·5·π ≈ 157.1.
            areaEllip[i] = a / 2 * (b / 2) * Math.PI;
            lAvg[i] = (a + b) / 2;

            // volume prolate spheroid
            volumeEllip[i] = 4.0f / 3.0f * (a / 2) * (b / 2) * (b / 2) * Math.PI;
            volumeEllip_uL[i] = 4.0f / 3.0f * Math.pow(1 / 1000.0, 3) * (a / 2) * (b / 2) * (b / 2) * Math.PI;

            aScale[i] = a;
            bScale[i] = b;

            areaMikro[i] = area[i];

            // sphere equavalent
            eqRadius[i] = Math.sqrt(areaMikro[i] / Math.PI);
            eqDiameter[i] = 2 * eqRadius[i];
            volumeSph[i] = 4.0f / 3.0f * Math.PI * Math.pow(eqRadius[i], 3);
            // The radius is divided by 1000 before cubing, so this volume is 1e9 times smaller
            // than volumeSph.
            volumeSph_uL[i] = 4.0f / 3.0f * Math.PI * Math.pow(eqRadius[i] / 1000, 3);

        }

        // Slice totals stay in fields for other callers and are not written to the output table.
        sumVolumeEll = DoubleStream.of(volumeEllip_uL).sum();
        sumVolumeSph = DoubleStream.of(volumeSph_uL).sum();
        sumAreaPixel = DoubleStream.of(areaMikro).sum();
        sumAreaEll = DoubleStream.of(areaEllip).sum();

        // The same array object goes into both lists, so changing one entry shows in both.
        hDiam = getHistogram(area, this.thrDiam);
        hist.add(hDiam);
        histograms.add(hDiam);

        double[] ieqConvFact = {0, 0.167, 0.648, 1.685, 3.5, 6.315, 10.352, 15.833, 23, 32, 43, 57, 73, 92, 113};

        double[] ieqPerRange = IntStream.range(0, hDiam.length)
                .mapToDouble(k -> hDiam[k] * ieqConvFact[k])
                .toArray();
        double sumIeqPerRange = DoubleStream.of(ieqPerRange).sum();

        // Per-particle IEQ is its volume over the reference sphere's: the ellipse above gives
        // 1047.2 / 1767146 ≈ 0.00059.
        ieqPerRangeEll = DoubleStream.of(volumeEllip).map(x -> x / VolumeSp150).toArray();
        ieqPerRangeSph = DoubleStream.of(volumeSph).map(x -> x / VolumeSp150).toArray();
        
        totIEQEll = DoubleStream.of(ieqPerRangeEll).sum();
        outputRT.addValue("totIEQEll", totIEQEll);
        totIEQSph = DoubleStream.of(ieqPerRangeSph).sum();
        outputRT.addValue("totIEQSph", totIEQSph);
        // Each new row starts valid; toggleValid changes it later.
        outputRT.addValue(StrDefs.RT_VALID, "y");
    }


}
