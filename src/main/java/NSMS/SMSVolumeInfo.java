package NSMS;

import java.io.DataInputStream;
import java.io.IOException;

public class SMSVolumeInfo {

	public String label = new String();			//Volymnamn

	public short volumeType = 0;
    public int freeSpace = 0;		//Total kvarvarande ledigt utrymme (ank. av sector p 512 byte?)
	
	/**
     * Defaultkonstruktor.
     */
	public SMSVolumeInfo() {	
	}
	
	/**
	 * Läser volymnamn, volymtyp och ledigt utrymme från inputströmmen.
	 * @param dis 		Inputströmmen
	 * @param Encoding 	Strängkodningen
	 * @throws IOException
	 */
	public void RecvVolInfo( DataInputStream dis, String Encoding ) throws IOException {

		// Layout: 2-byte label length, label bytes, 2-byte volume type, then 4-byte free space.
		short len = dis.readShort();
		// A negative length makes this allocation throw.
		byte[] temp = new byte[len];
		dis.readFully( temp , 0 , len );
		this.label = new String( temp , Encoding );
		
		this.volumeType = dis.readShort();
		this.freeSpace = dis.readInt();
	}
}
