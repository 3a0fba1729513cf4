/*
 * Keeps a fixed whitelist of setting keys, each with a readable description and unit, and uses it
 * to move settings between a text file on the SD card and the app's SharedPreferences.
 * loadAppConfig parses "key = value" lines from data/<filename> into a sorted map that holds only
 * whitelisted keys. applyAppConfig writes that map into preferences, storing true/false as
 * booleans and everything else as strings. saveAppConfig goes the other way, writing each
 * whitelisted preference as a "* description" line followed by a "key = value" line. The static
 * preferences map is the only state, and all three methods consult it.
 */
package sk.quadevio.android.nca;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import sk.quadevio.android.nca.messages.MyDateUtils;
import sk.quadevio.android.nca.service.MyLog;

public class PreferenceUtils {

    /**
     * Holds the description text and the display unit of one setting; unit is an empty string when
     * the value has none.
     */
    public static class PreferenceDetail {
        public String description;
        public String unit;

        public PreferenceDetail(String desc, String unit) {
            this.description = desc;
            this.unit = unit;
        }
    }

	
	/**
	 * Holds the eighteen keys that may be imported or exported, filled once by the static block
	 * when the class loads; any key missing here is ignored when loading, applying and saving.
	 */
	public static HashMap<String, PreferenceDetail> preferences = new HashMap<String, PreferenceDetail>();

    static {
        preferences.clear();
        preferences.put("connection.device_id", new PreferenceDetail("Id zariadenia", ""));
        preferences.put("connection.gprs_off", new PreferenceDetail("Vypnutie mobilnej datovej siete po ukonceni aplikace", ""));
        preferences.put("gps.city.distance", new PreferenceDetail("Posielanie GPS pozicie v meste po danej vzdialenosti v metroch", "m"));
        preferences.put("gps.city.interval", new PreferenceDetail("Posielanie GPS pozicie v meste po danom intervale v sekundach", "sek."));
        preferences.put("gps.notification_count", new PreferenceDetail("Zvukove upozornenie po odoslani daneho poctu GPS pozici", ""));
        preferences.put("gps.outofcity.distance", new PreferenceDetail("Posielanie GPS pozicie mimo mesta po danej vzdialenosti v metroch", "m"));
        preferences.put("gps.outofcity.interval", new PreferenceDetail("Posielanie GPS pozicie mimo mesta po danom intervale v sekundach", "sek."));
        preferences.put("connection.ip", new PreferenceDetail("Ip adresa aplikacneho servera", ""));
        preferences.put("connection.port", new PreferenceDetail("Port aplikacneho servera", ""));
        preferences.put("connection.ip1", new PreferenceDetail("Ip adresa zalozneho servera", ""));
        preferences.put("connection.port1", new PreferenceDetail("Port zalozneho servera", ""));
        preferences.put("ride.start", new PreferenceDetail("Zaciatok jazdy po prekroceni danej rychlosti v km/h", "km/h"));
        preferences.put("ride.stop", new PreferenceDetail("Ukoncenie jazdy po uplinuti daneho intervalu v minutach, pokial je rychlost vozidla mensia ako ride.start", "min."));
        preferences.put("ui.menu_titlebar_hide", new PreferenceDetail("Schovanie informacneho panelu v hlavnom menu", ""));
        preferences.put("ui.titlebar_hide_interval", new PreferenceDetail("Interval schovavania informacneho panelu v sekundach. 0 = neschovavat.", "sek."));
        preferences.put("app.license_key", new PreferenceDetail("Licencny kluc aplikacie", ""));
        preferences.put("others.stt_positive_answer", new PreferenceDetail("Regularny vyraz pre prijatie zakazky", ""));
        preferences.put("others.stt_negative_answer", new PreferenceDetail("Regularny vyraz pre odmietnutie zakazky", ""));
    }

	/**
	 * Returns null only when the SD card is not mounted, otherwise a map that may be empty. Each
	 * line is split on every "=", so it must contain exactly one: " gps.city.distance = 50 " gives
	 * key "gps.city.distance" and value "50", while "a=b=c", or "key=" (split drops the trailing
	 * empty part, leaving one part), is rejected with a warning. A well-formed line with an
	 * unknown key is dropped silently, and a repeated key keeps its last value.
	 */
	public static TreeMap<String, String> loadAppConfig(String filename) {
        // Ak neni sdkarta pripojena, ukoncim
        if (!MyAppUtils.isSDCardMounted(true))
            return null;

        TreeMap<String, String> settings = new TreeMap<String, String>();

		// "*" is the same character saveAppConfig puts at the start of its description lines.
		List<String> tempSettings = MyAppUtils.loadListFromSdCard("data/"+filename, false, "*");

		for(String item : tempSettings) {
			if(!item.trim().isEmpty()) {
				String[] myItems = item.split("=");
				
				if(myItems.length==2) {
					String key = myItems[0].trim();
					String value = myItems[1].trim();

					if(PreferenceUtils.preferences.containsKey(key)) {
						settings.put(key, value);
					}
				} else {
					MyApp.mLog.writeln("Neplatne data: " + item, MyLog.WARNING);
					MyApp.mLog.writeln("Definicia: Vlastnost = Hodnota", MyLog.WARNING);
				}
			}
		}
        return settings;
	}
	
	/**
	 * Returns false without touching preferences when the SD card is not mounted, otherwise true,
	 * even if the file gave no settings. Each entry is committed through its own editor, so
	 * entries written before a failure stay saved.
	 */
	public static boolean applyAppConfig(String filename) {
        if (!MyAppUtils.isSDCardMounted(true)) {
            return false;
        }

        TreeMap<String, String> settings = loadAppConfig(filename);

        for (Map.Entry<String, String> entry : settings.entrySet()) {
            if (PreferenceUtils.preferences.containsKey(entry.getKey())) {

                SharedPreferences.Editor editor = MyAppUtils.getPreferences().edit();

                // The check ignores case, so "TRUE" or "False" become booleans; every other value,
                // numbers included, is stored as a string, e.g. "50" for gps.city.distance stays
                // the string "50".
                if (entry.getValue().toLowerCase().compareTo("true") == 0 || entry.getValue().toLowerCase().compareTo("false") == 0) {
                    editor.putBoolean(entry.getKey(), Boolean.parseBoolean(entry.getValue()));
                } else {
                    editor.putString(entry.getKey(), entry.getValue());
                }

                editor.commit();
            }
        }
        return true;
	}

    /**
     * Writes only whitelisted keys that currently have a stored preference value. It does not
     * check the SD card itself and returns whatever saveListToSdCard reports.
     */
    public static boolean saveAppConfig(String filename) {
        // The TreeMap sorts the entries, so the file lists keys in alphabetical order whatever
        // order the preferences come back in.
        TreeMap<String, Object> settings = new TreeMap<String, Object>(MyAppUtils.getPreferences().getAll());

        ArrayList<String> settingsList = new ArrayList<String>();
        settingsList.add("* aktualizovane: " + MyDateUtils.dateFormat.format(MyAppUtils.now()));
        settingsList.add("\r\n");

        for (Map.Entry<String, Object> entry : settings.entrySet()) {
            if (PreferenceUtils.preferences.containsKey(entry.getKey())) {
                settingsList.add("* " + preferences.get(entry.getKey()).description);
                // Values are written through their toString form, so booleans come out as true or
                // false, which applyAppConfig turns back into booleans.
                settingsList.add(entry.getKey() + " = " + entry.getValue() + "\r\n");
            }
        }

        return MyAppUtils.saveListToSdCard("data/" + filename, settingsList);
    }
}
