/*
 * Stand-in for the SMS storage server, which can't be had here. It answers the requests that
 * NSMS.CSMSRqstr sends, as shared/sms-protocol.md reads them off the client, and does their work on
 * the volume directories named in its ini file. One thread serves each connection.
 * Start: java sms.SMSServer [ini file], default stubs/SMSServer.ini.
 */
package sms;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;

public class SMSServer {

	// Error statuses, one per kind.
	static final int ERR_UNKNOWN_VOLUME = 1;
	static final int ERR_NO_FILE = 2;
	static final int ERR_FILE_EXISTS = 3;
	static final int ERR_OUTSIDE = 4;
	static final int ERR_NO_RECOVERY = 5;
	static final int ERR_LABEL_EXISTS = 6;
	static final int ERR_IO = 7;

	/** A request that failed: its status and the text that request 13 answers for it. */
	static class SMSError extends Exception {
		final int code;

		SMSError( int code, String text ) {
			super( text );
			this.code = code;
		}
	}

	/** A file as CSMSFileStruct.SendCSMSFileStruct sends it. */
	static class FileStruct {
		String name, volume;
		int mode, offset, size;
	}

	static class Volume {
		final File dir;
		final short type;

		Volume( File dir, short type ) {
			this.dir = dir;
			this.type = type;
		}
	}

	final byte[] iniText;
	final String encoding;
	final Map<String, Volume> volumes = new LinkedHashMap<>();
	final ServerSocket serverSocket;
	/** Site recovery info by name, kept while the server runs. */
	final Map<String, byte[]> recovery = new ConcurrentHashMap<>();

	public SMSServer( File ini ) throws IOException {
		iniText = Files.readAllBytes( ini.toPath() );
		String enc = "ISO8859_1", section = "";
		int port = 0;
		for( String line : new String( iniText, StandardCharsets.ISO_8859_1 ).split( "\r?\n" ) ) {
			line = line.trim();
			if( line.isEmpty() || line.startsWith( ";" ) )
				continue;
			if( line.startsWith( "[" ) ) {
				section = line;
				continue;
			}
			String key = line.substring( 0, line.indexOf( '=' ) ).trim();
			String value = line.substring( line.indexOf( '=' ) + 1 ).trim();
			if( section.equals( "[Server]" ) && key.equals( "Port" ) )
				port = Integer.parseInt( value );
			else if( section.equals( "[Server]" ) && key.equals( "Encoding" ) )
				enc = value;
			else if( section.equals( "[Volumes]" ) ) {
				String[] dirAndType = value.split( "," );
				addVolume( key, new File( dirAndType[0].trim() ), Short.parseShort( dirAndType[1].trim() ) );
			}
		}
		encoding = enc;
		serverSocket = new ServerSocket( port, 50, InetAddress.getLoopbackAddress() );
	}

	void addVolume( String label, File dir, short type ) throws IOException {
		if( !dir.isDirectory() && !dir.mkdirs() )
			throw new IOException( "Cannot make volume directory " + dir );
		volumes.put( label, new Volume( dir, type ) );
	}

	/** Accepts connections until the server socket is closed. */
	public void run() {
		try {
			while( true ) {
				Socket socket = serverSocket.accept();
				Thread t = new Thread( () -> serve( socket ) );
				t.setDaemon( true );
				t.start();
			}
		}
		catch( IOException e ) {
			// closed
		}
	}

	/** Runs the server in a background thread. */
	public void start() {
		Thread t = new Thread( this::run );
		t.setDaemon( true );
		t.start();
	}

	public void close() throws IOException {
		serverSocket.close();
	}

	public static void main( String[] args ) throws IOException {
		SMSServer server = new SMSServer( new File( args.length > 0 ? args[0] : "stubs/SMSServer.ini" ) );
		System.out.println( "SMS stand-in server listening on port " + server.serverSocket.getLocalPort() );
		server.run();
	}

