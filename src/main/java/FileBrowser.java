/*
 * Local file chooser and manager that fills a caller's TextField with a path and also moves,
 * copies, deletes and renames entries, creates folders, switches drive and shows free space. open
 * records the target field and the screen to return to, then openFiles joins fileName onto dir: a
 * directory is listed through processList, while a file writes its path into the field and
 * returns. dir always ends in '/' and is the base for every operation. Moving and copying take two
 * steps: mark an entry with selFileName and action, then paste into the current dir. One TextBox,
 * inpText, serves new folder, rename and drive entry, and actionFolder says which one OK applies.
 */
import com.siemens.mp.io.File;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 *
 * Модуль работы с файлами
 *
 */
public class FileBrowser implements CommandListener {

	/**
	 * ACT_NONE, ACT_MOVE and ACT_COPY are values of action; ACT_CREATE, ACT_RENAME and ACT_DRIVE
	 * are values of actionFolder.
	 */
	private static final int ACT_NONE = 0;
	private static final int ACT_MOVE = 1;
	private static final int ACT_COPY = 2;
	private static final int ACT_RENAME = 3; // переименование файла
	private static final int ACT_CREATE = 4; // создание папки
	private static final int ACT_DRIVE = 5;

	/**
	 * Button sets for messageBox.
	 */
	private static final int MB_OK = 0;
	private static final int MB_YESNO = 1;

	private CoolFTP coolFtp;
	/**
	 * Screen shown on leaving the browser; open captures it.
	 */
	private Displayable backElement;

	/**
	 * Field that receives the chosen path.
	 */
	private TextField textFieldElement;

	private TextBox inpText;
	private Form msgForm;
	private Form infoForm;

	private Command backC = new Command(Language.BACK, Command.BACK, 1);
	private Command savehereC = new Command(Language.SAVE_HERE, Command.SCREEN, 2);
	private Command moveC = new Command(Language.MOVE, Command.SCREEN, 3);
	private Command copyC = new Command(Language.COPY, Command.SCREEN, 4);
	private Command pasteC = new Command(Language.PASTE, Command.SCREEN, 5);
	private Command deleteC = new Command(Language.DELETE, Command.SCREEN, 6);
	private Command newfolderC = new Command(Language.NEW_FOLDER, Command.SCREEN, 7);
	private Command renameC = new Command(Language.RENAME, Command.SCREEN, 8);
	private Command infoC = new Command(Language.INFO, Command.SCREEN, 9);
	private Command driveC = new Command(Language.SELECT_DRIVE, Command.SCREEN, 10);
	private Command cancelC = new Command(Language.CANCEL, Command.SCREEN, 11);

	private Command yesC = new Command(Language.YES, Command.SCREEN, 1);
	private Command noC = new Command(Language.NO, Command.SCREEN, 2);
	private Command okC = new Command(Language.OK, Command.SCREEN, 1);
	/**
	 * Separate from okC so that OK on the input box applies the edit, while okC only dismisses the
	 * info or message form.
	 */
	private Command okinpC = new Command(Language.OK, Command.SCREEN, 1);
	private Command cancelinpC = new Command(Language.CANCEL, Command.SCREEN, 2);

	private List files;
	/**
	 * names and images are parallel arrays refreshed by processList; a list index selects from
	 * both.
	 */
	private String[] names;
	private Image[] images;
	/**
	 * Root prefix such as "A:/"; back leaves the browser once dir reaches it.
	 */
	public String drive;
	private String dir; // текущая папка
	/**
	 * Holds a name relative to dir before openFiles, briefly the full path inside it, and ""
	 * afterwards.
	 */
	public String fileName; // имя выбранного файла или папки
	/**
	 * Full path of the entry marked for move or copy.
	 */
	private String selFileName = ""; // to move and copy
	private String renFileName = ""; // to rename 

	/**
	 * Decides whether "save here" is offered; true when choosing a download destination.
	 */
	private boolean canCreate = false;
	private int action = ACT_NONE;
	private int actionFolder = ACT_CREATE;
	public Image folderImg;

	public Hashtable imgTable;
	/**
	 * Extensions that have icons; they are stored upper-cased as table keys.
	 */
	private String[] imgNames = {"txt", "jar", "mid", "wav", "png", "gif", "jpg", "html"};

	/**
	 * Конструктор класса "Файлы".
	 */
	public FileBrowser(CoolFTP coolFtp) {
		this.coolFtp = coolFtp;
		try {
			folderImg = Image.createImage("/res/folder.png");
		} catch (Exception e) {
			folderImg = null;
		}
		imgTable = new Hashtable();
		for (int i = 0; i < imgNames.length; i++) {
			try {
				// An icon that fails to load is skipped, so lookups for its extension return null.
				imgTable.put(imgNames[i].toUpperCase(), Image.createImage("/res/" + imgNames[i] + ".png"));
			} catch (Exception e) {
			}
		}

		backElement = null;
		drive = "A" + ":/";
		dir = drive;

		inpText = new TextBox("", "", 255, TextField.URL);
		inpText.addCommand(okinpC);
		inpText.addCommand(cancelinpC);
		inpText.setCommandListener(this);

		infoForm = new Form(Language.INFO);
		infoForm.addCommand(okC);
		infoForm.setCommandListener(this);

		fileName = "";
	}

