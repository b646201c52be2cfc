/*
 * Open-mode constants for file requests. The creation values use bits 16–18 and the share and
 * copy/move flags use the low byte, so the two groups never overlap.
 */
package NSMS;

public interface SMSfOpenMode {
	public static final int SMS_FILE_CREATE_NEW        = 0x10000; 
	public static final int SMS_FILE_CREATE_ALWAYS     = 0x20000;
	public static final int SMS_FILE_OPEN_EXISTING     = 0x30000;
	public static final int SMS_FILE_OPEN_ALWAYS       = 0x40000;
	public static final int SMS_FILE_TRUNCATE_EXISTING = 0x50000;

	public static final int SMS_FILE_SHARE_READ         = 0x01;
	public static final int SMS_FILE_SHARE_WRITE        = 0x02;
	/**
	 * Equals SMS_FILE_SHARE_READ | SMS_FILE_SHARE_WRITE (0x01 | 0x02).
	 */
	public static final int SMS_FILE_SHARED_WRITE_READ  = 0x03;
	public static final int SMS_FILE_COPY_FLAG          = 0x08;
	public static final int SMS_FILE_MOVE_FLAG          = 0x09;
}
