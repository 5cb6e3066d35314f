/*
 * Drives the remote side of an FTP session on a phone screen: a listing of the current remote
 * folder, plus forms to save a download, choose an upload, confirm a deletion, name a new folder
 * and watch transfer progress. The constructor builds every form once and registers this object as
 * the client's load listener, while processList rebuilds the listing on each refresh.
 * commandAction dispatches on command identity, and most branches end by showing the listing
 * again. Transfers run on a separate thread through run(): commandAction sets mode first, and
 * run() reads the file names from getName, saveName and sendName. onLoad receives progress from
 * the client during the transfer.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public class FTPgui implements CommandListener, Runnable ,  FTPClient.FTPLoad {
	private CoolFTP coolFtp;
	private FTPClient ftpClient;
	private FileBrowser fileBrowser;
	/**
	 * Values of mode; run() picks its download or upload branch by them.
	 */
	public static final int DOWNLOAD = 1;
	public static final int UPLOAD = 2;
	// command
	private Command oknewfolderC;
	private Command backC;
	private Command uploadC;
	private Command refreshC;
	private Command deleteC;
	private Command newfolderC;
	private Command disconC;

	private Command putC;
	private Command getC;
	private Command cancelC;
	private Command stopC;
	private Command yesdelC;
	private Command nodelC;
	private Command savetoC;
	private Command browseC;

	private Form saveForm;
	private List fileList;
	private StringItem getName;
	private StringItem getSize;
	private TextField saveName;
	private Form sendForm;
	private TextField sendName;
	private Form loadForm;
	private Gauge progress;
	private Form deleteForm;
	private StringItem deleteMsg;
	private Form newfolderForm;
	private TextField folderName;
	// mode
	private int mode;
	/**
	 * Last transfer thread started; the stop command joins it.
	 */
	private Thread thread = null;

	public FTPgui(CoolFTP coolFtp, FTPClient ftp) {
		this.coolFtp = coolFtp;
		this.ftpClient = ftp;
		// From here on the client reports transfer progress through onLoad.
		ftpClient.setFtpLoad(this);
		fileBrowser = new FileBrowser(coolFtp);

		
		oknewfolderC = new Command(Language.OK, Command.SCREEN, 1);
		backC = new Command(Language.BACK, Command.BACK, 1);
		uploadC = new Command(Language.UPLOAD, Command.SCREEN, 2);
		refreshC = new Command(Language.REFRESH, Command.SCREEN, 3);
		deleteC = new Command(Language.DELETE, Command.SCREEN, 4);
		newfolderC = new Command(Language.NEW_FOLDER, Command.SCREEN, 5);
		disconC = new Command(Language.DISCONNECT, Command.SCREEN, 6);
		
		getC = new Command(Language.SAVE, Command.SCREEN, 1);
		savetoC = new Command(Language.SAVE_TO + "...", Command.SCREEN, 2);
		// cancelC is shared by the save, upload and new-folder forms, so commandAction handles it
		// in one place by returning to the listing.
		cancelC = new Command(Language.CANCEL, Command.BACK, 3);
		
		putC = new Command(Language.SEND, Command.SCREEN, 1);
		browseC = new Command(Language.BROWSE + "...", Command.SCREEN, 2);
		stopC = new Command(Language.STOP, Command.SCREEN, 1);
		
		yesdelC = new Command(Language.YES, Command.SCREEN, 1);
		nodelC = new Command(Language.NO, Command.BACK, 2);

		// getForm
		saveForm = new Form(Language.SAVE_AS);
		getName = new StringItem(Language.FILE + ":", "");
		getSize = new StringItem(Language.SIZE + ":", "");
		// Text is limited to 255 characters.
		saveName = new TextField(Language.SAVE_AS + ":", "", 255, TextField.URL);
		saveForm.append(getName);
		saveForm.append(getSize);
		saveForm.append(saveName);
		saveForm.addCommand(getC);
		saveForm.addCommand(savetoC);
		saveForm.addCommand(cancelC);
		saveForm.setCommandListener(this);
		// putForm
		sendForm = new Form(Language.UPLOAD);
		sendName = new TextField(Language.FILE + ":", "", 255, TextField.URL);
		sendForm.append(sendName);
		sendForm.addCommand(putC);
		sendForm.addCommand(browseC);
		sendForm.addCommand(cancelC);
		sendForm.setCommandListener(this);
		// loadForm
		progress = new Gauge("", false, 1, 0);
		loadForm = new Form("");
		loadForm.append(progress);
		loadForm.addCommand(stopC);
		loadForm.setCommandListener(this);
		// deleteForm
		deleteForm = new Form(Language.DELETE);
		deleteMsg = new StringItem("", "");
		deleteForm.append(deleteMsg);
		deleteForm.addCommand(yesdelC);
		deleteForm.addCommand(nodelC);
		deleteForm.setCommandListener(this);
		// newFolderForm
		newfolderForm = new Form(Language.NEW_FOLDER);
		folderName = new TextField(Language.NAME + ":", "", 255, TextField.URL);
		newfolderForm.append(folderName);
		newfolderForm.addCommand(oknewfolderC);
		newfolderForm.addCommand(cancelC);
		newfolderForm.setCommandListener(this);
	}

	/**
	 * Builds an icon array parallel to names: directories get the folder icon, and other entries
	 * get an icon by extension, which is null when there is no dot or no icon for it.
	 */
	private Image[] getImageList(String[] names) {
		Image[] imgs = new Image[names.length];
		for (int i = 0; i < names.length; i++) {
			if (ftpClient.isDirectory(names[i])) {
				imgs[i] = fileBrowser.folderImg;
			} else {
				imgs[i] = fileBrowser.getImageByName(names[i]);
			}

		}
		return imgs;
	}

	/**
	 * Used for entering a folder and, with "..", for going up; on failure it shows the client's
	 * last message.
	 */
	public void selectFolder(String dirName) {
		try {
			ftpClient.setCurrentDirectory(dirName);
			processList();
		} catch (Exception e) {
			showMessage(Language.ERROR, ftpClient.getMessage());
		}
	}
	/**
	 * The first call creates an empty placeholder so there is a list to show behind the wait
	 * screen while the client fetches. A new List is built each time, titled with the remote
	 * folder name, so every command and the listener must be attached again. Back is offered only
	 * below the root "/".
	 */
	public void processList(){
		String[] names;
		if (fileList == null) {
			fileList = new List("", List.IMPLICIT);
		}

		try {
			coolFtp.showWait();
			coolFtp.show(fileList);
			ftpClient.updateFileList();
			names = ftpClient.list();
			if (names != null) {
				fileList = new List(ftpClient.getFolderName(), List.IMPLICIT, names, getImageList(names));
			} else {
				fileList = new List(ftpClient.getFolderName(), List.IMPLICIT);
			}
			fileList.addCommand(uploadC);
			fileList.addCommand(refreshC);
			fileList.addCommand(deleteC);
			fileList.addCommand(newfolderC);
			fileList.addCommand(disconC);
			if (!ftpClient.getFolderName().equals("/")) {
				fileList.addCommand(backC);
			}
			fileList.setCommandListener(this);

			coolFtp.show(fileList);
		} catch (Exception e) {
			showMessage(Language.ERROR, ftpClient.getMessage());
		}
	}

	/**
	 * The alert type is chosen by comparing the header with the error label.
	 */
	public void showMessage(String header, String msg) {
		if (header.equals(Language.ERROR)) {

			coolFtp.show(new Alert(header, msg, null, AlertType.ERROR));
		} else {
			coolFtp.show(new Alert(header, msg, null, AlertType.INFO));
		}
	}

	/**
	 * Always an INFO alert, even for errors, and next is passed along so the caller decides what
	 * follows it.
	 */
	public void showMessage(String header, String msg, Displayable next) {
		coolFtp.show(new Alert(header, msg, null, AlertType.INFO), next);
	}

	public void commandAction(Command c, Displayable d) {
		String name;
		String path;
		int i;
		// Read before dispatch, so commands coming from the other forms still see the listing's
		// selection; the delete confirmation relies on this.
		i = fileList.getSelectedIndex();
		if (c == List.SELECT_COMMAND && i != -1) {
			// Folders are the entries the client reports as directories.
			if (ftpClient.isDirectory(fileList.getString(i))) {
				selectFolder(fileList.getString(i));
			} else {
				name = fileList.getString(i);
				getName.setText(name);
				// Whole kilobytes by integer division, e.g. 3000 bytes gives "2Kb".
				getSize.setText(Integer.toString(ftpClient.getSize(name) / 1024) + "Kb");
				// Keeps the folder of the previous save path and swaps in the new name:
				// "A:/dl/old.txt" with "new.jpg" gives "A:/dl/new.jpg"; without a slash the path
				// is just the name.
				path = saveName.getString();
				int n = path.lastIndexOf('/');
				if (n != -1) {
					path = path.substring(0, n + 1) + name;
				} else {
					path = name;
				}
				saveName.setString(path);
				coolFtp.show(saveForm);
			}
		} else if (c == backC) {
			selectFolder("..");
		} else if (c == uploadC) {
			coolFtp.show(sendForm);
		} else if (c == deleteC) {
			if (i != -1) {
				deleteForm.setTitle(Language.DELETE);
				deleteMsg.setText(Language.DELETE + " " + fileList.getString(i) + "?");
				coolFtp.show(deleteForm);
			}
		} else if (c == refreshC) {
			processList();
		} else if (c == disconC) {
			coolFtp.showWait();
			ftpClient.disconnect();
			coolFtp.show(null);
		} else if (c == getC) {
			try {
				// mode must be set before start because run() reads it on the new thread.
				mode = DOWNLOAD;
				thread = new Thread(this);
				thread.start();
			} catch (Exception e1) {
			}
		} else if (c == savetoC) {
			fileBrowser.open(saveName, true);
		} else if (c == putC) {
			try {
				mode = UPLOAD;
				thread = new Thread(this);
				thread.start();
			} catch (Exception e) {
			}
		} else if (c == browseC) {
			fileBrowser.open(sendName, false);
		} else if (c == yesdelC) {
			coolFtp.showWait();

			// Deletes the entry selected in the listing when the confirmation is answered.
			name = fileList.getString(i);
			try {
				if (ftpClient.isDirectory(name)) {
					ftpClient.deleteDir(name);
				} else {
					ftpClient.deleteFile(name);
				}
			} catch (Exception e) {
				showMessage(Language.ERROR, e.getMessage());
			}
			// Relists even after a failed delete, so the listing matches the server.
			processList();
		} else if (c == newfolderC) {
			newfolderForm.setTitle(Language.NEW_FOLDER);
			coolFtp.show(newfolderForm);
		} else if (c == oknewfolderC) {
			// An empty name sends no request and just returns to the listing.
			if (!folderName.getString().equals("")) {
				coolFtp.showWait();
				try {
					ftpClient.makeDir(folderName.getString());
				} catch (Exception e) {
					showMessage(Language.ERROR, e.getMessage());
				}
				processList();
			} else {
				coolFtp.show(fileList);
			}
		} else if (c == cancelC || c == nodelC) {
			coolFtp.show(fileList);
		} else if (c == stopC) {
			try {
				// Errors from stopping or joining are ignored; join blocks until run() has
				// finished, then a download returns to the listing and an upload relists the
				// remote folder.
				ftpClient.stop();
			} catch (Exception e) {
			}
			try {
				thread.join();
			} catch (Exception e) {
			}
			if (mode == DOWNLOAD) {
				coolFtp.show(fileList);
			} else {
				processList();
			}
		}
	}

	/**
	 * A download passes the remote name shown in getName and the local path from saveName; an
	 * upload passes the local path from sendName. A false result is turned into an exception
	 * carrying the client's message, so the same catch shows the error alert with the listing
	 * next. A successful upload relists first so the new file appears.
	 */
	public void run() {
		try {
			switch (mode) {
			case DOWNLOAD:
				try {
					if (ftpClient.downloadFile(getName.getText(), saveName.getString())) {
						showMessage(Language.DOWNLOADING, Language.COMPLETE, fileList);
					} else {
						throw new Exception(ftpClient.getMessage());
					}
				} catch (Exception e1) {
					showMessage(Language.ERROR, e1.getMessage(), fileList);
				}
				break;
			case UPLOAD:
				try {
					if (ftpClient.uploadFile(sendName.getString())) {
						processList();
						showMessage(Language.UPLOADING, Language.COMPLETE, fileList);
					} else {
						throw new Exception(ftpClient.getMessage());
					}
				} catch (Exception e1) {
					showMessage(Language.ERROR, e1.getMessage(), fileList);
				}
				break;
			}
		} catch (Exception e) {
			coolFtp.show(fileList);
		}
	}


	/**
	 * The client calls this during transfers. A max of 0 becomes 1 because a Gauge range must be
	 * positive. The form is shown only when it is not already visible, so repeated updates do not
	 * show it again.
	 */
	public void onLoad(String info,String  msg, int max, int value) {
		loadForm.setTitle(info);
		progress.setLabel(msg);
		if (max == 0) {
			max = 1;
		}
		progress.setMaxValue(max);
		progress.setValue(value);
		if (!loadForm.isShown()) {
			coolFtp.show(loadForm);
		}
	}
}
