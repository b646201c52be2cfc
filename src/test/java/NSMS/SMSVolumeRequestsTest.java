package NSMS;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Vector;

import org.junit.Test;

import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;

/** Volumes, labels, PN lookup, recovery info and the server ini, through CSMSRqstr against the stand-in. */
public class SMSVolumeRequestsTest extends SMSServerFixture {

	/**
	 * Only the label is filled in, since the volume requests send only the label and the answer
	 * fills in the rest.
	 */
	static SMSVolumeInfo volInfo( String label ) {
		SMSVolumeInfo v = new SMSVolumeInfo();
		v.label = label;
		return v;
	}

	static void assertVolume( String label, int type, SMSVolumeInfo v ) {
		assertEquals( label, v.label );
		assertEquals( type, v.volumeType );
		assertTrue( v.freeSpace > 0 );
	}

	@Test
	public void getVolumeListAppendsTheIniVolumes() {
		Vector<Object> list = new Vector<>();
		// An element already there shows the list is appended to; count covers only the two
		// volumes added.
		list.add( "already there" );
		JPDBShort count = new JPDBShort();
		assertEquals( 0, rqstr.GetVolumeList( count, list ) );
		assertEquals( list.size() - 1, count.value );
		assertEquals( "already there", list.get( 0 ) );
		// The ini types 0 and 1 come back as SMS_VOL_TYPE_DELAYED and SMS_VOL_TYPE_IMMEDIATE.
		assertVolume( "VOL1", SMSConst.SMS_VOL_TYPE_DELAYED, (SMSVolumeInfo) list.get( 1 ) );
		assertVolume( "VOL2", SMSConst.SMS_VOL_TYPE_IMMEDIATE, (SMSVolumeInfo) list.get( 2 ) );
	}

	@Test
	public void getVolumeInfo() {
		SMSVolumeInfo v = volInfo( "VOL2" );
		assertEquals( 0, rqstr.GetVolumeInfo( v ) );
		assertVolume( "VOL2", SMSConst.SMS_VOL_TYPE_IMMEDIATE, v );
	}

	@Test
	public void getCompleteVolumeInfoGivesTheVolumesDirectory() {
		SMSVolumeInfo v = volInfo( "VOL1" );
		JPDBString path = new JPDBString();
		assertEquals( 0, rqstr.GetCompleteVolumeInfo( v, path ) );
		assertVolume( "VOL1", SMSConst.SMS_VOL_TYPE_DELAYED, v );
		// The path is the volume directory's absolute path.
		assertEquals( volume( "VOL1" ).getAbsolutePath(), path.value );
	}

	@Test
	public void createLabelAddsAVolumeThatTakesFiles() {
		File dir = new File( volume( "labels" ), "NEWVOL" );
		assertEquals( 0, rqstr.CreateLabel( "NEWVOL", dir.getPath() ) );
		SMSVolumeInfo v = volInfo( "NEWVOL" );
		assertEquals( 0, rqstr.GetVolumeInfo( v ) );
		assertVolume( "NEWVOL", SMSConst.SMS_VOL_TYPE_DELAYED, v );
		byte[] data = { 1, 2, 3 };
		// A write into the new volume shows it takes files, not only that it is listed.
		assertEquals( 0, rqstr.WriteFile( file( "in-new.bin", "NEWVOL", SMS_FILE_CREATE_NEW, 0, 3 ), data ) );
		assertTrue( new File( dir, "in-new.bin" ).isFile() );
	}

	@Test
	public void getPNListFindsFilesInTwoVolumes() {
		write( "pn1.txt", new byte[] { 1 } );
		assertEquals( 0, rqstr.WriteFile( file( "pn2.txt", "VOL2", 0, 0, 1 ), new byte[] { 2 } ) );
		Vector<SMSFileInfo> asked = new Vector<>();
		// An empty path searches every volume, so pn2.txt is found in VOL2, while nothere.txt is
		// found nowhere and left out.
		for( String[] nameAndVol : new String[][] { { "pn1.txt", "VOL1" }, { "pn2.txt", "" }, { "nothere.txt", "" } } ) {
			SMSFileInfo f = new SMSFileInfo();
			f.pnName = nameAndVol[0];
			f.pnPath = nameAndVol[1];
			asked.add( f );
		}
		JPDBShort total = new JPDBShort();
		HashMap<Object, Object> found = new HashMap<>();
		assertEquals( 0, rqstr.GetPNList( asked, total, found ) );
		// total counts only the names found, 2 of the 3 asked.
		assertEquals( 2, total.value );
		// found maps each name found to its absolute path on the server.
		assertEquals( new File( volume( "VOL1" ), "pn1.txt" ).getAbsolutePath(), found.get( "pn1.txt" ) );
		assertEquals( new File( volume( "VOL2" ), "pn2.txt" ).getAbsolutePath(), found.get( "pn2.txt" ) );
		assertEquals( 2, found.size() );
	}

	@Test
	public void siteRecoveryInfoIsKeptAndReturnedInBothForms() {
		byte[] data = "failed controller 3".getBytes( StandardCharsets.ISO_8859_1 );
		assertEquals( 0, rqstr.SetSiterecoveryInfo( "site1", data ) );
		JPDBString text = new JPDBString();
		assertEquals( 0, rqstr.GetSiterecoveryInfo( "site1", text ) );
		assertEquals( "failed controller 3", text.value );
		JPDBInteger status = new JPDBInteger();
		// Starts at -1, so the 0 checked afterwards shows the call set it.
		status.value = -1;
		// This form returns the bytes themselves and gives the status through the out-parameter.
		assertArrayEquals( data, rqstr.GetSiterecoveryInfo( "site1", status ) );
		assertEquals( 0, status.value );
	}

	@Test
	public void getServerIniReturnsTheIniText() throws Exception {
		JPDBString text = new JPDBString();
		assertEquals( 0, rqstr.GetServerIni( text ) );
		// The ini comes back as it was written, comments and section order included.
		assertEquals( Files.readString( ini.toPath() ), text.value );
	}

	@Test
	public void unknownVolumeLabelIsAnError() {
		assertNotEquals( 0, rqstr.GetVolumeInfo( volInfo( "NOVOL" ) ) );
		assertEquals( "SMS[GetVolumeInfo] Err Msg: Unknown volume: NOVOL", rqstr.m_errStr );
	}

	@Test
	public void unknownRecoveryNameGivesNullAndTheStatus() {
		JPDBInteger status = new JPDBInteger();
		// For an unknown name this form gives null and puts the nonzero status in the
		// out-parameter.
		assertNull( rqstr.GetSiterecoveryInfo( "nosuchsite", status ) );
		assertNotEquals( 0, status.value );
		assertEquals( "SMS[GetSiterecoveryInfo] Err Msg: No such recovery name: nosuchsite", rqstr.m_errStr );
	}

	@Test
	public void existingLabelIsRefused() {
		assertNotEquals( 0, rqstr.CreateLabel( "VOL1", volume( "other" ).getPath() ) );
		assertEquals( "SMS[CreateLabel] Err Msg: Label exists: VOL1", rqstr.m_errStr );
	}
}
