/*
 * Defines bit flags for the rights packed into a license key. Every value here is a distinct power
 * of two, so a set of rights is their bitwise OR, and Encryption.hasPermission tests it by
 * masking.
 */
package sk.quadevio.encryption;

/** Konstatny kodovaneho cisla */
public class EncryptionConstants
{
    public static final int MENU_PREFERENCES = 1;
    public static final int MENU_JOBS = 2;
    public static final int MENU_NAVIGATION = 4;
    public static final int MENU_BUSY = 8;
    public static final int MENU_DISPATCHERS = 16;    
    public static final int MENU_STANDS = 32;
    public static final int MENU_MESSAGES = 64;    
    public static final int MENU_ORDERS = 128;        
    /**
     * This skips 256 and 512, which the function flags below use.
     */
    public static final int MENU_COMPOSE_MESSAGE = 1024;
    
    /** FUNKCIA PRIJIMANIA SPRAV */
    public static final int FUNCTION_RECEIVE_MESSAGE = 1 << 9;
    
    /** FUNKCIA TEXT TO SPEECH */
    public static final int FUNCTION_TTS = 1 << 8;
}
