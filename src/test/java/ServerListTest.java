/*
 * Tests the saved-server list on its own, without connecting. Each server is a record store named
 * after it, whose records 1 to 3 hold the URL, login and password as UTF strings. The tests check
 * both the list on screen and the stores left behind.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

public class ServerListTest {

	@Before
	public void start() throws Exception {
		Phone.start();
	}

	private static java.util.List stores() {
		String[] names = RecordStore.listRecordStores();
		// listRecordStores gives null when there are no stores at all, which is read here as an
		// empty list.
		return names == null ? Arrays.asList() : Arrays.asList(names);
	}

	private static String record(String store, int id) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(store, false);
		try {
			return new DataInputStream(new ByteArrayInputStream(rs.getRecord(id))).readUTF();
		} finally {
			rs.closeRecordStore();
		}
	}

	@Test
	public void newAndSaveStoresTheServer() throws Exception {
		Phone.addServer("home", "ftp://localhost", "ivan", "secret");
		assertTrue(Phone.entries(Phone.current()).contains("home"));
		assertEquals("ftp://localhost", record("home", 1));
		assertEquals("ivan", record("home", 2));
		assertEquals("secret", record("home", 3));
		// Record stores outlive the test within the JVM, so each test deletes what it made.
		RecordStore.deleteRecordStore("home");
	}

	@Test
	public void saveWithAnEmptyNameStoresNothing() throws Exception {
		java.util.List before = stores();
		Phone.addServer("", "ftp://localhost", "ivan", "secret");
		// An empty name must create no store at all.
		assertEquals(before, stores());
	}

	@Test
	public void editRenamesTheServer() throws Exception {
		Phone.addServer("old", "ftp://old", "a", "b");
		Phone.choose("old");
		Phone.press(Language.EDIT);
		assertEquals("old", Phone.title());
		Phone.type(Language.NAME + ":", "new");
		Phone.type(Language.URL + ":", "ftp://new");
		Phone.press(Language.SAVE);
		assertEquals(Arrays.asList("new"), Phone.entries(Phone.current()));
		assertFalse(stores().contains("old"));
		// Renaming moves the store: the old name's store is gone, and the new one holds the edited
		// URL.
		assertEquals("ftp://new", record("new", 1));
		// Renamed to the name of another server, it takes that server's place.
		Phone.addServer("other", "ftp://other", "c", "d");
		Phone.choose("other");
		Phone.press(Language.EDIT);
		Phone.type(Language.NAME + ":", "new");
		Phone.press(Language.SAVE);
		assertEquals(Arrays.asList("new"), Phone.entries(Phone.current()));
		// The record holds other's URL, so the renamed server replaced the one that had the name.
		assertEquals("ftp://other", record("new", 1));
		RecordStore.deleteRecordStore("new");
	}

	@Test
	public void deleteRemovesTheServer() throws Exception {
		Phone.addServer("gone", "ftp://localhost", "a", "b");
		Phone.choose("gone");
		Phone.press(Language.DELETE);
		assertFalse(Phone.entries(Phone.current()).contains("gone"));
		assertFalse(stores().contains("gone"));
	}

	@Test
	public void aboutShowsTheProgramText() throws Exception {
		Phone.press(Language.ABOUT);
		assertEquals(CoolFTP.ABOUT_STRING, ((Alert) Phone.current()).getString());
	}

	@Test
	public void exitDestroysTheMidlet() throws Exception {
		Phone.press(Language.EXIT);
		// Exit ends the MIDlet and leaves the emulator's launcher showing, after which Phone.start
		// launches CoolFTP again.
		Phone.waitFor("Launcher");
	}
}