	/**
	 * Takes the text after the last dot, upper-cased, maps HTM to HTML and JPEG to JPG, then looks
	 * it up: "photo.jpeg" finds the JPG icon. Returns null when there is no dot or no matching
	 * icon.
	 */
	public Image getImageByName(String fileName) {
		int i = fileName.lastIndexOf('.');
		if (i == -1) {
			return null;
		} else {
			fileName = fileName.substring(i + 1).toUpperCase();
			if (fileName.equals("HTM")) {
				fileName = fileName + 'L';
			}
			if (fileName.equals("JPEG")) {
				fileName = "JPG";
			}
			return (Image) imgTable.get(fileName);
		}
	}

	/**
	 * Case-insensitive check against the drive root. Otherwise it drops the trailing slash and
	 * cuts after the previous slash: "A:/a/b/" becomes "A:/a/b", then "A:/a/".
	 */
	public void back() {
		if (dir.toUpperCase().equals(drive.toUpperCase())) {
			coolFtp.show(backElement);
		} else {
			dir = dir.substring(0, dir.length() - 1);
			dir = dir.substring(0, dir.lastIndexOf('/') + 1);
			openFiles();
		}
	}

	/**
	 * Lists the directory path that openFiles left in fileName. An empty or failed listing becomes
	 * null and gives an empty list. Icons are chosen from the full path dir plus name.
	 */
	private void processList() {

		String fullName;
		try {
			names = File.list(fileName);
			if (names != null) {
				if (names.length != 0) {
					images = new Image[names.length];
					for (int i = 0; i < names.length; i++) {
						fullName = dir.concat(names[i]);
						try {
							if (File.isDirectory(fullName)) {
								images[i] = folderImg;
							} else {
								images[i] = getImageByName(fullName);
							}
						} catch (Exception e) {
							System.out.println(e.toString());
						}
					}
				} else {
					names = null;
				}
			}
		} catch (Exception e) {
			names = null;
		}

		// A fresh List each time, so every command and the listener are attached again.
		if (names != null) {
			files = new List(dir, List.IMPLICIT, names, images);
		} else {
			files = new List(dir, List.IMPLICIT);
		}

		// Пункты меню для списка файлов и папок (Files).
		files.addCommand(backC);
		if (canCreate) {
			files.addCommand(savehereC);
		}
		files.addCommand(moveC);
		files.addCommand(copyC);
		files.addCommand(pasteC);
		files.addCommand(deleteC);
		files.addCommand(newfolderC);
		files.addCommand(renameC);
		files.addCommand(infoC);
		files.addCommand(driveC);
		files.addCommand(cancelC);

		files.setCommandListener(this);

		coolFtp.show(files);
	}

	/**
	 * Recursive: a directory's children are deleted first, each under the path plus '/', then the
	 * entry itself. Errors are printed and swallowed, so a partial delete is possible. Example:
	 * dir "A:/" and delName "x" clear "A:/x/…" and then delete "A:/x".
	 */
	public void delete(String dir, String delName) {

		String fullName = dir + delName;
		try {
			if (File.isDirectory(fullName)) {
				String[] fList = File.list(fullName);
				if (fList != null && fList.length != 0) {
					for (int i = 0; i < fList.length; i++) {
						delete(fullName + '/', fList[i]);
					}
				}
			}
			System.out.println(fullName);
			File.delete(fullName);
		} catch (Exception e) {
			System.out.println(e.toString());
		}
	}

	/**
	 * Must be called before browsing, since it sets the target field, the return screen and
	 * whether "save here" appears.
	 */
	public void open(TextField field, boolean canCreate) {
		this.canCreate = canCreate;
		textFieldElement = field;
		backElement = coolFtp.getCurrentShow();
		openFiles();
	}

	/**
	 * A folder path ending in '/' keeps the file name already in the field: field "A:/old/a.txt"
	 * with fileName "A:/new/" becomes "A:/new/a.txt".
	 */
	private void exportFileName() {
		if (fileName.endsWith("/")) {
			textFieldElement.setString(fileName + extractFileName(textFieldElement.getString()));
		} else {
			textFieldElement.setString(fileName);
		}
	}

	/**
	 * The wait screen appears only when navigating from the browser list itself. With fileName ""
	 * the joined path is dir, which already ends in '/', so dir stays and the list is refreshed.
	 * Any exception returns to the caller's screen, and fileName is always reset to "".
	 */
	private void openFiles() {
		if (coolFtp.getCurrentShow().equals(files)) {
			coolFtp.showWait();
		}
		try {
			fileName = dir.concat(fileName);
			if (File.isDirectory(fileName)) {
				if (!fileName.endsWith("/")) {
					dir = fileName + '/';
				}
				processList();
			} else {
				exportFileName();
				coolFtp.show(backElement);
			}
		} catch (Exception e) {
			coolFtp.show(backElement);
		}
		fileName = "";
	}

