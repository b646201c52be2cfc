package NSMS;

/**
 * Volume types and result codes shared by the NSMS classes.
 */
public interface SMSConst {
		
	public static final int SMS_VOL_TYPE_DELAYED   = 0x0000; // Delayed writing volume
    public static final int SMS_VOL_TYPE_IMMEDIATE = 0x0001; // Immediate writing volume

	//Errorcodes
    public static final int SMS_SUCCESS = 0;
}
