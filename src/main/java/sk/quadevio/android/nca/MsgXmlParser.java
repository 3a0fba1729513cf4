/*
 * Turns an XML string into a DOM and applies the settings under its first config element: a new
 * server IP and port are saved through MyAppUtils with old and new values logged, a msg child
 * becomes the pending message, and an off child equal to true broadcasts a forced logout. Callers
 * run getDomElement, pass its result to parseDocument, then ask hasMessage and getMessage; the
 * message field is the only state kept between these calls.
 */
package sk.quadevio.android.nca;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import sk.quadevio.android.nca.service.MyLog;

public class MsgXmlParser {
	private String message;

	public Document getDomElement(String xml) {
		Document doc = null;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setExpandEntityReferences(false);
		try {
			// disallow DOCTYPE declarations where the parser supports it
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			// feature not supported by this parser
		}
		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(xml));
			doc = db.parse(is);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			MyApp.mLog.writeln(e.getMessage(), MyLog.ERROR);
			// Any configuration, parse or read failure is logged and yields null, which
			// parseDocument accepts and ignores.
			return null;
		} catch (SAXException e) {
			e.printStackTrace();
			MyApp.mLog.writeln(e.getMessage(), MyLog.ERROR);
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			MyApp.mLog.writeln(e.getMessage(), MyLog.ERROR);
			return null;
		}

		return doc;
	}

	public void parseDocument(Context context, Document doc) {
		// Reset first so a document without msg, or a null document, leaves hasMessage false
		// instead of reporting an earlier message.
		this.message = "";
		if (doc != null) {
			NodeList nList = doc.getElementsByTagName("config");
			if (nList != null && nList.getLength() > 0) {
				// Only the first config element is read; its direct children are matched by name,
				// and later duplicates overwrite earlier ones, e.g. two msg children keep the
				// second text.
				Node configNode = nList.item(0);
				NodeList list = configNode.getChildNodes();

				for (int i = 0; i < list.getLength(); i++) {
					Node n = list.item(i);
					if ("ip".equals(n.getNodeName())) {
						//zapiseme zmenu ip servera do logu
						MyApp.mLog.writeln("IP povodne:" + MyAppUtils.getServerIp(), MyLog.WARNING);
						MyAppUtils.saveServerIp(n.getTextContent());
						//zapiseme zmenu IP do logu
						MyApp.mLog.writeln("IP nove:" + n.getTextContent(), MyLog.WARNING);
					} else if ("port".equals(n.getNodeName())) {
						//zapiseme zmenu portu do logu
						MyApp.mLog.writeln("Port povodny:" + MyAppUtils.getServerPort(), MyLog.WARNING);
						MyAppUtils.saveServerPort(n.getTextContent());
						//zapiseme zmenu portu do logu
						MyApp.mLog.writeln("Port novy:" + n.getTextContent(), MyLog.WARNING);
					} else if ("msg".equals(n.getNodeName())) {
						// vyvolame spravu
						message = n.getTextContent();
					} else if ("off".equals(n.getNodeName()) && "true".equals(n.getTextContent())) {
						//ukoncime appku
						MyApp.mLog.writeln("Aplikacia ukoncena planovane", MyLog.WARNING);
						Intent intent = new Intent(MyApp.APP_EVENT_FORCE_LOGOUT);
						intent.putExtra("stop_imediatelly", true);
						LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
					}
				}
			}
		}
	}
	
	public String getMessage() {
		return message;
	}

	/**
	 * Requires parseDocument to have run, since message starts null; whitespace-only text counts
	 * as no message.
	 */
	public boolean hasMessage() {
		return !message.trim().isEmpty();
	}
}
