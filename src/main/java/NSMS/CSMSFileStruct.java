/*
 * Holds the file name, volume name, open mode, offset and size for one file request and writes
 * them to a DataOutputStream. One of the two setters fills the fields before SendCSMSFileStruct is
 * called.
 */
package NSMS;

import java.io.DataOutputStream;
import java.io.IOException;

public class CSMSFileStruct implements SMSConst {	

	public String m_sFileName;
	public String m_sVolName;
	public int m_nOpenMode = 0;
	public int m_nOffset = 0;
	public int m_nSize = 0;
	/**
     * Defaultkonstruktor.
     */
	public CSMSFileStruct() {	
	}
	
	/**
	 * Leaves m_nOffset and m_nSize unchanged, which is 0 unless SetAllAttributes set them earlier.
	 */
	public void SetFileAttributes( String sFileName , String sVolName , int nOpenMode ) {
		m_sFileName = sFileName;		
		m_sVolName = sVolName;		
		m_nOpenMode = nOpenMode;		
	}
	
	public void SetAllAttributes( String sFileName , String sVolName , int nOpenMode , 
															int nOffset, int nSize ) {

		m_sFileName = sFileName;		
		m_sVolName = sVolName;		
		m_nOpenMode = nOpenMode;
		m_nOffset = nOffset;
		m_nSize = nSize;
	}
	
	public int SendCSMSFileStruct( DataOutputStream dos, String Encoding ) throws IOException {
		
		// Each string goes out as a two-byte big-endian length followed by its encoded bytes. A
		// null name or volume throws NullPointerException here.
		dos.writeShort( m_sFileName.getBytes( Encoding ).length );
		dos.write( m_sFileName.getBytes( Encoding ), 0, m_sFileName.getBytes( Encoding ).length );
        
		dos.writeShort( m_sVolName.getBytes( Encoding ).length );
		dos.write( m_sVolName.getBytes( Encoding ), 0, m_sVolName.getBytes( Encoding ).length );
        
        // Each int takes four bytes, so a 3-byte name and a 2-byte volume give 2+3+2+2+12 = 21
        // bytes.
        dos.writeInt( m_nOpenMode );
        
        dos.writeInt( m_nOffset );
        dos.writeInt( m_nSize );
		
		// Write failures surface as IOException, so the return value is always SMS_SUCCESS.
		return SMS_SUCCESS;
	}
}
