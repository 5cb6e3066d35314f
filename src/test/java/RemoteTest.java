/*
 * Tests the remote side against the embedded FTP server. Each test starts connected at the root of
 * the user's home and changes files there or under the phone folder directly. It then uses
 * Refresh, Save, Upload, Delete and the other commands, and checks both the screens and the files
 * on each side. Big sparse files give transfers long enough to be stopped midway.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

public class RemoteTest {

	private static byte[] data(int size) {
		byte[] b = new byte[size];
		// Seeding with the size makes the bytes the same on every run for a given size.
		new Random(size).nextBytes(b);
		return b;
	}

	private static File sparse(File file) throws Exception {
		RandomAccessFile raf = new RandomAccessFile(file, "rw");
		// Setting the length to 1 << 30, that is 1 GiB, makes a large file without writing its
		// bytes, so a transfer of it is still running when Stop is pressed.
		raf.setLength(1 << 30);
		raf.close();
		return file;
	}

	@Before
	public void connect() throws Exception {
		Phone.connect();
	}

	/** Waits for the transfer's progress, presses Stop, then checks that the next command works. */
	private static void stopAndRefresh() throws Exception {
		// Waits up to 10 seconds, 200 tries of 50 ms, for a title ending in %, the progress
		// screen, so Stop hits a transfer in flight.
		for (int i = 0; i < 200 && !Phone.title().endsWith("%"); i++) {
			Thread.sleep(50);
		}
		Phone.press(Language.STOP);
		Phone.waitFor("/");
		// Refresh after Stop must still get a listing, showing the connection is still usable.
		Phone.press(Language.REFRESH);
		Phone.waitFor("/");
		assertTrue(Phone.current() instanceof List);
	}

	@Test
	public void connectListsFoldersFirst() throws Exception {
		new File(Phone.home, "a.txt").createNewFile();
		new File(Phone.home, "zdir").mkdir();
		Phone.press(Language.REFRESH);
		java.util.List names = Phone.entries(Phone.current());
		// zdir sorts after a.txt by name yet must come first, so the order can only come from
		// folders being listed first.
		assertTrue(names.indexOf("zdir") < names.indexOf("a.txt"));
		assertTrue(names.indexOf("a.txt") != -1);
	}

	@Test
	public void wrongPasswordShowsTheServerList() throws Exception {
		Phone.start();
		Phone.addServer("bad", "ftp://localhost", "user", "wrong");
		Phone.select("bad");
		assertEquals(Language.ERROR, Phone.alert().getTitle());
		Phone.press(Alert.DISMISS_COMMAND.getLabel());
		Phone.waitFor(CoolFTP.TITLE);
		// Servers are saved as record stores named after them, so this store is deleted to keep it
		// out of other tests.
		RecordStore.deleteRecordStore("bad");
	}

	@Test
	public void anUnreadableServerStoreLeavesTheOthersTheirLogins() throws Exception {
		RecordStore rs = RecordStore.openRecordStore("broken", true);
		// The store gets a single record, where a saved server has its URL, login and password as
		// records 1 to 3, so it cannot be read as a whole server.
		rs.addRecord(new byte[] {0, 1, 'x'}, 0, 3);
		rs.closeRecordStore();
		Phone.start();
		// Saving "test" unchanged reads the list again, with "broken" before it.
		Phone.choose("test");
		Phone.press(Language.EDIT);
		Phone.press(Language.SAVE);
		java.util.List names = Phone.entries(Phone.current());
		// broken is listed before test, so reading it first must not cost test its login, which
		// the connect below checks.
		assertTrue(names.indexOf("broken") < names.indexOf("test"));
		Phone.select("test");
		Phone.waitFor("/");
		RecordStore.deleteRecordStore("broken");
	}

	@Test
	public void openFolderAndBack() throws Exception {
		new File(Phone.home, "docs").mkdir();
		// A listing this long comes in reads of many sizes.
		for (int i = 0; i < 2000; i++) {
			new File(Phone.home, "docs/file-with-a-long-name-" + i + ".txt").createNewFile();
		}
		Phone.press(Language.REFRESH);
		Phone.select("docs");
		Phone.waitFor("/docs/");
		// All 2000 entries must arrive intact.
		assertEquals(2000, Phone.entries(Phone.current()).size());
		Phone.press(Language.BACK);
		Phone.waitFor("/");
	}

	@Test
	public void refreshShowsANewFile() throws Exception {
		new File(Phone.home, "fresh.txt").createNewFile();
		Phone.press(Language.REFRESH);
		assertTrue(Phone.entries(Phone.current()).contains("fresh.txt"));
	}

	@Test
	public void saveDownloadsTheWholeFile() throws Exception {
		byte[] b = data(300000);
		Files.write(new File(Phone.home, "big.bin").toPath(), b);
		Phone.press(Language.REFRESH);
		Phone.select("big.bin");
		Phone.type(Language.SAVE_AS + ":", "big.bin");
		Phone.press(Language.SAVE);
		assertEquals(Language.COMPLETE, Phone.alert().getString());
		// A save name with no drive lands in the phone folder itself under the stub's mapping.
		assertArrayEquals(b, Files.readAllBytes(new File(Phone.root, "big.bin").toPath()));
		Phone.press(Alert.DISMISS_COMMAND.getLabel());
		// A file gone from the server since the listing is refused.
		File gone = new File(Phone.home, "gone.bin");
		gone.createNewFile();
		Phone.press(Language.REFRESH);
		Phone.select("gone.bin");
		// The file is removed after the listing but before Save, so the download must be refused
		// with an error.
		gone.delete();
		Phone.press(Language.SAVE);
		assertEquals(Language.ERROR, Phone.alert().getTitle());
	}

	@Test
	public void saveToDownloadsIntoAChosenFolder() throws Exception {
		byte[] b = data(1000);
		Files.write(new File(Phone.home, "song.mid").toPath(), b);
		new File(Phone.root, "A/music").mkdirs();
		Phone.press(Language.REFRESH);
		Phone.select("song.mid");
		Phone.type(Language.SAVE_AS + ":", "song.mid");
		Phone.press(Language.SAVE_TO + "...");
		Phone.driveA();
		Phone.select("music");
		Phone.press(Language.SAVE_HERE);
		Phone.waitFor(Language.SAVE_AS);
		Phone.press(Language.SAVE);
		assertEquals(Language.COMPLETE, Phone.alert().getString());
		assertArrayEquals(b, Files.readAllBytes(new File(Phone.root, "A/music/song.mid").toPath()));
	}

	@Test
	public void sendUploadsAChosenFile() throws Exception {
		byte[] b = data(200000);
		Files.write(new File(Phone.root, "A/up.bin").toPath(), b);
		// A user who may only read is refused.
		Phone.start();
		// reader may not write, so this upload must be refused.
		Phone.addServer("reader", "ftp://localhost", "reader", "pass");
		Phone.select("reader");
		Phone.waitFor("/");
		Phone.press(Language.UPLOAD);
		Phone.type(Language.FILE + ":", "A:/up.bin");
		Phone.press(Language.SEND);
		assertEquals(Language.ERROR, Phone.alert().getTitle());
		RecordStore.deleteRecordStore("reader");
		Phone.connect();
		Phone.press(Language.UPLOAD);
		Phone.press(Language.BROWSE + "...");
		Phone.driveA();
		Phone.select("up.bin");
		Phone.waitFor(Language.UPLOAD);
		Phone.press(Language.SEND);
		// The new list and the Complete alert are shown in either order; the alert waits to be
		// dismissed.
		for (int i = 0; i < 200 && !(Phone.title().equals("/") && Phone.entries(Phone.current()).contains("up.bin")); i++) {
			if (Phone.current() instanceof Alert) {
				assertEquals(Language.COMPLETE, ((Alert) Phone.current()).getString());
				Phone.press(Alert.DISMISS_COMMAND.getLabel());
			}
			Thread.sleep(100);
		}
		assertTrue(Phone.entries(Phone.current()).contains("up.bin"));
		assertArrayEquals(b, Files.readAllBytes(new File(Phone.home, "up.bin").toPath()));
	}

	@Test
	public void stopEndsADownload() throws Exception {
		File remote = sparse(new File(Phone.home, "huge.bin"));
		Phone.press(Language.REFRESH);
		Phone.select("huge.bin");
		Phone.type(Language.SAVE_AS + ":", "huge.bin");
		Phone.press(Language.SAVE);
		stopAndRefresh();
		File local = new File(Phone.root, "huge.bin");
		// A local copy shorter than the 1 GiB source shows the download stopped before the end.
		assertTrue(local.length() < remote.length());
		local.delete();
		remote.delete();
	}

	@Test
	public void stopEndsAnUpload() throws Exception {
		File local = sparse(new File(Phone.root, "A/huge.bin"));
		Phone.press(Language.UPLOAD);
		Phone.type(Language.FILE + ":", "A:/huge.bin");
		Phone.press(Language.SEND);
		stopAndRefresh();
		File remote = new File(Phone.home, "huge.bin");
		assertTrue(remote.length() < local.length());
		local.delete();
		remote.delete();
	}

	@Test
	public void deleteRemovesAFileAndAFolder() throws Exception {
		new File(Phone.home, "old.txt").createNewFile();
		new File(Phone.home, "olddir").mkdir();
		Phone.press(Language.REFRESH);
		Phone.choose("old.txt");
		Phone.press(Language.DELETE);
		// No must leave the file in place.
		Phone.press(Language.NO);
		assertTrue(new File(Phone.home, "old.txt").exists());
		for (String name : new String[] {"old.txt", "olddir"}) {
			Phone.choose(name);
			Phone.press(Language.DELETE);
			Phone.press(Language.YES);
			Phone.waitFor("/");
			assertFalse(new File(Phone.home, name).exists());
			assertFalse(Phone.entries(Phone.current()).contains(name));
		}
	}

	@Test
	public void newFolderMakesItAndAnEmptyNameMakesNothing() throws Exception {
		Phone.press(Language.NEW_FOLDER);
		Phone.type(Language.NAME + ":", "made");
		Phone.press(Language.OK);
		Phone.waitFor("/");
		assertTrue(new File(Phone.home, "made").isDirectory());
		String[] before = Phone.home.list();
		Phone.press(Language.NEW_FOLDER);
		// An empty name must leave the home folder's listing exactly as before.
		Phone.type(Language.NAME + ":", "");
		Phone.press(Language.OK);
		Phone.waitFor("/");
		assertEquals(Arrays.asList(before), Arrays.asList(Phone.home.list()));
	}

	@Test
	public void disconnectSendsQuit() throws Exception {
		Phone.press(Language.DISCONNECT);
		Phone.waitFor(CoolFTP.TITLE);
		// The client's log in the phone folder must show QUIT sent with the FTP line ending.
		String log = new String(Files.readAllBytes(new File(Phone.root, "log.txt").toPath()));
		assertTrue(log.contains("QUIT\r\n"));
	}
}
