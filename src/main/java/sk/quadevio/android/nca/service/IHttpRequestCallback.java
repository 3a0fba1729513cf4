/*
 * Callback that receives a "$"-terminated HTTP reply for parsing.
 */
package sk.quadevio.android.nca.service;

public interface IHttpRequestCallback {
	public void httpResult(String data);
}