	/** One connection: requests until end of stream. */
	void serve( Socket socket ) {
		Map<Integer, String> lastErrors = new HashMap<>();
		try( Socket s = socket ) {
			DataInputStream in = new DataInputStream( new BufferedInputStream( s.getInputStream() ) );
			DataOutputStream out = new DataOutputStream( new BufferedOutputStream( s.getOutputStream() ) );
			while( true ) {
				short id;
				try {
					id = in.readShort();
				}
				catch( EOFException e ) {
					return;
				}
				if( id == 13 ) {
					String text = lastErrors.get( in.readInt() );
					writeBytes( out, text == null ? new byte[0] : text.getBytes( encoding ) );
					out.flush();
					continue;
				}
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				int status = 0;
				try {
					handle( id, s, in, out, new DataOutputStream( body ) );
				}
				catch( SMSError e ) {
					status = e.code;
					lastErrors.put( e.code, e.getMessage() );
				}
				out.writeInt( status );
				if( status == 0 )
					body.writeTo( out );
				out.flush();
			}
		}
		catch( IOException e ) {
			// the connection is gone
		}
	}

	/**
	 * Reads the request with this id and does its work, writing what follows a 0 status to reply.
	 * The failure of a file operation is an SMSError; an IOException is the connection's.
	 */
	void handle( short id, Socket socket, DataInputStream in, DataOutputStream out, DataOutputStream reply )
			throws IOException, SMSError {
		switch( id ) {
			case 1: {
				FileStruct f = readStruct( in );
				reply.write( readRange( f ) );
				break;
			}
			case 2: {
				FileStruct f = readStruct( in );
				File file = open( f );
				out.writeInt( 0 );
				out.flush();
				byte[] data = new byte[f.size];
				in.readFully( data );
				writeAt( file, f.offset, data );
				break;
			}
			case 3: {
				FileStruct f = readStruct( in );
				int size = in.readInt();
				try( RandomAccessFile raf = new RandomAccessFile( open( f ), "rw" ) ) {
					raf.setLength( size );
				}
				catch( IOException e ) {
					throw ioError( e );
				}
				break;
			}
			case 4: {
				FileStruct f = readStruct( in );
				reply.writeInt( (int) existing( f ).length() );
				break;
			}
			case 5: {
				FileStruct f = readStruct( in ), dest = readStruct( in );
				if( f.size == 0 )
					f.size = (int) ( existing( f ).length() - f.offset );
				byte[] data = readRange( f );
				writeAt( open( dest ), dest.offset, data );
				break;
			}
			case 6: {
				FileStruct f = readStruct( in );
				if( !existing( f ).delete() )
					throw new SMSError( ERR_IO, "I/O failure: cannot delete " + f.volume + "/" + f.name );
				break;
			}
			case 7: {
				FileStruct f = readStruct( in ), dest = readStruct( in );
				File src = existing( f );
				try {
					Files.move( src.toPath(), open( dest ).toPath(), StandardCopyOption.REPLACE_EXISTING );
				}
				catch( IOException e ) {
					throw ioError( e );
				}
				break;
			}
			case 8:
			case 14:
			case 19: {
				FileStruct f = readStruct( in );
				short first = in.readShort(), second = in.readShort();
				Short toRetrieve = id == 14 ? thirdShort( socket, in ) : null;
				if( id == 19 ) {
					pdfPages( f, first, first + second - 1, reply );
					break;
				}
				byte[] doc = readWhole( f );
				List<int[]> pages = pages( doc );
				if( toRetrieve != null ) {
					// GetPageChkRange: "page offset length" for each asked page
					StringBuilder text = new StringBuilder();
					for( int p = first; p < first + toRetrieve; p++ ) {
						int[] page = page( pages, p, p, f );
						text.append( p ).append( ' ' ).append( page[0] ).append( ' ' ).append( page[1] ).append( '\n' );
					}
					byte[] b = text.toString().getBytes( encoding );
					reply.writeInt( b.length );
					reply.write( b );
					break;
				}
				int last = id == 8 ? first + second - 1 : second;
				int from = page( pages, first, last, f )[0];
				int[] end = page( pages, last, last, f );
				int length = end[0] + end[1] - from;
				reply.writeInt( length );
				reply.write( doc, from, length );
				break;
			}
			case 9: {
				synchronized( volumes ) {
					reply.writeShort( volumes.size() );
					for( String label : volumes.keySet() )
						writeVolume( reply, label );
				}
				break;
			}
			case 10: {
				writeVolume( reply, readString( in ) );
				break;
			}
			case 11: {
				String name = readString( in );
				byte[] data = new byte[in.readShort()];
				in.readFully( data );
				recovery.put( name, data );
				break;
			}
			case 12: {
				String name = readString( in );
				byte[] data = recovery.get( name );
				if( data == null )
					throw new SMSError( ERR_NO_RECOVERY, "No such recovery name: " + name );
				writeBytes( reply, data );
				break;
			}
			case 15: {
				String label = readString( in ), path = readString( in );
				synchronized( volumes ) {
					if( volumes.containsKey( label ) )
						throw new SMSError( ERR_LABEL_EXISTS, "Label exists: " + label );
					try {
						addVolume( label, new File( path ), (short) 0 );
					}
					catch( IOException e ) {
						throw ioError( e );
					}
				}
				break;
			}
			case 16: {
				String label = readString( in );
				writeVolume( reply, label );
				writeBytes( reply, volume( label ).dir.getAbsolutePath().getBytes( encoding ) );
				break;
			}
			case 17: {
				// Each name is looked for in the volume that its path names, or in every volume
				// when that is empty; names not found are left out.
				ByteArrayOutputStream found = new ByteArrayOutputStream();
				DataOutputStream list = new DataOutputStream( found );
				short count = 0;
				for( short i = in.readShort(); i > 0; i-- ) {
					String name = readString( in ), label = readString( in );
					synchronized( volumes ) {
						for( Map.Entry<String, Volume> v : volumes.entrySet() ) {
							File file = new File( v.getValue().dir, name );
							if( ( label.isEmpty() || label.equals( v.getKey() ) ) && file.isFile() ) {
								writeBytes( list, name.getBytes( encoding ) );
								writeBytes( list, file.getAbsolutePath().getBytes( encoding ) );
								count++;
								break;
							}
						}
					}
				}
				reply.writeShort( count );
				found.writeTo( reply );
				break;
			}
			case 18: {
				writeBytes( reply, iniText );
				break;
			}
			default:
				throw new IOException( "Unknown request id " + id );
		}
	}

