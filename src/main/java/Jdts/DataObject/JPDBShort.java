package Jdts.DataObject;

/**
 * Out-parameter that CSMSRqstr fills with a short.
 */
public class JPDBShort {
	/**
	 * Starts at 0 and keeps that until a call sets it.
	 */
	public short value;
}
