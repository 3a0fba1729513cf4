package sk.quadevio.encryption;

import java.math.BigInteger;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Trieda zabezpecuje sifrovanie a desifrovanie licencneho
 * kluca. 
 */
public final class Encryption
{
    /** Sifrovaci kluc */
    private final BigInteger encryptionKey = new BigInteger("12345678901");
    
    /** Priznak, kde sa nejedna o obmedzenu licenciu, ale ide o licenciu
     * platnu donekonecna */
    public static final int UNLIMITED_DATE = 10000000;
    
    private long actualDate;
    
    private String decryptedNumber = null;
    
    /** Konstruktor
     * 
     * @param actualDate aktualny cas systemu v mili sekundach */
    public Encryption(long actualDate) {
        this.actualDate = actualDate;
    }
    
    public static void main(String[] args)
    {
        Encryption enc = new Encryption(new Date().getTime());
        
        try {
            // Zasifrujem licenciu
            String sifrovaAdresa = enc.encrypt("123456789012345", new Date(),
                    EncryptionConstants.FUNCTION_RECEIVE_MESSAGE);
            System.out.println("Kluc: " + sifrovaAdresa);
            
            // Desifrujem licenciu
            String povod = enc.decrypt("123456789012345", sifrovaAdresa);
            System.out.println("Povod: " + povod);
            
            // Ak je platna parsujem data
            if (enc.isLicenseValid()) {
                System.out.println("Prava: " + enc.parsePermissions());
                
                DateFormat format = new SimpleDateFormat("dd.MM.yyyy");
                System.out.println("Platnost: " + format.format(enc.parseDate()));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }        
    }

    public boolean checkLicense(String imei, String licenseKey, long date) {
        try {
            setActualDate(date);
            decrypt(imei, licenseKey);
        } 
        catch (Exception e) {
            return false;
        }
        
        return isLicenseValid() && !isDateExpired();
    }
        
    /** Metoda zasifruje licencne cislo z danych udajov
     * 
     * @param imei imei cislo telefonu ako retezec
     * @param datePlatnosti datum platnosti licencie alebo <code>null</code> 
     * v pripade neobmedzenej platnosti
     * @param funkcie povolene funkcie
     * @return licencny kluc v 36 sustave
     * @throws Exception ak prazdne alebo neplatny format IMEI */
    public String encrypt(String imei, Date datePlatnosti, long funkcie) throws Exception
    {
        if (imei.trim().isEmpty())
            throw new Exception("Musíte zadat IMEI číslo");        
        
        // Konverzia imei
        BigInteger biImei;
        try {
            biImei = new BigInteger(imei); 
        }
        catch (NumberFormatException nfe) {
            throw new Exception("Neplatný formát čísla IMEI: " + imei);
        }
                
        // Datum platnosti
        String tmp;
        DateFormat format = new SimpleDateFormat("yyyyMMdd");

        tmp = datePlatnosti == null ? String.valueOf(UNLIMITED_DATE) : format.format(datePlatnosti);
        
        // Funkcie
        tmp += funkcie;
        
        // Skontrolujem cislo
        new BigInteger(tmp);
                
        // Sucet
        char[] pole = tmp.toCharArray();
        int sum = 0;
        
        for (char cislo : pole)
            sum += Integer.parseInt(String.valueOf(cislo));
        
        // Kontrolny sucet
        tmp += new DecimalFormat("000").format(sum);
        
        BigInteger biZasifrovane = new BigInteger(tmp).xor(encryptionKey);
        
        // Vysledok chcem v 36 sustave
        return biImei.xor(biZasifrovane).toString(36).toUpperCase(); 
    }
    
    /** Metoda desifruje licencne cislo
     * 
     * @param imei IMEI cislo telefonu
     * @param licensnyKluc CPT licencny kluc
     * @return desifrovane cislo
     * @throws Exception ak nastane chyba pri konverzii IMEI alebo licencneho klucu */
    public String decrypt(String imei, String licensnyKluc) throws Exception {
    	decryptedNumber = null;
        if (imei.trim().isEmpty())
            throw new Exception("POZOR: Neplatné IMEI číslo");
        
        if (licensnyKluc == null || licensnyKluc.trim().isEmpty())
            throw new Exception("POZOR: Neplatný licenčný kľúč");
                
        // Konverzia imei
        BigInteger biImei;
        try {
            biImei = new BigInteger(imei); 
        }
        catch (NumberFormatException nfe) {
            throw new Exception("POZOR: Neplatný formát čísla IMEI: " + imei);
        }
        
        // Konverzia licencneho kluca
        BigInteger biLicencnyKluc;
        try {
            biLicencnyKluc = new BigInteger(licensnyKluc, 36); 
        }
        catch (NumberFormatException nfe) {
            throw new Exception("POZOR: Neplatný formát kľúča: " + licensnyKluc);
        }
        
        // IMEI xor Licencny kluc
        BigInteger biZasifrovana = biImei.xor(biLicencnyKluc);
        
        // XOR so sifrovacim klucom
        decryptedNumber = biZasifrovana.xor(encryptionKey).toString();

        return decryptedNumber;
    }
    
    public boolean isLicenseValid() {
    	if (decryptedNumber == null) return false;
    	
        // Poslednych 3 cislice predstavuju kontrolny sucet
        int kscislo = Integer.parseInt(decryptedNumber.substring(decryptedNumber.length() - 3));
        
        // Vytiahnem cislo bez kontrolneho suctu
        String cislo = decryptedNumber.substring(0, decryptedNumber.length() - 3);
        
        // Sucet
        char[] pole = cislo.toCharArray();
        int sum = 0;
        
        for (char cislico : pole)
            sum += Integer.parseInt(String.valueOf(cislico));
        
        return kscislo == sum;        
    }
    
    @SuppressWarnings("boxing")
    public boolean hasPermission(long permissions) {
    	try {
	        long per = parsePermissions();
	        
	        return isLicenseValid() && (per & permissions) == permissions;
    	}
    	catch (Exception e) {
    		return false;
    	}
    }
    
    /** Dekoduje CPT licencne cislo a vrati zakodoane opravnenia na dane funkcie,
     * ak cislo nie je desifrovane alebo nesedi kontrolny sucet, vyhodi sa vynimka
     * 
     * @return zakodovane prava na funkcie, 1 povoluje dane menu, 0 nie
     * @throws Exception
     * @see EncryptionConstants#MENU_BUSY
     * @see EncryptionConstants#MENU_COMPOSE_MESSAGE
     * @see EncryptionConstants#MENU_DISPATCHERS
     * @see EncryptionConstants#MENU_JOBS
     * @see EncryptionConstants#MENU_MESSAGES
     * @see EncryptionConstants#MENU_NAVIGATION
     * @see EncryptionConstants#MENU_ORDERS
     * @see EncryptionConstants#MENU_PREFERENCES
     * @see EncryptionConstants#MENU_STANDS */
    public long parsePermissions() throws Exception
    {
    	if (decryptedNumber == null)
    		throw new Exception("Desifrovane cislo je null. Musite zavolat metodu decrypt()");
    	
    	if (!isLicenseValid()) throw new Exception("Neplatny kontrolny sucet");
    	
        // Vytiahnem cislo medzi datumom a kontrolnym suctom
        return Integer.parseInt(decryptedNumber.substring(8, decryptedNumber.length() - 3));
    }
          
    /** Dekoduje CPT licencne cislo a vrati datum platnosti v podobe mili sekund,
     * ak je vysledok <code>-1</code> tak je licencia platna navzdy
     * 
     * @return datum platnosti v mili sekundach alebo <code>-1</code>
     * @throws Exception, ak nastane chyba pri konverzii alebo validacii */
    public long parseDate() throws Exception {
    	if (decryptedNumber == null)
    		throw new Exception("Desifrovane cislo je null");
    	
    	if (!isLicenseValid()) throw new Exception("Neplatny kontrolny sucet");
    	
        int ISOLDatum = Integer.parseInt(decryptedNumber.substring(0, 8));
        
        if (ISOLDatum == UNLIMITED_DATE)
            return -1;
        
        int rok = Integer.parseInt(decryptedNumber.substring(0, 4));
        int mesiac = Integer.parseInt(decryptedNumber.substring(4, 6));
        int den = Integer.parseInt(decryptedNumber.substring(6, 8));

        Calendar calendar = Calendar.getInstance();
        
        calendar.set(rok, mesiac - 1, den, 23, 59);        
        
        return calendar.getTimeInMillis();
    }    
    
    public String parseDate(String format, String neobmedzeneString) throws Exception
    {
        DateFormat dateFormat = new SimpleDateFormat(format);
        
        if (parseDate() == -1)
            return neobmedzeneString;

        return dateFormat.format(parseDate());        
    }
    
    public boolean isDateExpired() {
    	if (getTimeRemaining() == -1) return false;
    	else return getTimeRemaining() == 0;
    }
    
    public long getTimeRemaining() {
    	try {
	    	long expired = parseDate();
	        
	        if (expired == -1) return -1;
	        
	        if (expired - actualDate <= 0) return 0;
	        
			return expired - actualDate;
    	}
    	catch (Exception e) {
    		return 0;
    	}
    }
    
    public void setActualDate(long actualDate) {
    	this.actualDate = actualDate;
    }
}
