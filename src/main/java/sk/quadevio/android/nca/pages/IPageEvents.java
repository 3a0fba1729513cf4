/*
 * Callback contract telling a page that a job was canceled, accepted or reserved.
 */
package sk.quadevio.android.nca.pages;

public interface IPageEvents {
	public void onJobCanceled();
	public void onJobAccepted();
	public void onJobReserved();
}
