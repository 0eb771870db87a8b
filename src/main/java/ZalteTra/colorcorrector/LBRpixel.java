/*
 * Holds one pixel's LBR values in an array indexed 0=L, 1=B, 2=R; the array constructor and getPix
 * share that array rather than copying it.
 */
package ZalteTra.colorcorrector;

class LBRpixel {
	private double[] p;
	
	LBRpixel(double l, double b, double r) {
		p = new double[3];
		p[0] = l;
		p[1] = b;
		p[2] = r;
	}
	
	public LBRpixel(double[] pix) {
		p = pix;
	}

	double getL() {
		return p[0];
	}
	
	void setL(double l) {
		p[0] = l;
	}
	
	double getB() {
		return p[1];
	}
	
	void setB(double b) {
		p[1] = b;
	}
	
	double getR() {
		return p[2];
	}
	
	void setR(double r) {
		p[2] = r;
	}
	
	double[] getPix() {
		return p;
	}
}
