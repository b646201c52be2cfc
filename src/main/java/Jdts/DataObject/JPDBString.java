package Jdts.DataObject;

/**
 * Out-parameter that CSMSRqstr fills with a String.
 */
public class JPDBString {
	/**
	 * Stays null until a call sets it.
	 */
	public String value;
}
