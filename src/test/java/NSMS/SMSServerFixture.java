package NSMS;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Random;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.rules.TemporaryFolder;

import sms.SMSServer;

/**
 * Starts the stand-in SMS server in-process, with volumes VOL1 (type 0) and VOL2 (type 1) in a
 * temporary folder, and connects a CSMSRqstr to it before each test.
 */
public abstract class SMSServerFixture implements SMSfOpenMode {

	/**
	 * A class rule, so the folder outlives each test and holds the server's volumes for the whole
	 * class.
	 */
	@ClassRule
	public static TemporaryFolder dir = new TemporaryFolder();

	static SMSServer server;
	static short port;
	static File ini;
	/**
	 * JUnit makes a new instance per test, so each test gets its own client.
	 */
	final CSMSRqstr rqstr = new CSMSRqstr();

	@BeforeClass
	public static void startServer() throws IOException {
		port = freePort();
		ini = dir.newFile( "SMSServer.ini" );
		// getServerIniReturnsTheIniText compares the server's answer with this exact text.
		Files.writeString( ini.toPath(), "[Server]\nPort=" + port + "\nEncoding=ISO8859_1\n[Volumes]\nVOL1="
				+ volume( "VOL1" ) + ",0\nVOL2=" + volume( "VOL2" ) + ",1\n" );
		server = new SMSServer( ini );
		server.start();
	}

	@AfterClass
	public static void stopServer() throws IOException {
		server.close();
	}

	@Before
	public void connect() {
		// Throwing here puts the server's error text in the setup failure.
		if( rqstr.Connect( "localhost", port ) != 0 )
			throw new AssertionError( rqstr.m_errStr );
	}

	/** A port under 32768 (the client takes a short) where nothing listens. */
	static short freePort() {
		// Start from a random port between 20000 and 29999, below 32768, and step up until a bind
		// succeeds.
		for( int p = 20000 + new Random().nextInt( 10000 );; p++ ) {
			try( ServerSocket s = new ServerSocket( p, 50, InetAddress.getLoopbackAddress() ) ) {
				return (short) p;
			}
			catch( IOException e ) {
				// taken, try the next
			}
		}
	}

	static File volume( String label ) {
		return new File( dir.getRoot(), label );
	}

	static CSMSFileStruct file( String name, String vol, int mode, int offset, int size ) {
		CSMSFileStruct f = new CSMSFileStruct();
		f.SetAllAttributes( name, vol, mode, offset, size );
		return f;
	}

	/** Writes data to a new file name in VOL1 through the client. */
	CSMSFileStruct write( String name, byte[] data ) {
		// Create-always, so a name that is already there is overwritten.
		CSMSFileStruct f = file( name, "VOL1", SMS_FILE_CREATE_ALWAYS, 0, data.length );
		if( rqstr.WriteFile( f, data ) != 0 )
			throw new AssertionError( rqstr.m_errStr );
		return f;
	}
}
