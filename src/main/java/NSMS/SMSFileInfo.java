package NSMS;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class SMSFileInfo  {
	public String pnName = new String();
	public String pnPath = new String();
	
	/**
     * Defaultkonstruktor.
     */
	public SMSFileInfo() {	
	}
	
	/**
	 * Skickar längd och data för pnName och pnPath på outputströmmen.
	 * @param dos 				Outputströmmen
	 * @param Encoding 			Strängkodningen (Eg. Cp1252)
	 * @throws IOException 
	 */
	public void SendFileInfo( DataOutputStream dos, String Encoding ) throws IOException {
		
		byte[] tempPnName = pnName.getBytes( Encoding );
		byte[] tempPnPath = pnPath.getBytes( Encoding );
		
		// The cast keeps only the low 16 bits, so encoded text over 32767 bytes gets a wrong or
		// negative length.
		short lenName = (short) tempPnName.length;
		short lenPath = (short) tempPnPath.length;
		
		dos.writeShort( lenName );
		dos.write( tempPnName , 0 , lenName );
		dos.writeShort( lenPath );
		dos.write( tempPnPath , 0 , lenPath );
		
		dos.flush();
	}
	
	/**
	 * Läs informationen om en tänkt fil på längd och data från inputströmmen.
	 * @param dis 		Inputströmmen
	 * @param Encoding 	Strängkodningen
	 * @throws IOException
	 */
	public void RecvFileInfo( DataInputStream dis, String Encoding ) throws IOException {

		// Reads in the same order that SendFileInfo writes: name length and bytes, then path
		// length and bytes.
		short lenKey = dis.readShort();
		
		// A negative length read from the stream makes this array allocation throw.
		byte[] tempKey = new byte[lenKey];
		dis.readFully( tempKey , 0 , lenKey );
		this.pnName = new String ( tempKey, Encoding );
		
		short lenValue = dis.readShort();
		byte[] tempValue = new byte[lenValue];
		dis.readFully( tempValue , 0 , lenValue );
		this.pnPath = new String ( tempValue, Encoding );	
	}
}
