package Jdts.DataObject;

/**
 * Out-parameter that CSMSRqstr fills with an int.
 */
public class JPDBInteger {
	/**
	 * Starts at 0 and keeps that until a call sets it.
	 */
	public int value;
}
