package ZalteTra.util;

import ZalteTra.Parameters;
import ZalteTra.StrDefs;

import ij.IJ;

import java.io.File;

import javax.swing.JOptionPane;

public class ClassifierChkOverwrite {
	
	/**
     * Do overwrite check
     * @param file
     * @return true if file does not exist or can be overwritten
     */
    private static boolean fileSelectCheck(File file) {
        boolean acceptFile = false;

        if (file.exists()) {
            if (file.isFile()) {
                int dialogButton = JOptionPane.YES_NO_OPTION;
                int confirmResult = JOptionPane.showConfirmDialog(null, StrDefs.WARN_OWRITE_CLASSIFIER,
                        StrDefs.WARNING, dialogButton);

                if (confirmResult == JOptionPane.YES_OPTION) {
                    acceptFile = true;
                }
            } else if (file.isDirectory()) {
                JOptionPane
                        .showMessageDialog(null, StrDefs.WARN_FOLDER_SEL, StrDefs.WARNING,
                                JOptionPane.WARNING_MESSAGE);
            }
        } else {
            acceptFile = true;
        }
        return acceptFile;
    }
    
	/**
	 * Check whether file can be written
	 * @param file 
	 * @return file name (if allowed), otherwise empty string
	 */
    public static String checkFile(File file) {
    	Parameters.classifierConfirmed=false;
    	String result="";
    	boolean accept=false;
    	String path = file.toString();
		if (Parameters.classifierOwriteCheck)
			accept = fileSelectCheck(file);
		else if (!file.exists()) {
			IJ.error(StrDefs.SEL_EXISTING);
		} else 
			accept=true;
		
		if (accept) {
			 Parameters.classifierConfirmed=true;
			 result=path;
		}
    	return result;
    }
	
}
