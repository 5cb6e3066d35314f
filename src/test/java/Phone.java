/*
 * Runs CoolFTP inside MicroEmulator's headless mode for the tests and plays the user. It presses
 * commands and list entries found by their labels, fills fields, and polls the current screen's
 * title until the expected screen appears. The phone folder, the embedded FTP server and its home
 * folder are made once per JVM and kept in static fields. Tests therefore share them, and a later
 * test may see files and saved servers an earlier one left. Every UI action runs on the emulator's
 * event thread, and the test waits until the events it queued have run.
 */
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.apache.ftpserver.ConnectionConfigFactory;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Drives CoolFTP in MicroEmulator's headless mode as a user would: commands are pressed by their
 * labels through the current screen's CommandListener on the emulator's event thread.
 */
public class Phone {

	/** The stub's phone folder (siemens.root), made once per test JVM. */
	public static File root;

	/** The home folder of the embedded FTP server's user, made once per test JVM. */
	public static File home;

	/** Starts CoolFTP if it is not running and shows its server list. */
	public static void start() throws Exception {
		if (root == null) {
			System.setProperty("java.awt.headless", "true");
			root = Files.createTempDirectory("phone").toFile();
			new File(root, "A").mkdir();
			// siemens.root is set before CoolFTP is launched below, so the stub maps drives into
			// this temporary folder from the start.
			System.setProperty("siemens.root", root.getPath());
		}
		// Relaunches when no CoolFTP is running or a test has exited to the launcher; otherwise
		// the running MIDlet is reused.
		if (!(MIDletBridge.getCurrentMIDlet() instanceof CoolFTP) || title().equals("Launcher")) {
			Headless.main(new String[] {"--appclassloader", "system", "CoolFTP"});
			waitFor(CoolFTP.TITLE);
		}
		final CoolFTP midlet = (CoolFTP) MIDletBridge.getCurrentMIDlet();
		onEventThread(new Runnable() {
			public void run() {
				// Sends whatever screen an earlier test left back to the server list.
				midlet.show(null);
			}
		});
		waitFor(CoolFTP.TITLE);
	}

