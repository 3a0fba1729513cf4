/*
 * Declares no members; implementing it adds no methods.
 */
package sk.quadevio.android.nca;

public interface INavigation {
	
}
