/*
 * Stand-in for the Siemens phone's file API (com.siemens.mp.io.File), which no registry serves.
 * Only the members that FTPClient and FileBrowser call. The phone's drives map onto a folder of
 * this machine named by the system property siemens.root (default "phone"): "A:/music/a.mid" is
 * <root>/A/music/a.mid, and a name with no drive lies in <root> itself.
 */
package com.siemens.mp.io;

import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

public class File {

	private Vector handles = new Vector();

	private static java.io.File path(String name) {
		String root = System.getProperty("siemens.root", "phone");
		if (name.length() >= 2 && name.charAt(1) == ':') {
			return new java.io.File(root, name.charAt(0) + name.substring(2));
		}
		return new java.io.File(root, name);
	}

	private RandomAccessFile handle(int fd) {
		return (RandomAccessFile) handles.elementAt(fd);
	}

	/**
	 * Opens or creates a file for reading and writing from its start. A name ending with '/'
	 * creates that folder and gives no descriptor (-1).
	 */
	public int open(String name) throws IOException {
		java.io.File file = path(name);
		if (name.endsWith("/")) {
			if (!file.isDirectory() && !file.mkdirs()) {
				throw new IOException("Cannot create " + name);
			}
			return -1;
		}
		handles.addElement(new RandomAccessFile(file, "rw"));
		return handles.size() - 1;
	}

	/** Reads up to len bytes, fewer only at the end of the file; 0 when none are left. */
	public int read(int fd, byte[] b, int off, int len) throws IOException {
		RandomAccessFile raf = handle(fd);
		int total = 0;
		while (total < len) {
			int n = raf.read(b, off + total, len - total);
			if (n == -1) {
				break;
			}
			total += n;
		}
		return total;
	}

	public int write(int fd, byte[] b, int off, int len) throws IOException {
		handle(fd).write(b, off, len);
		return len;
	}

	public int length(int fd) throws IOException {
		return (int) handle(fd).length();
	}

	public int close(int fd) throws IOException {
		handle(fd).close();
		handles.setElementAt(null, fd);
		return 0;
	}

	/** Deletes a file or an empty folder. */
	public static int delete(String name) throws IOException {
		if (!path(name).delete()) {
			throw new IOException("Cannot delete " + name);
		}
		return 0;
	}

	public static void debugWrite(String name, String text) throws IOException {
		java.io.File file = path(name);
		file.getAbsoluteFile().getParentFile().mkdirs();
		FileWriter out = new FileWriter(file, true);
		try {
			out.write(text);
		} finally {
			out.close();
		}
	}

	/** The names in a folder, sorted, or null where it is no folder. */
	public static String[] list(String folder) throws IOException {
		String[] names = path(folder).list();
		if (names != null) {
			Arrays.sort(names);
		}
		return names;
	}

	public static boolean isDirectory(String name) throws IOException {
		return path(name).isDirectory();
	}

	public static int rename(String from, String to) throws IOException {
		if (!path(from).renameTo(path(to))) {
			throw new IOException("Cannot rename " + from + " to " + to);
		}
		return 0;
	}

	public static int copy(String from, String to) throws IOException {
		Files.copy(path(from).toPath(), path(to).toPath());
		return 0;
	}

	/** Free bytes on the disk that holds the phone's folder. */
	public static long spaceAvailable() throws IOException {
		java.io.File root = path("");
		root.mkdirs();
		return root.getUsableSpace();
	}
}
