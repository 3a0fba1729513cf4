/*
 * Turns one incoming semicolon-delimited message into named ContentValues columns.
 */
package sk.quadevio.android.nca.messages.parsers;

import android.content.ContentValues;

public interface IMessageParser {
	public abstract ContentValues parse(String message);
}
