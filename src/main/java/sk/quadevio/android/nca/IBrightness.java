/*
 * Contract for a component that accepts a brightness value as a float.
 */
package sk.quadevio.android.nca;

public interface IBrightness {
	
	void setBrightness(float brightness);
}
