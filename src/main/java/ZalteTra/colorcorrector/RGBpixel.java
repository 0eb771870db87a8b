package ZalteTra.colorcorrector;

/**
 * An RGB pixel value
 */
class RGBpixel {
	private double[] p = new double[3];

	RGBpixel(double r, double g, double b) {
		p[0] = r;
		p[1] = g;
		p[2] = b;
	}

	/**
	 * Convert a LBR value into RGB
	 * @param lbr LBR pixel
	 */
	RGBpixel(LBRpixel lbr) {
		double L = lbr.getL(); 
		double b = lbr.getB(); 
		double r = lbr.getR(); 
		r *= L; 
		b *= L;
		double g = L - b - r;	// Green is remainder
		p[0] = r;
		p[1] = g;
		p[2] = b;
	}

	/**
	 * Form an RGB pixel from an int, eg 0xFFAA33
	 */
	RGBpixel(int pix) {
		double r = (pix & 0xff0000) >> 16;
		double g = (pix & 0xff00) >> 8;
		double b = (pix & 0xff);
		
		p[0] = r;
		p[1] = g;
		p[2] = b;
	}

	double getR() {
		return p[0];
	}

	double getG() {
		return p[1];
	}

	double getB() {
		return p[2];
	}

	double[] getPix() {
		return p;
	}
}
