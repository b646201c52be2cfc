package NSMS;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.junit.Test;

import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBString;

/** The file requests (ids 1 to 7) and their error paths, through CSMSRqstr against the stand-in. */
public class SMSFileRequestsTest extends SMSServerFixture {

	/**
	 * é is a single byte in ISO-8859-1, so these 12 characters are 12 bytes and byte offsets match
	 * character offsets: bytes 1 to 4 are "afé ", and bytes 5 to 11 are "au lait".
	 */
	static final byte[] CAFE = "café au lait".getBytes( StandardCharsets.ISO_8859_1 );

	/**
	 * Reads the file straight from the volume directory, so a write is checked without relying on
	 * ReadFile.
	 */
	static byte[] onDisk( String vol, String name ) throws IOException {
		return Files.readAllBytes( new File( volume( vol ), name ).toPath() );
	}

	@Test
	public void eachConnectOverloadConnectsAndDisconnects() throws IOException {
		// The fixture has already connected, so this disconnects first and lets each overload
		// below open its own connection.
		assertEquals( 0, rqstr.Disconnect() );
		assertEquals( 0, rqstr.Connect( "localhost", port, "ISO8859_1" ) );
		write( "connect3.txt", CAFE );
		assertEquals( 0, rqstr.Disconnect() );
		assertEquals( 0, rqstr.Connect( "localhost", port, "ISO8859_1", 5000, 10, 3, false ) );
		write( "connect7.txt", CAFE );
		assertEquals( 0, rqstr.Disconnect() );
		// Only the last file is read back; the earlier write is shown to have worked by write not
		// throwing.
		assertArrayEquals( CAFE, onDisk( "VOL1", "connect7.txt" ) );
	}

	@Test
	public void writeThenReadInBothForms() throws IOException {
		CSMSFileStruct f = write( "cafe.txt", CAFE );
		assertArrayEquals( CAFE, onDisk( "VOL1", "cafe.txt" ) );

		JPDBString text = new JPDBString();
		assertEquals( 0, rqstr.ReadFile( f, text ) );
		assertEquals( "café au lait", text.value );

		byte[] part = new byte[4];
		// Offset 1 and size 4 take bytes 1 to 4 of the 12, which decode to "afé ".
		assertEquals( 0, rqstr.ReadFile( file( "cafe.txt", "VOL1", SMS_FILE_OPEN_EXISTING, 1, 4 ), part ) );
		assertEquals( "afé ", new String( part, StandardCharsets.ISO_8859_1 ) );
	}

	@Test
	public void getFileSize() {
		CSMSFileStruct f = write( "size.txt", CAFE );
		JPDBInteger size = new JPDBInteger();
		assertEquals( 0, rqstr.GetFileSize( f, size ) );
		assertEquals( CAFE.length, size.value );
	}

	@Test
	public void changeFileSize() throws IOException {
		CSMSFileStruct f = write( "resize.txt", CAFE );
		f.m_nOpenMode = SMS_FILE_OPEN_EXISTING;
		assertEquals( 0, rqstr.ChangeFileSize( f, 4 ) );
		// Cutting to 4 bytes keeps c, a, f and the one-byte é.
		assertEquals( "café", new String( onDisk( "VOL1", "resize.txt" ), StandardCharsets.ISO_8859_1 ) );
	}

	@Test
	public void copyFileChunk() throws IOException {
		write( "copysrc.txt", CAFE );
		// The source chunk is offset 5, size 7 of VOL1, which is "au lait"; the destination is a
		// new file at offset 0 in VOL2.
		assertEquals( 0, rqstr.CopyFileChunk( file( "copysrc.txt", "VOL1", 0, 5, 7 ),
				file( "copydst.txt", "VOL2", SMS_FILE_CREATE_NEW, 0, 0 ) ) );
		assertEquals( "au lait", new String( onDisk( "VOL2", "copydst.txt" ), StandardCharsets.ISO_8859_1 ) );
	}

	@Test
	public void moveFile() throws IOException {
		CSMSFileStruct src = write( "movesrc.txt", CAFE );
		assertEquals( 0, rqstr.MoveFile( src, file( "movedst.txt", "VOL2", SMS_FILE_CREATE_ALWAYS, 0, 0 ) ) );
		assertFalse( new File( volume( "VOL1" ), "movesrc.txt" ).exists() );
		assertArrayEquals( CAFE, onDisk( "VOL2", "movedst.txt" ) );
	}

	@Test
	public void deleteFile() {
		CSMSFileStruct f = write( "delete.txt", CAFE );
		assertEquals( 0, rqstr.DeleteFile( f ) );
		assertFalse( new File( volume( "VOL1" ), "delete.txt" ).exists() );
	}

	@Test
	public void requestOnMissingFileCarriesServersStatusAndText() {
		JPDBInteger size = new JPDBInteger();
		int status = rqstr.GetFileSize( file( "missing.txt", "VOL1", 0, 0, 0 ), size );
		assertNotEquals( 0, status );
		assertEquals( "SMS[GetFileSize] Err Msg: No such file: VOL1/missing.txt", rqstr.m_errStr );
		// Both failures are the missing file, so the status is the same, while m_errStr names the
		// request that failed.
		assertEquals( status, rqstr.DeleteFile( file( "missing.txt", "VOL1", 0, 0, 0 ) ) );
		assertEquals( "SMS[DeleteFile] Err Msg: No such file: VOL1/missing.txt", rqstr.m_errStr );
	}