	public static Displayable current() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
	}

	public static String title() {
		Displayable d = current();
		return d == null || d.getTitle() == null ? "" : d.getTitle();
	}

	/** Waits up to 20 seconds for a screen with this title. */
	public static Displayable waitFor(String title) throws Exception {
		// 200 tries of 100 ms give the 20 seconds.
		for (int i = 0; i < 200 && !title().equals(title); i++) {
			Thread.sleep(100);
		}
		if (!title().equals(title)) {
			throw new AssertionError("expected screen '" + title + "' but was '" + title() + "'");
		}
		return current();
	}

	/** Waits up to 20 seconds for an alert. */
	public static Alert alert() throws Exception {
		for (int i = 0; i < 200 && !(current() instanceof Alert); i++) {
			Thread.sleep(100);
		}
		if (!(current() instanceof Alert)) {
			throw new AssertionError("expected an alert but was '" + title() + "'");
		}
		return (Alert) current();
	}

	/** In the file browser just opened, goes to the root of drive A: through Select drive. */
	public static void driveA() throws Exception {
		press(Language.SELECT_DRIVE);
		((TextBox) current()).setString("A:/");
		press(Language.OK);
		waitFor("A:/");
	}

	public static void onEventThread(final Runnable r) throws Exception {
		final CountDownLatch done = new CountDownLatch(1);
		MIDletBridge.getMIDletAccess().getDisplayAccess().getDisplay().callSerially(new Runnable() {
			public void run() {
				try {
					r.run();
				} finally {
					done.countDown();
				}
			}
		});
		if (!done.await(60, TimeUnit.SECONDS)) {
			throw new AssertionError("the event thread did not finish");
		}
	}

	/** Presses the command with this label on the current screen. */
	public static void press(String label) throws Exception {
		final Displayable d = current();
		// getCommands and getCommandListener are not public MIDP members, so they are reached by
		// reflection on the emulator's Displayable; the first command whose label matches is
		// fired.
		Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		Vector commands = (Vector) m.invoke(d);
		for (int i = 0; i < commands.size(); i++) {
			Command c = (Command) commands.elementAt(i);
			if (c.getLabel().equals(label)) {
				fire(d, c);
				return;
			}
		}
		throw new AssertionError("no command '" + label + "' on '" + title() + "'");
	}

	private static void fire(final Displayable d, final Command c) throws Exception {
		Method m = Displayable.class.getDeclaredMethod("getCommandListener");
		m.setAccessible(true);
		final CommandListener listener = (CommandListener) m.invoke(d);
		onEventThread(new Runnable() {
			public void run() {
				listener.commandAction(c, d);
			}
		});
		// The screens that the command set are shown by events queued behind it.
		onEventThread(new Runnable() {
			public void run() {
			}
		});
	}

	/** Highlights the entry of the current list with this text. */
	public static void choose(String entry) {
		List list = (List) current();
		int i = entries(list).indexOf(entry);
		if (i == -1) {
			throw new AssertionError("no entry '" + entry + "' in " + entries(list));
		}
		// Only highlights the entry and fires nothing, so commands that act on the selected entry
		// can be pressed next.
		list.setSelectedIndex(i, true);
	}

	/** Selects the entry of the current list with this text. */
	public static void select(String entry) throws Exception {
		choose(entry);
		// Fires the list's implicit select command, as pressing the entry would.
		fire(current(), List.SELECT_COMMAND);
	}

	public static java.util.List entries(Displayable d) {
		List list = (List) d;
		java.util.List names = new java.util.ArrayList();
		for (int i = 0; i < list.size(); i++) {
			names.add(list.getString(i));
		}
		return names;
	}

	/** Fills the text field with this label on the current form. */
	public static void type(String label, String text) throws Exception {
		Form form = (Form) current();
		for (int i = 0; i < form.size(); i++) {
			// The label must match exactly, colon included, which is why callers pass names such
			// as Language.NAME + ":".
			if (form.get(i) instanceof TextField && form.get(i).getLabel().equals(label)) {
				((TextField) form.get(i)).setString(text);
				return;
			}
		}
		throw new AssertionError("no field '" + label + "' on '" + title() + "'");
	}

	/**
	 * Starts CoolFTP and connects it to Apache FtpServer on 127.0.0.1:21 (started once per test
	 * JVM, user "user" with password "pass", and "reader", who may not write), through a server
	 * saved as "test". Ends on the list of the server's root.
	 */
	public static void connect() throws Exception {
		start();
		if (home == null) {
			home = Files.createTempDirectory("ftp").toFile();
			FtpServerFactory server = new FtpServerFactory();
			ListenerFactory listener = new ListenerFactory();
			listener.setServerAddress("127.0.0.1");
			listener.setPort(21);
			server.addListener("default", listener.createListener());
			// Each test connects anew.
			ConnectionConfigFactory config = new ConnectionConfigFactory();
			config.setMaxLogins(1000);
			server.setConnectionConfig(config.createConnectionConfig());
			BaseUser user = new BaseUser();
			user.setName("user");
			user.setPassword("pass");
			user.setHomeDirectory(home.getPath());
			// Only user gets WritePermission; reader gets no authorities, which RemoteTest relies
			// on to see an upload refused.
			user.setAuthorities(java.util.Arrays.asList(new WritePermission()));
			server.setUserManager(new PropertiesUserManagerFactory().createUserManager());
			server.getUserManager().save(user);
			BaseUser reader = new BaseUser();
			reader.setName("reader");
			reader.setPassword("pass");
			reader.setHomeDirectory(home.getPath());
			server.getUserManager().save(reader);
			server.createServer().start();
		}
		// Saved servers persist as record stores for the whole JVM, so test is added only once.
		if (!entries(current()).contains("test")) {
			addServer("test", "ftp://localhost", "user", "pass");
		}
		select("test");
		// A successful login ends on the remote root, titled "/".
		waitFor("/");
	}

	/** Saves a server through New and Save. */
	public static void addServer(String name, String url, String login, String password) throws Exception {
		press(Language.NEW);
		type(Language.NAME + ":", name);
		type(Language.URL + ":", url);
		type(Language.LOGIN + ":", login);
		type(Language.PASSWORD + ":", password);
		press(Language.SAVE);
	}
}
