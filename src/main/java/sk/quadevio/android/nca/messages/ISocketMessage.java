package sk.quadevio.android.nca.messages;

import sk.quadevio.android.nca.service.LocalService;

public interface ISocketMessage {

	/**
	 * True for the list messages whose action() rewrites a database table; false for messages that
	 * only broadcast, log or reply.
	 */
	boolean doActionInTask();
	
	/**
	 * Nadstavi hodnoty z prijateho retazca do premennych triedy.
	 */
	boolean parse(String msg) throws Exception;
	
	/**
	 * Vykona akciu spravy.
	 */
	boolean action(LocalService backgroundService);
	
	/**
	 * Ak sa ocakava potvrdenie od servera v odpovedi na spravu
	 * vrati ze aku spravu poslat. V opacnom pripade musi vratit
	 * null
	 */
	String getReply();
}
