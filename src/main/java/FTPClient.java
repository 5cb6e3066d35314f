/*
 * An FTP client that keeps one control connection on port 21 and opens a new passive-mode data
 * connection for each listing, download or upload. Commands go out through send; each reply is
 * read by getServerResponse and classified by processResponse, which also records the data address
 * from a 227 reply and the working directory from a 257 reply. connect must succeed before
 * anything else, and every transfer sends PASV before it opens the data socket to pasvIP:pasvPort.
 * A listing fills parallel vectors that list, getSize, getDate and isDirectory read, and
 * downloadFile takes its progress total from that listing. stop sets a flag that the transfer
 * loops check, and the optional FTPLoad callback receives progress in kilobytes.
 */
import com.siemens.mp.io.File;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public class FTPClient {

	/**
	 * These values match the first digit of a three-digit reply code, which processResponse
	 * returns; callers test "> POSITIVE_INTERMEDIATE" to catch 4xx and 5xx replies.
	 */
	public static final int POSITIVE_PRELIMINARY = 1;
	public static final int POSITIVE_COMPLETION = 2;
	public static final int POSITIVE_INTERMEDIATE = 3;
	public static final int TRANSIENT_NEGATIVE = 4;
	public static final int PERMANENT_NEGATIVE = 5;

	/**
	 * The control connection: send writes commands to client, and getServerResponse reads replies
	 * from server.
	 */
	StreamConnection con = null;

	InputStream  server = null;
	OutputStream client = null;

	private boolean connected = false;

	/**
	 * A data connection is opened for each LIST, RETR or STOR and closed when that transfer ends.
	 */
	StreamConnection conStream = null;

	InputStream  inStream  = null;
	OutputStream outStream = null;

	/**
	 * Set by processResponse on a 227 reply and used right after PASV to open the data socket.
	 */
	String pasvIP = "";
	int pasvPort = 0;

	private String controlHost = "";

	/**
	 * processLine fills these. fileList, fileDate and fileSize share one index per entry, while
	 * dirList holds only directory names. Directories are inserted at index 0, so they come first,
	 * in the reverse of their arrival order.
	 */
	private Vector fileList, fileDate, fileSize, dirList;
	private String currentDirectory = "/";
	private String msg = "";
	private FTPLoad ftpLoad = null;
	/**
	 * Cleared at the start of each listing or transfer and set by stop or by a failed transfer;
	 * the read loops check it after each read.
	 */
	private boolean mustStop;

	private int bufferSize = 4096;

	/** Creates a new instance of FTPClient */
	public FTPClient() {
		fileList = new Vector();
		fileDate = new Vector();
		fileSize = new Vector();
		dirList  = new Vector();
	}

	public void setFtpLoad(FTPLoad ftpLoad) {
		this.ftpLoad = ftpLoad;
	}

	public void connect(String host, String login, String password) throws IOException {
		try {
			File.delete("log.txt");
		}
		catch(Exception e) {}

		if (host.startsWith("ftp://")) {
			host = host.substring(6);
		}
		controlHost = host;
		System.out.println("Connecting to " + host + " on port 21 ...");

		con = (StreamConnection) Connector.open("socket://" + host + ":21");

		server = con.openInputStream();
		client = con.openOutputStream();

		if (processResponse(getServerResponse()) != POSITIVE_COMPLETION)
			return;

		send("USER " + login);

		if (processResponse(getServerResponse()) != POSITIVE_INTERMEDIATE)
			throw new IOException(getMessage());

		send("PASS " + password);

		if (processResponse(getServerResponse()) != POSITIVE_COMPLETION)
			throw new IOException(getMessage());

		connected = true;
	}

	/**
	 * Does nothing before connect. The password is sent as given and is masked only in the console
	 * and file log.
	 */
	private void send(final String command) throws IOException {

		if (client == null)
			return;

		client.write((command + "\r\n").getBytes());

		String log = command;
		if (log.startsWith("PASS "))
			log = "PASS (hidden)";

		System.out.println(log);
		try {
			File.debugWrite("log.txt", log + "\r\n");
		}
		catch(Exception e) {}
	}

	/**
	 * Reads one reply line, dropping CR and stopping at LF. At end of stream it returns whatever
	 * was read, or throws when nothing was.
	 */
	private String readln() throws IOException {
		int value = 0;
		String res = "";

		while ((value = server.read()) != -1) {
			if (value == '\n')
				return res;
			else
				if (value != '\r')
					res += (char) value;
		}
		if (res.length() == 0)
			throw new IOException("Connection closed");
		return res;
	}

	/**
	 * Returns null before connect, which processResponse maps to TRANSIENT_NEGATIVE. For a
	 * multi-line reply such as "230-Welcome", it reads lines until one starts with "230 " and
	 * returns that closing line. Only the first and last lines are written to the log file.
	 */
	private String getServerResponse() throws IOException {

		if (server == null)
			return null;

		String res = readln();
		System.out.println(res);
		try {
			File.debugWrite("log.txt", res + "\r\n");
		} catch(Exception e) {}

		// Multi-line answer
		if (res.length() >= 4 && res.charAt(3) == '-') {
			final String till = res.substring(0, 3) + ' ';

			while (!(res = readln()).startsWith(till))
				System.out.println(res);
			System.out.println(res);
			try {
				File.debugWrite("log.txt", res + "\r\n");
			} catch(Exception e) {}
		}
		return res;
	}

	/**
	 * The 257 reply passes through processResponse, which updates currentDirectory.
	 */
	public void getCurrentDirectory() throws IOException {
		send("PWD");
		processResponse(getServerResponse());
	}

	/**
	 * The stored directory only changes when a later PWD reply arrives. With "..", "/pub/docs/" is
	 * searched for '/' from index 8, which finds index 4, so "CWD /pub/" is sent. A relative name
	 * is sent with a trailing slash after currentDirectory. Failures in the ".." branch are
	 * ignored.
	 */
	public void setCurrentDirectory(String path) throws IOException {

		if (path.equals("..")) {
			if (!currentDirectory.equals("/"))
				try {
					int slash = currentDirectory.lastIndexOf('/', currentDirectory.length()-2);
					send("CWD " + currentDirectory.substring(0, slash + 1));
					processResponse(getServerResponse());
				}
				catch (Exception e) {}
		}
		else {
			if (path.startsWith("/"))
				send("CWD " + path);
			else {
				if (!path.endsWith("/"))
					path = path + '/';
				send("CWD " + currentDirectory + path);
			}
			processResponse(getServerResponse());
		}
	}

	public String getFolderName()
	{
		return currentDirectory;
	}

	/**
	 * Sends PWD, then TYPE A and PASV, then opens the data socket and sends LIST. The stored
	 * listing is cleared only when LIST gets a 1xx reply, so otherwise the previous listing stays.
	 */
	public void updateFileList() throws IOException {

		mustStop = false;

        getCurrentDirectory();

		send("TYPE A");

		if (processResponse(getServerResponse()) != POSITIVE_COMPLETION)
			return;

		send("PASV");

		if (processResponse(getServerResponse()) == POSITIVE_COMPLETION) {
            conStream = (StreamConnection) Connector.open("socket://" + pasvIP + ":" + Integer.toString(pasvPort));

			System.out.println("Openning data connection IP: " + pasvIP + " PORT: " + Integer.toString(pasvPort));
			try {
				File.debugWrite("log.txt", "Openning data connection IP: " + pasvIP + " PORT: " + Integer.toString(pasvPort) + "\r\n");
			} catch(Exception e) {}

			inStream = conStream.openInputStream();

			send("LIST");

            if (processResponse(getServerResponse()) == POSITIVE_PRELIMINARY) {
				fileList.removeAllElements();
				fileDate.removeAllElements();
				fileSize.removeAllElements();
				dirList.removeAllElements();

                // Each line ends at CR and LF bytes are dropped. Text after the last CR is not
                // passed to processLine.
                byte [] buf = new byte[bufferSize];
                int bytesRead;
                String res = "";
                try
                {
                    do
                    {
                        // The data ends when the server closes the connection. A zero byte or a
                        // stop request abandons the rest of the current buffer.
                        bytesRead = inStream.read(buf);
                        for (int i=0;i<bytesRead;++i)
                        {
                            int ch = buf[i];
                            // Java bytes are signed, so -61 becomes 195 before the char cast. Each
                            // byte maps to exactly one char.
                            if (ch < 0)
                                ch += 256;
                            if (ch == 0 || mustStop)
                                break;
                            if (ch == '\r')
                            {
                                System.out.println(res);
                                try {
                                    File.debugWrite("log.txt", res + "\r\n");
                                } catch(Exception e) {}
                                processLine(res);
                                res = "";
                            }
                            else
                                if (ch != '\n')
                                    res += (char)ch;
                        }
                    }
                    while (bytesRead != -1 && !mustStop);
                }
                catch (Exception e)
                {
                    System.out.println("*** Error at updateFileList() : " + e.toString());
                }
                finally
                {
                    // Once the data connection is closed, the reply that completes LIST is read; a
                    // 4xx or 5xx reply is thrown.
                    inStream.close();
                    conStream.close();
                    if (processResponse(getServerResponse()) > POSITIVE_INTERMEDIATE)
			            throw new IOException (getMessage());
                }
			}
			inStream.close();
			inStream = null;
			conStream.close();
		}
	}

	/**
	 * Uses binary mode and reports progress in kilobytes. The size comes from the last listing, so
	 * it is 0 if src was not listed.
	 */
	public boolean downloadFile(String src, String dst) throws IOException
	{
		mustStop = false;

		if (ftpLoad != null)
		{
            ftpLoad.onLoad(Language.DOWNLOADING, Language.CONNECTING, 1, 0);
        }

        send("TYPE I");

		if (processResponse(getServerResponse()) != POSITIVE_COMPLETION)
			return false;

		send("PASV");

		if (processResponse(getServerResponse()) == POSITIVE_COMPLETION)
		{
			File f = new File();
			int fd = f.open(dst);

            // 1500 bytes gives 1 KB and 500 bytes gives 0, which becomes 1 so the percentage never
            // divides by zero.
            int fileSize = getSize(src)/1024;
            if (fileSize == 0) fileSize = 1;

            if (ftpLoad != null)
                ftpLoad.onLoad(Language.DOWNLOADING, Language.CONNECTING, fileSize, 0);

            conStream = (StreamConnection) Connector.open("socket://" + pasvIP + ":" + Integer.toString(pasvPort));

			System.out.println("Openning data connection IP: " + pasvIP + " PORT: " + Integer.toString(pasvPort));
			try {
				File.debugWrite("log.txt", "Openning data connection IP: " + pasvIP + " PORT: " + Integer.toString(pasvPort) + "\r\n");
			} catch(Exception e) {}

			inStream = conStream.openInputStream();

			send("RETR " + src);

            if (processResponse(getServerResponse()) == POSITIVE_PRELIMINARY)
			{
                int byteCount = 0;

                int kbCount = 0;
                int perCount = 0;

                byte[] buf = new byte[bufferSize];
                try
                {
                    do
                    {
						int bytesRead = inStream.read(buf);
						if (bytesRead == -1)
							break;
						byteCount += bytesRead;
						if (bytesRead > 0)
						{
							if (mustStop)
							{
								// ABOR goes on the control connection. mustStop stays set, so the
								// method returns false. Once the data connection is closed the
								// transfer's reply is read here and the ABOR's in finally.
								send("ABOR");
								inStream.close();
								conStream.close();
								processResponse(getServerResponse());
								break;
							}
							f.write(fd, buf, 0, bytesRead);

							if (ftpLoad != null)
							{
								kbCount = byteCount / 1024;
								// Integer math: for a 10 KB file after 5120 bytes, kbCount is 5
								// and perCount is 50.
								perCount = 100*kbCount/fileSize;

	                            ftpLoad.onLoad(Language.DOWNLOADING + " " + perCount + "%", kbCount + "Kb / " + fileSize + "Kb", fileSize, kbCount);

	                        }
						}
					}
	                while (true);
	                inStream.close();
	                inStream = null;
	                conStream.close();

					System.out.println(byteCount + " bytes received successfully");
					try {
						File.debugWrite("log.txt", byteCount + " bytes received successfully\r\n");
					} catch(Exception e) {}
                }
                catch (Exception e) { mustStop = true;
                    System.out.println("*** Error at downloadFile() : " + e.toString());
                }
                finally
                {
                f.close(fd);
                    if (processResponse(getServerResponse()) > POSITIVE_INTERMEDIATE)
                        throw new IOException (getMessage());
                }

            }
			else
			{
				// A RETR reply other than 1xx closes the data socket and the file, then throws the
				// server's message.
				inStream.close();
				conStream.close();
				f.close(fd);
				throw new IOException(getMessage());
			}
        }
		// True only when the data stream reached its end with no stop request and no exception.
		return !mustStop;
	}

	/**
	 * The remote name is the last path segment with spaces turned into underscores, so "/a/my
	 * file.txt" becomes "my_file.txt".
	 */
	public boolean uploadFile(String src) throws IOException {

		mustStop = false;

		if (ftpLoad != null) {
			ftpLoad.onLoad(Language.UPLOADING, Language.CONNECTING, 1, 0);
        }

        send("TYPE I");

		if (processResponse(getServerResponse()) != POSITIVE_COMPLETION)
			return false;

		send("PASV");

		if (processResponse(getServerResponse()) == POSITIVE_COMPLETION)
		{
			String dst = src.replace(' ', '_');
			dst = dst.substring(dst.lastIndexOf('/') + 1);

			File f = new File();
			int fd = f.open(src);

			// The total is in whole kilobytes with a minimum of 1, as in downloadFile.
			int fileSize = f.length(fd) / 1024;
			if (fileSize == 0)
				fileSize = 1;

            if (ftpLoad != null)
                ftpLoad.onLoad(Language.UPLOADING, Language.CONNECTING, fileSize, 0);

            conStream = (StreamConnection) Connector.open("socket://" + pasvIP + ":" + Integer.toString(pasvPort));

			System.out.println("Openning data connection IP: " + pasvIP + " PORT: " + Integer.toString(pasvPort));
			try {
				File.debugWrite("log.txt", "Openning data connection IP: " + pasvIP + " PORT: " + Integer.toString(pasvPort) + "\r\n");
			} catch(Exception e) {}

			outStream = conStream.openOutputStream();

            // A reply other than 1xx ends the upload with the server's message, so STOR is sent once.
			int response = TRANSIENT_NEGATIVE;

			while (response == TRANSIENT_NEGATIVE)
			{
				send("STOR " + dst);

				if ((response = processResponse(getServerResponse())) == POSITIVE_PRELIMINARY)
				{
					int byteCount = 0;
					int kbCount = 0;
					int perCount = 0;
					byte[] buf = new byte[bufferSize];
                    try
                    {
						do
						{
							// A read shorter than the buffer ends the loop. A 10000-byte file is
							// read as 4096, 4096 and 1808 bytes, and the loop stops after the
							// third.
							int bytesRead = f.read(fd, buf, 0, buf.length);
							byteCount += bytesRead;
							if (bytesRead > 0)
							{
								if (mustStop)
								{
									// The transfer's reply comes once the data connection is
									// closed; the ABOR's is read in finally.
									send("ABOR");
									outStream.close();
									conStream.close();
									processResponse(getServerResponse());
									break;
								}
								outStream.write(buf, 0, bytesRead);

								if (ftpLoad != null)
								{
									kbCount = byteCount / 1024;
									perCount = 100*kbCount/fileSize;

									ftpLoad.onLoad(Language.UPLOADING + " " + perCount + "%", kbCount + "Kb / " + fileSize + "Kb", fileSize, kbCount);
								}
							}
							if (bytesRead != buf.length)
								break;
						}
						while (true);
						// Closing the data connection marks the end of the file for the server;
						// finally then reads the reply that completes the transfer.
						outStream.flush();
						outStream.close();
		                outStream = null;
			            conStream.close();

						System.out.println(byteCount + " bytes sent successfully");
						try {
							File.debugWrite("log.txt", byteCount + " bytes sent successfully\r\n");
						} catch(Exception e) {}
                    }
                    catch (Exception e) { mustStop = true;
                        System.out.println("*** Error at uploadFile() : " + e.toString());
                    }
                    finally
                    {
                        f.close(fd);
                        if (processResponse(getServerResponse()) > POSITIVE_INTERMEDIATE)
                            throw new IOException (getMessage());
                    }
				}
				else
				{
					outStream.close();
					conStream.close();
					f.close(fd);
					throw new IOException(getMessage());
				}
			}
		}
		return !mustStop;
	}

	/**
	 * Returns a new array in fileList order, so directories come first.
	 */
	public String[] list() {
		String[] names = new String[fileList.size()];
		fileList.copyInto(names);
		return names;
	}

	/**
	 * Returns true when the reply class is 4 or 5; deleteDir and makeDir use the same test.
	 */
	public boolean deleteFile(String name) throws IOException {
		send("DELE " + name);
		return processResponse(getServerResponse()) > POSITIVE_INTERMEDIATE;
	}

	public boolean deleteDir(String name) throws IOException {
		send("RMD " + name);
		return processResponse(getServerResponse()) > POSITIVE_INTERMEDIATE;
	}

	public boolean makeDir(String name) throws IOException {
		// Spaces become underscores, the same as upload names.
		name = name.replace(' ', '_');
		send("MKD " + name);
		return processResponse(getServerResponse()) > POSITIVE_INTERMEDIATE;
	}

	/**
	 * Exact match against names from the last listing.
	 */
	public boolean isDirectory(String name) {
		return dirList.indexOf(name) != -1;
	}

	/**
	 * Byte size from the last listing; 0 when the name is unknown.
	 */
	public int getSize(String name) {
		int index = fileList.indexOf(name);
		if (index != -1) {
			return ((Integer) fileSize.elementAt(index)).intValue();
		} else {
			return 0;
		}
	}

	public String getDate(String name) {
		int index = fileList.indexOf(name);
		if (index != -1) {
			return (String) fileDate.elementAt(index);
		} else {
			return "";
		}
	}

	/**
	 * Expects a Unix-style line such as "drwxr-xr-x 2 u g 4096 Jan 01 12:00 docs". The name is the
	 * text after the last space, so a name with spaces keeps only its last word.
	 */
	private void processLine(String line) {

		int i = line.lastIndexOf(' ');
		String name = line.substring(i + 1);

		boolean isDir = line.startsWith("d");

		if (isDir) {
			dirList.addElement(name);
			if (fileList.size() == 0) {
				fileList.addElement(name);
			} else {
				fileList.insertElementAt(name, 0);
			}
		} else {
			fileList.addElement(name);
		}

		line = line.substring(0, i);

		// The date "Jan 01 12:00" is 12 characters, so searching back from length-14 starts inside
		// the size and finds the space before it. This leaves "4096 Jan 01 12:00", which splits
		// into the size 4096 and the date.
		i = line.lastIndexOf(' ', line.length() - 14);
		line = line.substring(i + 1, line.length());

		i = line.indexOf(' ');

		try {
			if ( (!isDir) || (fileSize.size() == 0) ) {
				fileSize.addElement(Integer.valueOf(line.substring(0, i)));
			} else {
				fileSize.insertElementAt(Integer.valueOf(line.substring(0, i)), 0);
			}
		} catch (Exception e) {
			fileSize.addElement(new Integer(0));
		}

		if ( (!isDir) || (fileDate.size() == 0) ) {
			fileDate.addElement(line.substring(i + 1));
		} else {
			fileDate.insertElementAt(line.substring(i + 1), 0);
		}
	}

	/**
	 * Stores the text after the code in msg, so "550 No such file" leaves "No such file", and
	 * returns the first digit. For "227 Entering Passive Mode (192,168,1,2,19,137)" the digits
	 * span "192,168,1,2,19,137". Splitting at the second-to-last comma gives the port
	 * 19*256+137=5001. If the port does not parse, the method returns PERMANENT_NEGATIVE, so
	 * callers skip the data connection.
	 */
	public int processResponse(final String response) {

		if (response == null || response.equals(""))
			return TRANSIENT_NEGATIVE;

		msg = response.substring(4);
		int res = Character.digit(response.charAt(0), 10);

		if (res < TRANSIENT_NEGATIVE) {
			if (response.startsWith("227")) {
				int startIndex = 5;

				while (startIndex < response.length() && "0123456789".indexOf(response.charAt(startIndex)) == -1)
					++startIndex;

				int endIndex = response.length() - 1;
				while (endIndex >= 0 && "0123456789".indexOf(response.charAt(endIndex)) == -1)
					--endIndex;

				pasvIP = response.substring(startIndex, endIndex + 1);

				startIndex = pasvIP.lastIndexOf(',', pasvIP.lastIndexOf(',') - 1);

				final String portStr = pasvIP.substring(startIndex + 1);
				pasvIP = pasvIP.substring(0, startIndex).replace(',', '.');

				// Data connections go to the host of the control connection
				if (controlHost.length() > 0)
					pasvIP = controlHost;

				startIndex = portStr.indexOf(',');

				try {
					pasvPort = Integer.parseInt(portStr.substring(0, startIndex)) * 256 + Integer.parseInt(portStr.substring(startIndex + 1));
				}
				catch (Exception e) {
					System.out.println(e.toString());
					res = PERMANENT_NEGATIVE;
				}
			}
			else
				if (response.startsWith("257")) {
					int quote;

					// A reply of "257 "/pub" is current" sets the directory to "/pub/"; single
					// quotes are tried when there is no double quote.
					if ((quote = response.indexOf('\"')) != -1)
						currentDirectory = response.substring(quote + 1, response.lastIndexOf('\"'));
					else {
						quote = response.indexOf('\'');
						currentDirectory = response.substring(quote + 1, response.lastIndexOf('\''));
					}

					if (!currentDirectory.endsWith("/"))
						currentDirectory = currentDirectory + '/';
				}
		}
		return res;
	}

	public boolean isConnected()
	{
		return connected;
	}

	public String getMessage()
	{
		return msg;
	}

	/**
	 * Only sets the flag; a running loop reacts after its next read returns data.
	 */
	public void stop() throws IOException
	{
		mustStop = true;
	}

	/**
	 * Errors from QUIT and close are ignored, and connected is cleared even if close fails.
	 */
	public void disconnect()
	{
		try
		{
			send("QUIT");
			processResponse(getServerResponse());
		}
		catch (IOException e){}
		server = null;
		client = null;
		try
		{
			con.close();
		}
		catch (IOException e){}
		finally
		{
			con = null;
			connected = false;
		}
		System.out.println("Connection closed");
	}

	/**
	 * title and status are display text; all and current are kilobytes, and a transfer sends 1 and
	 * 0 while it is still connecting.
	 */
	public interface FTPLoad {
		public void onLoad(String title, String status, int all, int current);
	}
}
