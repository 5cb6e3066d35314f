/*
 * Drives the local file browser end to end through Phone. Files are laid out under the stub's
 * drive A: folder, and the browser is opened from the upload form or the save form. Each test
 * checks both the screens that follow and the real files left on disk. Screens are told apart by
 * their titles, which for the browser are the open folder's path.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class FileBrowserTest {

	/** Makes these files (a name ending with '/' is a folder) under the stub's drive A:. */
	private static void make(String... names) throws Exception {
		for (String name : names) {
			File file = new File(Phone.root, "A/" + name);
			if (name.endsWith("/")) {
				file.mkdirs();
			} else {
				file.getParentFile().mkdirs();
				// Each file holds its own name as content, so none is empty.
				Files.write(file.toPath(), name.getBytes());
			}
		}
	}

	private static boolean exists(String name) {
		return new File(Phone.root, "A/" + name).exists();
	}

	/** Opens the browser from the upload form (Browse...) at the root of drive A:. */
	private static void browse() throws Exception {
		Phone.connect();
		Phone.press(Language.UPLOAD);
		Phone.press(Language.BROWSE + "...");
		// Going through Select drive makes every test start at A:/ whatever folder the browser
		// opens in.
		Phone.driveA();
	}

	private static void input(String text) throws Exception {
		((TextBox) Phone.current()).setString(text);
		Phone.press(Language.OK);
	}

	@Test
	public void browseBackAndCancel() throws Exception {
		make("outer/inner/");
		browse();
		Phone.select("outer");
		Phone.waitFor("A:/outer/");
		Phone.select("inner");
		Phone.waitFor("A:/outer/inner/");
		// Back climbs one folder at a time, and from the drive root it leaves the browser for the
		// upload form, as Cancel does.
		Phone.press(Language.BACK);
		Phone.waitFor("A:/outer/");
		Phone.press(Language.BACK);
		Phone.waitFor("A:/");
		Phone.press(Language.BACK);
		Phone.waitFor(Language.UPLOAD);
		Phone.press(Language.BROWSE + "...");
		Phone.press(Language.CANCEL);
		Phone.waitFor(Language.UPLOAD);
	}

	@Test
	public void saveHerePutsTheFolderIntoTheFieldTwice() throws Exception {
		make("here/");
		Phone.connect();
		// The file is made in the FTP user's home, so Refresh lists it and selecting it opens the
		// save form.
		new File(Phone.home, "twice.txt").createNewFile();
		Phone.press(Language.REFRESH);
		Phone.select("twice.txt");
		Phone.type(Language.SAVE_AS + ":", "twice.txt");
		// Done twice so that the second choice must replace the field's text, not add to it: both
		// passes expect exactly A:/here/twice.txt in the form's third item.
		for (int i = 0; i < 2; i++) {
			Phone.press(Language.SAVE_TO + "...");
			Phone.driveA();
			Phone.select("here");
			Phone.press(Language.SAVE_HERE);
			Phone.waitFor(Language.SAVE_AS);
			assertEquals("A:/here/twice.txt", ((TextField) ((Form) Phone.current()).get(2)).getString());
		}
	}

	@Test
	public void moveThenPasteOnceOnly() throws Exception {
		make("mv/a.txt", "mv/to/");
		browse();
		Phone.select("mv");
		Phone.choose("a.txt");
		Phone.press(Language.MOVE);
		Phone.select("to");
		Phone.press(Language.PASTE);
		Phone.waitFor("A:/mv/to/");
		assertTrue(exists("mv/to/a.txt"));
		assertFalse(exists("mv/a.txt"));
		// Once a Move is done there is nothing left to paste, so a second Paste shows the
		// file-not-selected error.
		Phone.press(Language.PASTE);
		Phone.waitFor(Language.ERROR);
		assertEquals(Language.FILE_NOT_SELECTED, ((StringItem) ((Form) Phone.current()).get(0)).getText());
	}

	@Test
	public void copyThenPasteIntoTwoFolders() throws Exception {
		make("cp/a.txt", "cp/one/", "cp/two/");
		browse();
		Phone.select("cp");
		Phone.choose("a.txt");
		Phone.press(Language.COPY);
		Phone.select("one");
		Phone.press(Language.PASTE);
		// Copy keeps its source for a further Paste in another folder, and the original stays in
		// place.
		Phone.press(Language.BACK);
		Phone.select("two");
		Phone.press(Language.PASTE);
		assertTrue(exists("cp/a.txt"));
		assertTrue(exists("cp/one/a.txt"));
		assertTrue(exists("cp/two/a.txt"));
	}

	@Test
	public void deleteAFolderWithItsContents() throws Exception {
		make("del/full/x.txt", "del/full/sub/y.txt");
		browse();
		Phone.select("del");
		Phone.choose("full");
		Phone.press(Language.DELETE);
		// No must leave the folder and its nested contents; Yes then deletes it with everything
		// under it.
		Phone.press(Language.NO);
		assertTrue(exists("del/full/sub/y.txt"));
		Phone.press(Language.DELETE);
		Phone.press(Language.YES);
		Phone.waitFor("A:/del/");
		assertFalse(exists("del/full"));
	}

	@Test
	public void newFolderAndRename() throws Exception {
		make("nr/old.txt");
		browse();
		Phone.select("nr");
		Phone.press(Language.NEW_FOLDER);
		input("made");
		assertTrue(new File(Phone.root, "A/nr/made").isDirectory());
		Phone.choose("old.txt");
		Phone.press(Language.RENAME);
		// Rename offers the current name for editing.
		assertEquals("old.txt", ((TextBox) Phone.current()).getString());
		input("new.txt");
		assertTrue(exists("nr/new.txt"));
		assertFalse(exists("nr/old.txt"));
		assertTrue(Phone.entries(Phone.current()).contains("new.txt"));
	}

	@Test
	public void infoShowsTheFreeSpace() throws Exception {
		browse();
		Phone.press(Language.INFO);
		String text = ((StringItem) ((Form) Phone.current()).get(0)).getText();
		// The free space must be a whole number of Kb with no leading zero, so a reported 0 also
		// fails.
		assertTrue(text, text.matches(Language.DISK_FREE_SPACE + ": [1-9][0-9]*Kb"));
	}

	@Test
	public void selectDriveOpensItsRoot() throws Exception {
		browse();
		// Drive B: is just a B folder under the phone root in the stub.
		new File(Phone.root, "B/card.txt").getParentFile().mkdirs();
		new File(Phone.root, "B/card.txt").createNewFile();
		Phone.press(Language.SELECT_DRIVE);
		input("B:/");
		Phone.waitFor("B:/");
		assertTrue(Phone.entries(Phone.current()).contains("card.txt"));
	}

	@Test
	public void fileNameRules() throws Exception {
		Phone.start();
		// Only the MIDlet has to be running, not connected, to build a browser directly.
		FileBrowser browser = new FileBrowser((CoolFTP) MIDletBridge.getCurrentMIDlet());
		assertNotNull(browser.imgTable.get("HTML"));
		assertSame(browser.imgTable.get("HTML"), browser.getImageByName("index.htm"));
		assertNotNull(browser.imgTable.get("JPG"));
		// Extensions match regardless of case and with variants, so .htm maps to HTML and .JPEG to
		// JPG; a name with no extension has no image.
		assertSame(browser.imgTable.get("JPG"), browser.getImageByName("photo.JPEG"));
		assertNull(browser.getImageByName("README"));
		assertEquals("b.txt", FileBrowser.extractFileName("A:/a/b.txt"));
		assertEquals("b.txt", FileBrowser.extractFileName("b.txt"));
		assertEquals("A:/a/", FileBrowser.extractFileDir("A:/a/b.txt"));
		// A bare name has an empty folder part and is its own file name.
		assertEquals("", FileBrowser.extractFileDir("b.txt"));
	}
}