	/**
	 * Id 14 comes with two shorts from FetchPageRange and with three from GetPageChkRange. The
	 * client sends its whole request at once, so a third short that does not come soon never will.
	 */
	static Short thirdShort( Socket socket, DataInputStream in ) throws IOException {
		if( in.available() >= 2 )
			return in.readShort();
		socket.setSoTimeout( 300 );
		try {
			return in.readShort();
		}
		catch( SocketTimeoutException e ) {
			return null;
		}
		finally {
			socket.setSoTimeout( 0 );
		}
	}

	/** A document's pages, the parts between form feeds: the offset and length of each. */
	static List<int[]> pages( byte[] doc ) {
		List<int[]> pages = new ArrayList<>();
		int start = 0;
		for( int i = 0; i <= doc.length; i++ ) {
			if( i == doc.length || doc[i] == 0x0C ) {
				pages.add( new int[] { start, i - start } );
				start = i + 1;
			}
		}
		return pages;
	}

	/** Page no of a document, numbered from 1, where no up to last must be pages of it. */
	static int[] page( List<int[]> pages, int no, int last, FileStruct f ) throws SMSError {
		checkPages( pages.size(), no, last, f );
		return pages.get( no - 1 );
	}

	/** Pages first to last, numbered from 1, must be among the count pages of f. */
	static void checkPages( int count, int first, int last, FileStruct f ) throws SMSError {
		if( first < 1 || last < first || last > count )
			throw new SMSError( ERR_OUTSIDE, "Outside the pages: " + f.volume + "/" + f.name + " has "
					+ count + " pages, asked for " + first + " to " + last );
	}

	byte[] readWhole( FileStruct f ) throws SMSError {
		try {
			return Files.readAllBytes( existing( f ).toPath() );
		}
		catch( IOException e ) {
			throw ioError( e );
		}
	}

