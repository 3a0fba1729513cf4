/*
 * Turns raw semicolon-separated server lines into message objects and tracks the last body seen
 * for each prefix. getInstanceOfMessage reads the first field with parsePrefix, matches it against
 * the prefix table and creates the mapped class by reflection. Message classes use parseSuffix to
 * get the trailing field before the "$" terminator. addLastMessage, isLast and removeLastMessage
 * share lastMessages: the first stores a message without its last field, the second compares a new
 * message against that stored copy, and the third drops it.
 */
package sk.quadevio.android.nca.messages;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import sk.quadevio.android.nca.MyApp;
import sk.quadevio.android.nca.service.MyLog;

public class IncomingMessageUtils {

    /**
     * Maps each prefix to a class. It is filled only in the static block and is only read
     * afterwards. Every mapped class needs a public no-argument constructor, because
     * getInstanceOfMessage creates instances with newInstance.
     */
    private static final HashMap<String, Class<?>> incomingMessages = new HashMap<>();
    /**
     * Prefixes whose last body addLastMessage keeps; any other prefix is never stored, so isLast
     * stays false for it.
     */
    private static final Set<String> rememberlastMessage = new HashSet<>();
    /**
     * Keyed by prefix, holding the message up to and including its last ";"; a concurrent map, so
     * stores and lookups from different threads share it.
     */
    private static final ConcurrentHashMap<String, String> lastMessages= new ConcurrentHashMap<>();

    static {
		incomingMessages.put("ond", MsgOnlineDispatchers.class);
		incomingMessages.put(MsgCarsList.PREFIX, MsgCarsList.class);
		incomingMessages.put(MsgDispatchersList.PREFIX, MsgDispatchersList.class);
		incomingMessages.put(MsgLocationsList.PREFIX, MsgLocationsList.class);
		incomingMessages.put(MsgDriversList.PREFIX, MsgDriversList.class);
		incomingMessages.put("not", MsgNotification.class);
		incomingMessages.put(MsgOK.PREFIX, MsgOK.class);

		incomingMessages.put(MsgLI.PREFIX, MsgLI.class);
		incomingMessages.put("msg", MsgMsg.class);
		incomingMessages.put("msgn", MsgMsgn.class);
		incomingMessages.put("msga", MsgMsga.class);
		incomingMessages.put("msgr", MsgMsgr.class);
		incomingMessages.put("msgid", MsgMsgId.class);
		incomingMessages.put("stands", MsgStands.class);
		incomingMessages.put(MsgJobCanceled.PREFIX, MsgJobCanceled.class);
		incomingMessages.put(MsgStandr.PREFIX, MsgStandr.class);
		incomingMessages.put("ordrs", MsgOrdrs.class);
		incomingMessages.put("ord", MsgOrd.class);
		incomingMessages.put("orda", MsgOrda.class);
		incomingMessages.put("ordr", MsgOrdr.class);
		incomingMessages.put("stand", MsgStandOrder.class);
		incomingMessages.put(MsgCallJobResult.PREFIX, MsgCallJobResult.class);
		incomingMessages.put(MsgLR.PREFIX, MsgLR.class);

		// Spravy, pri ktorych sa pamata posledna prijata sprava
		rememberlastMessage.add("msg");
		rememberlastMessage.add("msgn");
		rememberlastMessage.add("msga");
		rememberlastMessage.add("msgr");
		rememberlastMessage.add("msgid");
		rememberlastMessage.add(MsgJobCanceled.PREFIX);
		rememberlastMessage.add("ordrs");
		rememberlastMessage.add("ord");
		rememberlastMessage.add("orda");
		rememberlastMessage.add("ordr");
	}

	/**
	 * Returns the trimmed first field, e.g. " ord;12;x$ " gives "ord"; a blank line gives null.
	 */
	public static String parsePrefix(String msg) {
		String aMsg = msg.trim();
		if (aMsg.isEmpty()) {
			return null;
		}

		String[] data = aMsg.split(";");
		if (data.length == 0) {
			return null;
		}

		return data[0].trim();
	}

	/**
	 * Returns the last field with every "$" removed, e.g. "ord;12;abc$" gives "abc"; a line not
	 * ending in "$" is treated as not fully read and gives null.
	 */
	public static String parseSuffix(String msg) {
        String aMsg = msg.trim();

        //  Ak chyba ukoncovaci znak, sprava nebola precitana cela.
        if (!aMsg.endsWith("$")) {
        	return null;
		}

		String[] data = aMsg.split(";");
		if (data.length == 0) {
			return null;
		}

		return data[data.length-1].replace("$", "");
	}

	public static ISocketMessage getInstanceOfMessage(String msg) {
		String prefix = parsePrefix(msg);
		if (prefix == null){
			return null;
		}

		ISocketMessage retVal = null;

		Set<String> mapKeys = incomingMessages.keySet();
		// Matching ignores case but needs the whole prefix, so "ORD" maps to the "ord" class and
		// never to "orda" or "ordr"; an unknown prefix leaves retVal null.
		for(String key : mapKeys) {
			if (prefix.toLowerCase().compareTo(key.toLowerCase()) == 0) {
				try {
					retVal = (ISocketMessage) Objects.requireNonNull(incomingMessages.get(key)).newInstance();
				} catch (InstantiationException | IllegalAccessException e) {
					MyApp.mLog.writeln(e.getMessage(), MyLog.ERROR);
					e.printStackTrace();
				}
			}
		}
		return retVal;
	}

	public static boolean isLast(String msg) {
	    String prefix = parsePrefix(msg);
	    if (!lastMessages.containsKey(prefix)) {
	        return false;
        }
        // True only when the stored copy equals this message with its last field cut off, so a
        // repeat that differs only in the trailing field still counts as the same message.
        return Objects.equals(lastMessages.get(prefix), removeSuffix(msg));
    }

    public static void addLastMessage(String msg) {
        String prefix = parsePrefix(msg);
        if (!rememberlastMessage.contains(prefix)) {
            return;
        }

	    lastMessages.put(prefix, removeSuffix(msg));
    }

    public static void removeLastMessage(String prefix) {
        lastMessages.remove(prefix);
    }

	/**
	 * Keeps every field but the last, each followed by ";", e.g. "ord;12;abc$" gives "ord;12;"; a
	 * line with a single field yields an empty result.
	 */
	private static String removeSuffix(String msg) {
	    StringBuilder res = new StringBuilder();
		String[] data = msg.split(";");

		if (data.length > 1) {
            for (int i = 0; i < data.length - 1; i++) {
                res.append(data[i]).append(";");
            }
        }

        return res.toString();
    }



}
