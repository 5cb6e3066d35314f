/*
 * Checks FTPClient's reply and listing parsing without a server. Private fields and methods are
 * reached by reflection. A fixed byte stream stands in for the control connection, so each call
 * reads the next reply from it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;

public class FTPClientTest {

	private final FTPClient ftp = new FTPClient();

	@Test
	public void processResponseReadsPassiveAndFolderReplies() throws Exception {
		Field host = FTPClient.class.getDeclaredField("controlHost");
		host.setAccessible(true);
		host.set(ftp, "localhost");
		assertEquals(2, ftp.processResponse("227 Entering Passive Mode (127,0,0,1,19,137)"));
		assertEquals("localhost", ftp.pasvIP);
		// The last two numbers give the port as high byte times 256 plus low byte: 19 * 256 + 137
		// = 5001.
		assertEquals(19 * 256 + 137, ftp.pasvPort);
		assertEquals(5, ftp.processResponse("227 Entering Passive Mode (127,0,0,1,x,137)"));

		ftp.processResponse("257 \"/pub\" is the current directory");
		assertEquals("/pub/", ftp.getFolderName());
		ftp.processResponse("257 '/pub/docs/' is the current directory");
		assertEquals("/pub/docs/", ftp.getFolderName());

		assertEquals(4, ftp.processResponse(""));
	}

	@Test(timeout = 10000)
	public void aMultiLineReplyIsReadToItsLastLine() throws Exception {
		ftp.server = new ByteArrayInputStream("250-Deleting\r\n\r\n still deleting\r\n250 Done\r\n550 Next\r\n250-Cut off\r\n".getBytes());
		assertFalse(ftp.deleteFile("a.txt"));
		assertEquals("Done", ftp.getMessage());
		assertTrue(ftp.deleteFile("b.txt"));
		assertEquals("Next", ftp.getMessage());
		try {
			ftp.deleteFile("c.txt");
			fail("the reply ended with the connection");
		} catch (IOException e) {
		}
	}

	@Test
	public void listLinesPutFoldersFirstAndKeepSizesAndDatesAligned() throws Exception {
		Method line = FTPClient.class.getDeclaredMethod("processLine", String.class);
		line.setAccessible(true);
		line.invoke(ftp, "-rw-r--r-- 1 u g 1234 Jan 01 12:00 a.txt");
		line.invoke(ftp, "drwxr-xr-x 2 u g 4096 Feb 02 13:00 docs");
		line.invoke(ftp, "-rw-r--r-- 1 u g 99 Mar 03  2020 b.txt");
		line.invoke(ftp, "drwxr-xr-x 2 u g 512 Apr 04 14:00 pub");
		// Folders come before files; the expected folders are in reverse order of arrival, and the
		// files in arrival order.
		assertEquals(Arrays.asList("pub", "docs", "a.txt", "b.txt"), Arrays.asList(ftp.list()));
		assertEquals(512, ftp.getSize("pub"));
		assertEquals(4096, ftp.getSize("docs"));
		assertEquals(1234, ftp.getSize("a.txt"));
		assertEquals("Feb 02 13:00", ftp.getDate("docs"));
		assertEquals("Mar 03  2020", ftp.getDate("b.txt"));
		assertTrue(ftp.isDirectory("docs"));
		assertFalse(ftp.isDirectory("a.txt"));
	}
}
