/*
 * Image settings fixed at construction: the constructor stores what the subclass load hooks
 * return, and those hooks run before the subclass constructor body.
 */
package ZalteTra;

public abstract class ImageParameters {
	
	public final float optMagnif;
	public final float dXpixNorm;
	public final float thrDiam;
	
	abstract protected float loadMagnif();
	
	abstract protected float loadXpixNorm();
	
	abstract protected float loadThrDiam();
	
	public ImageParameters() {
	    optMagnif = loadMagnif();
	    dXpixNorm = loadXpixNorm();
	    thrDiam = loadThrDiam();
	};
	
	
	
}