	/**
	 * Text after the last '/', e.g. "A:/x/y.txt" gives "y.txt"; without a slash it is the whole
	 * string.
	 */
	public static String extractFileName(String filepath) {
		int i = filepath.lastIndexOf('/');
		return filepath.substring(i + 1);
	}

	/**
	 * Everything up to and including the last '/', e.g. "A:/x/y.txt" gives "A:/x/"; without a
	 * slash it is "".
	 */
	public static String extractFileDir(String filepath) {
		int i = filepath.lastIndexOf('/');
		return filepath.substring(0, i + 1);
	}

	/**
	 * A new form is built on each call, with Yes/No or OK, and all of them return through
	 * commandAction.
	 */
	public void messageBox(String header, String info, int type) {

		msgForm = new Form(header);
		msgForm.append(info);
		if (type == MB_YESNO) {
			msgForm.addCommand(yesC);
			msgForm.addCommand(noC);
		} else {
			msgForm.addCommand(okC);
		}
		msgForm.setCommandListener(this);
		coolFtp.show(msgForm);
	}

	/**
	 * Обработчик нажатий кнопок.
	 */
	public void commandAction(Command c, Displayable d) {
		int i = files.getSelectedIndex();

		if (c == backC) {
			back();
		} else if (c == savehereC) {
			// Passing dir as a folder path makes exportFileName put the current folder in front of
			// the name already in the field.
			fileName = dir;
			exportFileName();
			fileName = "";
			coolFtp.show(backElement);
		} else if (c == pasteC) {
			if (action != ACT_NONE) {
				coolFtp.showWait();
				try {
					// A move clears the mark, while a copy keeps it so it can be pasted again. The
					// target is the current dir plus the same name.
					switch (action) {
						case ACT_MOVE:
							File.rename(selFileName, dir + extractFileName(selFileName));
							action = ACT_NONE;
							break;
						case ACT_COPY:
							File.copy(selFileName, dir + extractFileName(selFileName));
							break;
						default:
							break;
					}
				} catch (Exception e) {
				}
				openFiles();
			} else {
				messageBox(Language.ERROR, Language.FILE_NOT_SELECTED, MB_OK);
			}
		} else if (c == yesC) {
			coolFtp.showWait();
			try {
				// Deletes the entry selected when the confirmation is answered.
				delete(dir, names[i]);
			} catch (Exception e) {
			}
			openFiles();

		} else if (c == noC || c == okC || c == cancelinpC) {
			coolFtp.show(files);
		} else if (c == newfolderC) {
			actionFolder = ACT_CREATE;
			inpText.setTitle(Language.NAME);
			inpText.setString("");
			coolFtp.show(inpText);
		} else if (c == okinpC) {
			try {
				if (!inpText.getString().equals("")) {
					switch (actionFolder) {
						case ACT_CREATE:
							File f = new File();
							// A folder is created by opening the new path with a trailing slash.
							f.open(dir + inpText.getString() + '/');
							break;
						case ACT_RENAME:
							File.rename(dir + renFileName, dir + inpText.getString());
							break;
						case ACT_DRIVE:
							// The typed text becomes both the drive root and the current dir.
							drive = inpText.getString();
							dir = drive;
							break;
					}
				}
			} catch (Exception e) {
			}
			// fileName is "" here, so this relists dir, or the new drive.
			openFiles();
		} else if (c == cancelC) {
			coolFtp.show(backElement);

		} else if (c == driveC) {
			actionFolder = ACT_DRIVE;
			inpText.setTitle(Language.DRIVE);
			inpText.setString(drive);
			coolFtp.show(inpText);

		} else if (c == infoC) {
			try {
				// Removes the previous free-space line so only one is shown; the exception on an
				// empty form is ignored.
				infoForm.delete(0);
			} catch (Exception e) {
			}

			try {
				// Free space in whole kilobytes by integer division.
				infoForm.append(Language.DISK_FREE_SPACE
					+ ": " + (File.spaceAvailable() / 1024) + "Kb");
			} catch (Exception e) {
			}

			coolFtp.show(infoForm);


			// Обработчик список файлов.
		} else if (i != -1) {
			if (c == List.SELECT_COMMAND) {
				fileName = names[i];
				openFiles();
			} else if (c == renameC) {
				actionFolder = ACT_RENAME;
				inpText.setTitle(Language.NAME);
				renFileName = names[i];
				inpText.setString(renFileName);
				coolFtp.show(inpText);
			} else if (c == deleteC) {
				messageBox(Language.DELETE, Language.DELETE +
					" " + names[i] + "?", MB_YESNO);				
			} else if (!folderImg.equals(images[i])) {
				if (c == moveC) {
					selFileName = dir + names[i];
					action = ACT_MOVE;
				} else if (c == copyC) {
					selFileName = dir + names[i];
					action = ACT_COPY;
				} 
			}
		}
	}
}