	/** Writes pages first to last of a PDF file to reply as a new PDF: an int length and the bytes. */
	void pdfPages( FileStruct f, int first, int last, DataOutputStream reply ) throws SMSError {
		File file = existing( f );
		try( PDDocument doc = Loader.loadPDF( file ); PDDocument part = new PDDocument() ) {
			checkPages( doc.getNumberOfPages(), first, last, f );
			for( int p = first; p <= last; p++ )
				part.importPage( doc.getPage( p - 1 ) );
			ByteArrayOutputStream pdf = new ByteArrayOutputStream();
			part.save( pdf );
			reply.writeInt( pdf.size() );
			pdf.writeTo( reply );
		}
		catch( IOException e ) {
			throw ioError( e );
		}
	}

	/** A volume as SMSVolumeInfo.RecvVolInfo reads it; free space in 512-byte sectors. */
	void writeVolume( DataOutputStream reply, String label ) throws IOException, SMSError {
		Volume v = volume( label );
		writeBytes( reply, label.getBytes( encoding ) );
		reply.writeShort( v.type );
		reply.writeInt( (int) Math.min( v.dir.getUsableSpace() / 512, Integer.MAX_VALUE ) );
	}

	FileStruct readStruct( DataInputStream in ) throws IOException {
		FileStruct f = new FileStruct();
		f.name = readString( in );
		f.volume = readString( in );
		f.mode = in.readInt();
		f.offset = in.readInt();
		f.size = in.readInt();
		return f;
	}

	String readString( DataInputStream in ) throws IOException {
		byte[] b = new byte[in.readShort()];
		in.readFully( b );
		return new String( b, encoding );
	}

	static void writeBytes( DataOutputStream out, byte[] b ) throws IOException {
		out.writeShort( b.length );
		out.write( b );
	}

	static SMSError ioError( IOException e ) {
		return new SMSError( ERR_IO, "I/O failure: " + e );
	}

	Volume volume( String label ) throws SMSError {
		synchronized( volumes ) {
			Volume v = volumes.get( label );
			if( v == null )
				throw new SMSError( ERR_UNKNOWN_VOLUME, "Unknown volume: " + label );
			return v;
		}
	}

	File file( FileStruct f ) throws SMSError {
		return new File( volume( f.volume ).dir, f.name );
	}

	File existing( FileStruct f ) throws SMSError {
		File file = file( f );
		if( !file.isFile() )
			throw new SMSError( ERR_NO_FILE, "No such file: " + f.volume + "/" + f.name );
		return file;
	}

	/** Opens a file for writing as the creation part of its open mode says (SMSfOpenMode). */
	File open( FileStruct f ) throws SMSError {
		File file = file( f );
		int creation = f.mode >> 16;
		if( creation == 1 && file.exists() )
			throw new SMSError( ERR_FILE_EXISTS, "File exists: " + f.volume + "/" + f.name );
		if( ( creation == 3 || creation == 5 ) && !file.exists() )
			throw new SMSError( ERR_NO_FILE, "No such file: " + f.volume + "/" + f.name );
		try {
			if( creation == 2 || creation == 5 )
				new FileOutputStream( file ).close();
			else
				file.createNewFile();
		}
		catch( IOException e ) {
			throw ioError( e );
		}
		return file;
	}

	/** The size bytes of an existing file from offset. */
	byte[] readRange( FileStruct f ) throws SMSError {
		File file = existing( f );
		long length = file.length();
		if( f.offset < 0 || f.size < 0 || f.offset + (long) f.size > length )
			throw new SMSError( ERR_OUTSIDE, "Outside the file: " + f.volume + "/" + f.name + " has " + length
					+ " bytes, asked for " + f.size + " at " + f.offset );
		byte[] data = new byte[f.size];
		try( RandomAccessFile raf = new RandomAccessFile( file, "r" ) ) {
			raf.seek( f.offset );
			raf.readFully( data );
		}
		catch( IOException e ) {
			throw ioError( e );
		}
		return data;
	}

	static void writeAt( File file, int offset, byte[] data ) throws SMSError {
		try( RandomAccessFile raf = new RandomAccessFile( file, "rw" ) ) {
			raf.seek( offset );
			raf.write( data );
		}
		catch( IOException e ) {
			throw ioError( e );
		}
	}
}
