import java.util.Vector;

import org.apache.log4j.BasicConfigurator;

import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import NSMS.CSMSFileStruct;
import NSMS.CSMSRqstr;
import NSMS.SMSVolumeInfo;
import NSMS.SMSfOpenMode;

/**
 * A short example of NSMS: connects to an SMS server (by default the stand-in of stubs/ on this
 * machine), writes a file to a volume, reads it back and lists the volumes.
 * Arguments: [address [port]], default 127.0.0.1 5566.
 */
public class SMSClientExample {

	public static void main( String[] args ) throws Exception {
		// CSMSRqstr's debug lines go to CImageServer.DebugLog: show them on the console
		BasicConfigurator.configure();

		String address = args.length > 0 ? args[0] : "127.0.0.1";
		// A port above 32767 makes Short.parseShort throw NumberFormatException, so only ports up
		// to 32767 can be given here.
		short port = Short.parseShort( args.length > 1 ? args[1] : "5566" );
		CSMSRqstr rqstr = new CSMSRqstr();
		int status = rqstr.Connect( address, port );
		System.out.println( "Connect: " + status + " " + rqstr.m_errStr );

		// ISO8859_1 gives one byte per character, so data.length is both the character count and
		// the byte count sent as the file size.
		byte[] data = "Hello from NSMS".getBytes( "ISO8859_1" );
		CSMSFileStruct file = new CSMSFileStruct();
		file.SetAllAttributes( "example.txt", "VOL1", SMSfOpenMode.SMS_FILE_CREATE_ALWAYS, 0, data.length );
		status = rqstr.WriteFile( file, data );
		System.out.println( "WriteFile: " + status + " " + rqstr.m_errStr );

		JPDBString text = new JPDBString();
		// The same struct is reused: offset 0 and size data.length read back exactly what was
		// written.
		status = rqstr.ReadFile( file, text );
		System.out.println( "ReadFile: " + status + " " + rqstr.m_errStr + " text: " + text.value );

		JPDBShort count = new JPDBShort();
		Vector volumes = new Vector();
		status = rqstr.GetVolumeList( count, volumes );
		System.out.println( "GetVolumeList: " + status + " " + rqstr.m_errStr + " volumes: " + count.value );
		for( Object o : volumes ) {
			SMSVolumeInfo v = (SMSVolumeInfo) o;
			System.out.println( "  " + v.label + " type " + v.volumeType + " free sectors " + v.freeSpace );
		}

		System.out.println( "Disconnect: " + rqstr.Disconnect() );
	}
}
