/*
 * Keeps a list of FTP servers in the device record store and connects to the one the user picks.
 * Each server has its own record store, named after the server, that holds the URL, login and
 * password as three UTF records. loadServerList reads every store into three vectors whose indexes
 * match the entries of the on-screen list. commandAction handles the commands: selecting an entry
 * passes its three strings to FTPClient.connect and then FTPgui.processList, while saving rewrites
 * a store and rebuilds the list. startApp must run before any command arrives, because it creates
 * the client, the GUI and the form.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class CoolFTP extends MIDlet implements CommandListener{
	public static final String ABOUT_STRING = "CoolFTP debug version\nFTP client for Siemens\nCreated by Иван Петров aka dev-dev, dev@mail.example\n>>Русский интерфейс by Переводчик translator@mail.example<<";
	public static final String TITLE = "CoolFTP";

	private Display display;
	private List serverList = null;
	private Command newC, editC, deleteC, aboutC, exitC;
	private Form serverForm;
	private Command saveC, cancelC;
	private TextField serverName, serverURL, serverLogin, serverPass;
	private FTPClient ftpClient;
	private FTPgui ftpGui;
	private Vector urls, logins, passwords;
	private Image serverImg;
	/**
	 * Index of the entry being edited, or -1 when the form creates a new server; saveServer uses
	 * it to delete the store under its old name, so a rename does not leave a second copy.
	 */
	private int selectedServer=-1;

	public CoolFTP(){
		display=Display.getDisplay(this);

		newC=new Command(Language.NEW, Command.SCREEN, 1);
		editC=new Command(Language.EDIT, Command.SCREEN, 2);
		deleteC=new Command(Language.DELETE, Command.SCREEN, 3);
		aboutC=new Command(Language.ABOUT, Command.SCREEN, 4);
		exitC=new Command(Language.EXIT, Command.SCREEN, 5);

		saveC=new Command(Language.SAVE, Command.SCREEN, 1);
		cancelC=new Command(Language.CANCEL, Command.SCREEN, 2);

		// The 32-character limit matches the MIDP limit on record store names, since this text
		// becomes the store name.
		serverName=new TextField(Language.NAME+":", "", 32, TextField.URL);
		serverURL=new TextField(Language.URL+":", "", 256, TextField.URL);
		serverLogin=new TextField(Language.LOGIN+":", "", 256, TextField.ANY);
		serverPass=new TextField(Language.PASSWORD+":", "", 256, TextField.PASSWORD);

		urls=new Vector();
		logins=new Vector();
		passwords=new Vector();
	}

	public void startApp(){
		try{
			serverImg=Image.createImage("/res/server.png");
		}catch(Exception e){
			serverImg=null;
		}

		ftpClient=new FTPClient();
		ftpGui=new FTPgui(this, ftpClient);

		serverForm=new Form("");
		serverForm.append(serverName);
		serverForm.append(serverURL);
		serverForm.append(serverLogin);
		serverForm.append(serverPass);
		serverForm.addCommand(saveC);
		serverForm.addCommand(cancelC);
		serverForm.setCommandListener(this);

		loadServerList();
	}

	/**
	 * A null argument falls back to the server list, so callers can return to the main screen
	 * without holding a reference to it.
	 */
	public void show(Displayable d){
		if(d!=null){
			display.setCurrent(d);
		}else{
			display.setCurrent(serverList);
		}
	}

	public void show(Alert a, Displayable d){
		display.setCurrent(a, d);
	}

	public Displayable getCurrentShow(){
		return display.getCurrent();
	}

	/**
	 * The exception is ignored because the title change is only a hint, for example when
	 * getCurrent returns null because nothing is shown yet.
	 */
	public void showWait(){
		try{
			display.getCurrent().setTitle(Language.WAIT+"...");
		}catch(Exception e){
		}
	}

	/**
	 * The first call shows a placeholder list titled with the wait text; later calls only retitle
	 * the current screen. The list is always replaced at the end, so its items are the store names
	 * in the order listRecordStores returns them.
	 */
	public void loadServerList(){
		if(serverList==null){
			serverList=new List(Language.WAIT+"...", List.IMPLICIT);
			show(serverList);
		}else{
			showWait();
		}
		// Cleared so the vector indexes start again at 0, matching storeList.
		urls.removeAllElements();
		logins.removeAllElements();
		passwords.removeAllElements();
		String[] storeList=RecordStore.listRecordStores();
		Image[] imageList=null;
		if(storeList!=null){
			imageList=new Image[storeList.length];
			for(int i=0; i<storeList.length; i++){
				RecordStore rs=null;
				try{
					rs=RecordStore.openRecordStore(storeList[i], false);
					// Record IDs 1 to 3 follow the order in which saveServer adds the records.
					urls.addElement((new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)))).readUTF());
					logins.addElement((new DataInputStream(new ByteArrayInputStream(rs.getRecord(2)))).readUTF());
					passwords.addElement((new DataInputStream(new ByteArrayInputStream(rs.getRecord(3)))).readUTF());
					rs.closeRecordStore();
					imageList[i]=serverImg;
				}catch(Exception e){
					System.out.println("*** Error at loadServerList() : "+e.toString());
					// A store that can't be read keeps its place, so the vectors stay in line with the list
					urls.setSize(i+1);
					logins.setSize(i+1);
					passwords.setSize(i+1);
					// If openRecordStore itself failed, rs is null and this close throws, which
					// the empty catch absorbs; that entry keeps null strings and no image.
					try{
						rs.closeRecordStore();
					}catch(Exception ee){
					}
				}
			}
			// For example, stores "home" and "work" become items 0 and 1, and urls.elementAt(1) is
			// the URL of "work".
			serverList=new List(TITLE, List.IMPLICIT, storeList, imageList);
		}else{
			serverList=new List(TITLE, List.IMPLICIT);
		}
		serverList.addCommand(newC);
		serverList.addCommand(editC);
		serverList.addCommand(deleteC);
		serverList.addCommand(aboutC);
		serverList.addCommand(exitC);
		serverList.setCommandListener(this);
		show(serverList);
	}

	/**
	 * Each delete throws when its store does not exist, which the inner catch absorbs for a new,
	 * unused name. Deleting the target name first gives a fresh store, so addRecord hands out IDs
	 * 1, 2 and 3.
	 */
	public void saveServer(){
		try{
			try{
				if(selectedServer!=-1){
					RecordStore.deleteRecordStore(serverList.getString(selectedServer));
				}
				RecordStore.deleteRecordStore(serverName.getString());
			}catch(Exception e){
			}
			// One store per server: record 1 URL, record 2 login, record 3 password
			RecordStore rs=RecordStore.openRecordStore(serverName.getString(), true);
			ByteArrayOutputStream baos=new ByteArrayOutputStream();
			DataOutputStream dos=new DataOutputStream(baos);
			dos.writeUTF(serverURL.getString());
			byte[] buffer=baos.toByteArray();
			rs.addRecord(buffer, 0, buffer.length);
			baos=new ByteArrayOutputStream();
			dos=new DataOutputStream(baos);
			dos.writeUTF(serverLogin.getString());
			buffer=baos.toByteArray();
			rs.addRecord(buffer, 0, buffer.length);
			baos=new ByteArrayOutputStream();
			dos=new DataOutputStream(baos);
			dos.writeUTF(serverPass.getString());
			buffer=baos.toByteArray();
			rs.addRecord(buffer, 0, buffer.length);
			rs.closeRecordStore();
		}catch(Exception e){
		}
	}

	public void pauseApp(){
	}

	public void destroyApp(boolean conditional){
	}

	public void commandAction(Command c, Displayable d){
		int i;
		// Read before the dispatch and equal to -1 when the list is empty; edit and delete check
		// this.
		i=serverList.getSelectedIndex();
		if(c==List.SELECT_COMMAND){
			try{
				showWait();
				ftpClient.connect((String)urls.elementAt(i), (String)logins.elementAt(i), (String)passwords.elementAt(i));
				ftpGui.processList();
			}catch(Exception ee){
				show(new Alert(Language.ERROR, ee.getMessage(), null, AlertType.ERROR), serverList);
			}finally{
				// Restores the title that showWait replaced, whether the connection succeeded or
				// failed.
				serverList.setTitle(TITLE);
			}
		}else if(c==newC){
			selectedServer=-1;
			serverForm.setTitle(Language.NEW);
			serverName.setString("");
			serverURL.setString("ftp://");
			serverLogin.setString("");
			serverPass.setString("");
			show(serverForm);
		}else if(c==editC){
			if(i!=-1){
				selectedServer=i;
				serverForm.setTitle(serverList.getString(i));
				// The name field gets the list entry, which is the store name.
				serverName.setString(serverForm.getTitle());
				serverURL.setString((String)urls.elementAt(i));
				serverLogin.setString((String)logins.elementAt(i));
				serverPass.setString((String)passwords.elementAt(i));
				show(serverForm);
			}
		}else if(c==deleteC){
			if(i!=-1){
				try{
					RecordStore.deleteRecordStore(serverList.getString(i));
				}catch(Exception e){
				}
				loadServerList();
			}
		}else if(c==aboutC){
			// Showing an Alert without a next screen makes Display return to the previous screen
			// once the alert is dismissed.
			show(new Alert(Language.ABOUT, ABOUT_STRING, null, AlertType.INFO));
		}else if(c==exitC){
			destroyApp(false);
			notifyDestroyed();
		}else if(c==saveC){
			// With an empty name nothing is saved and the user only returns to the list.
			if(!serverName.getString().equals("")){
				saveServer();
				loadServerList();
			}else{
				show(serverList);
			}
		}else if(c==cancelC){
			show(serverList);
		}
	}
}
