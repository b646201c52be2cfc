package NSMS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.Test;

import Jdts.DataObject.JPDBString;

/** The page requests (ids 8, 14 in both forms, 19), through CSMSRqstr against the stand-in. */
public class SMSPageRequestsTest extends SMSServerFixture {

	// three pages, between form feeds: "one" at 0, "two" at 4, "three" at 8
	static final byte[] DOC = "one\ftwo\fthree".getBytes( StandardCharsets.ISO_8859_1 );

	/**
	 * Decodes with the same charset that built DOC.
	 */
	static String text( ByteArrayOutputStream out ) {
		return new String( out.toByteArray(), StandardCharsets.ISO_8859_1 );
	}

	@Test
	public void fetchPageGivesTheAskedPages() {
		CSMSFileStruct f = write( "doc8.txt", DOC );
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// First page 2 with count 2 means pages 2 and 3: bytes 4 to 12, the form feed between them
		// included.
		assertEquals( 0, rqstr.FetchPage( f, (short) 2, (short) 2, out ) );
		assertEquals( "two\fthree", text( out ) );
	}

	@Test
	public void fetchPageRangeGivesTheAskedPages() {
		CSMSFileStruct f = write( "doc14.txt", DOC );
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Pages 1 to 2 run from offset 0 to 4 + 3 = 7, so the form feed between them is included.
		assertEquals( 0, rqstr.FetchPageRange( f, (short) 1, (short) 2, out ) );
		assertEquals( "one\ftwo", text( out ) );
	}

	@Test
	public void getPageChkRangeGivesOffsetsAndLengths() {
		CSMSFileStruct f = write( "chk.txt", DOC );
		JPDBString chk = new JPDBString();
		assertEquals( 0, rqstr.GetPageChkRange( f, (short) 2, (short) 3, (short) 2, chk ) );
		// One line per asked page, two from page 2: page, offset, length.
		assertEquals( "2 4 3\n3 8 5\n", chk.value );
	}

	@Test
	public void bothFormsOfId14StayInStepOnOneConnection() {
		CSMSFileStruct f = write( "both.txt", DOC );
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		JPDBString chk = new JPDBString();
		assertEquals( 0, rqstr.FetchPageRange( f, (short) 3, (short) 3, out ) );
		assertEquals( 0, rqstr.GetPageChkRange( f, (short) 1, (short) 3, (short) 1, chk ) );
		assertEquals( 0, rqstr.FetchPageRange( f, (short) 2, (short) 2, out ) );
		assertEquals( "threetwo", text( out ) );
		assertEquals( "1 0 3\n", chk.value );
	}

	@Test
	public void fetchPdfPageGivesAPdfOfTheAskedPages() throws Exception {
		ByteArrayOutputStream pdf = new ByteArrayOutputStream();
		try( PDDocument doc = new PDDocument() ) {
			for( int i = 0; i < 3; i++ )
				doc.addPage( new PDPage() );
			doc.save( pdf );
		}
		CSMSFileStruct f = write( "doc.pdf", pdf.toByteArray() );
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Page 2 with count 2 asks for pages 2 and 3, so the answer is a new PDF of two pages.
		assertEquals( 0, rqstr.FetchPdfPage( f, (short) 2, (short) 2, out ) );
		try( PDDocument part = Loader.loadPDF( out.toByteArray() ) ) {
			assertEquals( 2, part.getNumberOfPages() );
		}
	}

	@Test
	public void pagePastTheEndIsAnErrorAndAppendsNothing() {
		CSMSFileStruct f = write( "short.txt", DOC );
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Pages 3 to 4 of a 3-page document are outside, so the status is nonzero and nothing
		// reaches out.
		assertNotEquals( 0, rqstr.FetchPage( f, (short) 3, (short) 2, out ) );
		assertEquals( "SMS[FetchPage] Err Msg: Outside the pages: VOL1/short.txt has 3 pages, asked for 3 to 4", rqstr.m_errStr );
		assertEquals( 0, out.size() );
	}
}
