/*
 * Callback for a send action, told whether a progress bar should show.
 */
package sk.quadevio.android.nca;

public interface IOnSendMessageListener {

	void send(boolean showProgressBar);
}
