package sk.quadevio.android.nca.domain;

import sk.quadevio.android.nca.MyApp;
import sk.quadevio.android.nca.R;

public class Adress {
    public static final int ADRESS_COUNTRY = 0;
    public static final int ADRESS_AREA = 1;
    public static final int ADRESS_URL = 2;
    /**
     * Index 2 is shared: getUrl reads it as a URL, while getAdress reads it as the street.
     */
    public static final int ADRESS_STREET = 2;
    public static final int ADRESS_NUMBER = 3;
    public static final int ADRESS_TTS = 4;

    // Casti adresy oddelene znakom '#'
    String source;

    public Adress() {}

    public Adress(String source) {
        this.source = source;
    }

    /**
     * Podla zadanych argumentov vrati cast adresy, casti oddelene medzerou " "
     * @param args = 0 -> krajina, 1 -> okres, 2 -> ulica alebo url, 3 -> cislo domu, 4 -> tts
     * @return Zvolene casti adresy, "" ak adresa chyba, text audiostopy ak obsahuje url
     */
    public String getAdress(int... args) {
        if (source==null)
            return "";

        if (containsUrl()) {
            return MyApp.mContext.getText(R.string.audiotrack).toString();
        }

        return parseAdress(args);
    }

    private String parseAdress(int... args) {
        // Predvolene: 1=okres, 2=ulica, 3=cislo
        if (args==null)
            args = new int[]{ADRESS_AREA, ADRESS_STREET, ADRESS_NUMBER};

        String adress = "";
        String[] splitted = source.split("#");

        for (int arg : args) {
            // Indexes past the split length are skipped, e.g. "SK#Area#Main#12" with the defaults
            // gives "Area Main 12", and index 4 adds nothing.
            if (splitted.length > arg)
                adress += splitted[arg] + " ";
        }

        adress = adress.trim();
        // Returns null, not "", when no selected part exists or all of them are blank.
        if (!adress.isEmpty())
            return adress;

        return null;
    }

    public String getTTS() {
        String adress = getAdress(ADRESS_TTS);

        if (adress==null || adress.trim().isEmpty())
            adress = getAdress(ADRESS_AREA, ADRESS_STREET, ADRESS_NUMBER);

        return adress;
    }

    public boolean containsUrl() {
        return source!=null && source.contains("http://");
    }

    public String getUrl() {
        return parseAdress(ADRESS_URL);
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    /**
     * Capitalizes the first letter of each space-separated word and lowercases the rest, e.g.
     * "nOVA ulica" becomes "Nova Ulica".
     */
    private String formatString(final String str) {
        if (str == null || str.trim().isEmpty())
            return "";

        String formatedString;
        String[] words = str.split(" ");

        formatedString = "";
        for (String subString : words) {
            String firstLetter = (subString.isEmpty()) ? "" : subString.substring(0, 1).toUpperCase();
            String theRestOfString = (subString.trim().length() > 1) ? subString.substring(1).toLowerCase() : "";
            formatedString += (formatedString.trim().isEmpty()) ? "" : " ";
            formatedString += firstLetter + theRestOfString;
        }

        return formatedString;
    }
}
