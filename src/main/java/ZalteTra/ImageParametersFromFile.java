/*
 * Reads three numeric settings from a text file in the working directory, one per line in the form
 * name=value;, into this class's own fields. On an I/O or number error, or a missing line, it
 * prints the exception and opens a small error window instead of throwing.
 */
package ZalteTra;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import org.apache.commons.lang3.StringUtils;

public class ImageParametersFromFile extends ImageParameters {
    
	protected float optMagnif;
    protected float dXpixNorm;
    protected float thrDiam;
    
    // parses the value between '=' and ';'
    private float getParam(String line) throws NumberFormatException {
        // Takes the text after the first '=' up to the first ';', and an empty slice becomes "0";
        // for "mag=2.5;" this gives 2.5.
        int smc = line.indexOf(";");
        int eql = line.indexOf("=");
        String tmp = StringUtils.defaultIfEmpty(StringUtils.substring(line, eql + 1, smc), "0");
        return Float.parseFloat(tmp);
    }
	
    public ImageParametersFromFile(String fname) {
                
        Charset charset = Charset.forName("UTF-8");
        Path workingDir = Paths.get(System.getProperty("user.dir"));
        // The name is resolved against the user.dir property, so a relative name depends on where
        // the program was started.
        Path file = Paths.get(workingDir.toString(), fname);
        // Lines are read in a fixed order: magnification, then pixel size, then diameter
        // threshold; any further lines are ignored.
        try (BufferedReader reader = Files.newBufferedReader(file, charset)) {
            optMagnif = getParam(reader.readLine());
            dXpixNorm = getParam(reader.readLine());
            thrDiam = getParam(reader.readLine());

        } catch (IOException | NumberFormatException | NullPointerException ex) {
            System.err.format("IOException: %s%n", ex);

            // The window is only shown and the constructor returns normally, so fields not yet
            // parsed when the error hit stay at 0.
            JFrame frameIni = new JFrame("ERROR");
            frameIni.setSize(200, 200);
            JLabel label = new JLabel("Wrong inicamera.txt format", SwingConstants.CENTER);
            frameIni.add(label);
            frameIni.setVisible(true);
        }
    }
    
    /**
     * The base constructor stores these zeros in its own final fields; the values read from the
     * file are held in this class's fields of the same names.
     */
    @Override
    protected float loadMagnif() {
    	return 0;
    }
    
    @Override
    protected float loadXpixNorm() {
    	return 0;
    }
    
    @Override
    protected float loadThrDiam() {
    	return 0;
    }

}
