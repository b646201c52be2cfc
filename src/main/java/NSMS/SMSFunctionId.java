package NSMS;

/**
 * Gränssnitt över funktioner i filminneskontrollern.
 */
interface SMSFunctionId {
	// 620 * 1024 bytes
	public static final int CHK_SIZE = 620 * 1024;

	/**
	 * Codes name the operation the server is asked to perform; the numbers must match the
	 * server's, so values must not be reused or renumbered.
	 */
	public static final int SMS_FAILED = -1;
	public static final int SMS_CON_CLOSE = 0;
	public static final int SMS_FILE_READ = 1;
	public static final int SMS_FILE_WRITE = 2;
	public static final int SMS_FILE_CHANGE_SIZE = 3;
	public static final int SMS_FILE_GET_SIZE = 4;
	public static final int SMS_FILE_COPY_CHUNK = 5;
	public static final int SMS_FILE_DELETE = 6;
	public static final int SMS_FILE_MOVE = 7;
	/**
	 * Not applicable. Return only page locations.
	 */
	public static final int SMS_FILE_GET_PAGE = 8;
	/**
	 * Returns a list of all available volumes.
	 */
	public static final int SMS_GET_VOLUME_LIST = 9;
	/**
	 * Returns parameters for the identified volume.
	 */
	public static final int SMS_GET_VOLUME_INFO = 10;
	/**
	 * Used by recovery process to send a command to all running file services
	 * informing them of the failure of a file controller.
	 */
	public static final int SMS_SET_RECOVERY_INFO = 11;
	/**
	 * Asks the File Services to return once their current recovery processing
	 * is complete. An ioBuf of data can be returned in the normal way.
	 */
	public static final int SMS_GET_RECOVERY_INFO = 12;
	/**
	 * Get last error info
	 */
	public static final int SMS_GET_LAST_ERROR_INFO = 13;
	/**
	 * Not applicable.
	 */
	public static final int SMS_FILE_GET_PAGE_RANGE = 14;
	/**
	 * Not applicable.
	 */
	public static final int SMS_LABEL_ADD = 15;
	/**
	 * Codes 16 to 19 have no description here; their names are the only guide to what they do.
	 */
	public static final int SMS_GET_COMPLETE_VOLUME_INFO = 16;
	public static final int SMS_GET_PN_LIST = 17;
	/**
	 * Hämtar en initialiseringsfil från filservern.
	 */
	public static final int SMS_GET_SERVER_INI = 18;
	public static final int SMS_FILE_GET_PDFPAGE = 19;
}