	@Test
	public void createNewOnExistingFileIsRefusedAndChangesNothing() throws IOException {
		write( "exists.txt", CAFE );
		byte[] other = "other".getBytes( StandardCharsets.ISO_8859_1 );
		assertNotEquals( 0, rqstr.WriteFile( file( "exists.txt", "VOL1", SMS_FILE_CREATE_NEW, 0, other.length ), other ) );
		assertTrue( rqstr.m_errStr, rqstr.m_errStr.contains( "File exists: VOL1/exists.txt" ) );
		assertArrayEquals( CAFE, onDisk( "VOL1", "exists.txt" ) );
		// the refused data was never sent, so the connection stays in step
		JPDBInteger size = new JPDBInteger();
		assertEquals( 0, rqstr.GetFileSize( file( "exists.txt", "VOL1", 0, 0, 0 ), size ) );
		assertEquals( CAFE.length, size.value );
	}

	@Test
	public void connectWhereNothingListensIsRefused() {
		CSMSRqstr other = new CSMSRqstr();
		// freePort gives a port where nothing listens; only the start of m_errStr is fixed, the
		// rest can differ.
		assertEquals( -1, other.Connect( "localhost", freePort() ) );
		assertTrue( other.m_errStr, other.m_errStr.startsWith( "SMS[Connect] Err Msg: Connection refused" ) );
	}

	@Test
	public void logFileThatCannotBeOpenedLeavesTheErrorPathWorking() {
		// a folder where writeToFile opens SMSClient.Log; a log already there is kept aside
		File log = new File( "SMSClient.Log" ), kept = new File( "SMSClient.Log.kept" );
		// renameTo reports whether a log was there, so the finally block puts one back only in
		// that case.
		boolean had = log.renameTo( kept );
		// The assert makes sure the directory really exists, so that opening the log really fails.
		assertTrue( log.mkdir() );
		try {
			CSMSRqstr other = new CSMSRqstr();
			assertEquals( -1, other.Connect( "localhost", freePort() ) );
			assertTrue( other.m_errStr, other.m_errStr.startsWith( "SMS[Connect] Err Msg: Connection refused" ) );
		}
		finally {
			// The directory is empty, so delete removes it.
			log.delete();
			if( had )
				kept.renameTo( log );
		}
	}

	@Test
	public void callAfterDisconnectReconnects() {
		assertEquals( 0, rqstr.Disconnect() );
		// write throws unless the request succeeds, so the client must connect again by itself
		// after Disconnect.
		write( "reconnect.txt", CAFE );
	}

	/** A server on a free port that adds each connection it accepts to accepted and hands it to answer. */
	static ServerSocket fakeServer( List<Socket> accepted, Consumer<Socket> answer ) throws IOException {
		// Binds on the loopback address only, at a port where nothing listened a moment before.
		ServerSocket server = new ServerSocket( freePort(), 50, InetAddress.getLoopbackAddress() );
		Thread t = new Thread( () -> {
			try {
				while( true ) {
					Socket s = server.accept();
					// Each connection is counted before answer runs, so it is counted even when
					// answer blocks or does nothing.
					accepted.add( s );
					answer.accept( s );
				}
			}
			catch( IOException e ) {
				// closed
			}
		} );
		// A daemon thread, so the accept loop never keeps the JVM running; closing the socket ends
		// it through the IOException.
		t.setDaemon( true );
		t.start();
		return server;
	}

	@Test
	public void readFromServerThatNeverAnswersTimesOutAfterRetries() throws Exception {
		List<Socket> accepted = new CopyOnWriteArrayList<>();
		// The answer does nothing, so each request is read by nobody and never answered.
		try( ServerSocket silent = fakeServer( accepted, s -> {} ) ) {
			CSMSRqstr client = new CSMSRqstr();
			// Connect succeeds because the socket accepts; only the later request finds no reply.
			assertEquals( 0, client.Connect( "localhost", (short) silent.getLocalPort(), "ISO8859_1", 200, 10, 3, false ) );
			assertEquals( -1, client.ReadFile( file( "a.txt", "VOL1", 0, 0, 4 ), new byte[4] ) );
			assertEquals( "SMS[ReadFile - Operation timed out]", client.m_errStr );
			// accepted counts every connection the client opened, Connect's included; the test
			// expects three, the same number as the sixth Connect argument.
			assertEquals( 3, accepted.size() );
		}
	}

	@Test
	public void writeWhoseFinalStatusNeverComesTimesOutAfterRetries() throws Exception {
		List<Socket> accepted = new CopyOnWriteArrayList<>();
		// takes each write's data but holds back its final status, up to the tenth connection
		try( ServerSocket slow = fakeServer( accepted, s -> {
			try {
				DataInputStream in = new DataInputStream( s.getInputStream() );
				DataOutputStream out = new DataOutputStream( s.getOutputStream() );
				// Reads request 2 in the order readStruct does: the id, the length-prefixed name
				// and volume, then mode and offset as 4 bytes each, then the size.
				in.readShort();
				in.skipNBytes( in.readShort() );
				in.skipNBytes( in.readShort() );
				in.skipNBytes( 8 );
				int size = in.readInt();
				// The first zero is the go-ahead, so the client sends its data, which is then read
				// and dropped.
				out.writeInt( 0 );
				in.skipNBytes( size );
				// The count includes the current connection; it never reaches 10 here, so the
				// final status never arrives.
				if( accepted.size() >= 10 )
					out.writeInt( 0 );
			}
			catch( IOException e ) {
				// the client gave up on this connection
			}
		} ) ) {
			CSMSRqstr client = new CSMSRqstr();
			assertEquals( 0, client.Connect( "localhost", (short) slow.getLocalPort(), "ISO8859_1", 200, 10, 3, false ) );
			assertEquals( -1, client.WriteFile( file( "a.txt", "VOL1", SMS_FILE_CREATE_ALWAYS, 0, 4 ), CAFE ) );
			assertEquals( "SMS[WriteFile - Operation timed out]", client.m_errStr );
			assertEquals( 3, accepted.size() );
		}
	}
}
