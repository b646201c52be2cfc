package ISPack;

import org.apache.log4j.Logger;

/**
 * Stand-in for the image server program that uses this library: of it NSMS needs only the logger
 * that CSMSRqstr writes its debug lines to.
 */
public class CImageServer {
	/**
	 * The logger is named after this class, so log4j settings for ISPack.CImageServer control
	 * these lines.
	 */
	public static Logger DebugLog = Logger.getLogger(CImageServer.class);
}
