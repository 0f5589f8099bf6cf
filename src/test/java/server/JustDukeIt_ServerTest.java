package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * One server for the whole run (its state is static), started through main as a user starts it,
 * with config, defines and level files from a temporary folder. Clients talk to it over loopback.
 */
public class JustDukeIt_ServerTest
{
	// from the test defines.h
	static final int MSG_LEVELID = 0x2A, MSG_CLIENTID = 0x2B, MSG_REMOVE = 0x2C;
	// defaults of JustDukeIt_Server
	static final int MSG_UPDATE = 13, MSG_SERVERFULL = 14, MSG_ITEMFLAG = 21, MSG_INITCLIENT = 22, MSG_DISCONNECT = 23;
	static final int VISIBLE = 0, INVISIBLE = 1, LIFETIME = 2000;

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	static int port;
	Vector sockets = new Vector();

	@BeforeClass
	public static void startServer() throws Exception
	{
		try (ServerSocket s = new ServerSocket(0))
		{
			port = s.getLocalPort();
		}
		JustDukeIt_Server.SERVERCONFIGFILE = write("jdi_server.cfg", "server_port " + port + "\nmaxplayers 4\nstart_level 1\n"
				+ "item_wait 500 client_lifetime " + LIFETIME + "\ngc_wait 500\n");
		JustDukeIt_Server.CONFIGFILE = write("jdi.cfg", "# overrides the server config\nstart_level 2\n");
		JustDukeIt_Server.DEFINES = write("defines.h", "#define MSG_LEVELID 0x2A\n#define MSG_CLIENTID 0x2B\n#define MSG_REMOVE 0x2C\n");
		JustDukeIt_Server.LEVELFILE = write("level.xml", "<levels><level id=\"1\"><item id=\"9\"/></level>"
				+ "<level id=\"2\"><item id=\"5\"/><item id=\"7\"/><item id=\"200\"/></level></levels>");
		new File("jdi_server.log").delete();
		Thread t = new Thread(() -> JustDukeIt_Server.main(new String[0]), "server");
		t.setDaemon(true);
		t.start();
		for (int i = 0; i < 100 && !log().contains("waiting for players"); i++)
			Thread.sleep(100);
	}

	static String write(String name, String text) throws IOException
	{
		File f = new File(folder.getRoot(), name);
		Files.writeString(f.toPath(), text);
		return f.getPath();
	}

	static String log() throws IOException
	{
		File f = new File("jdi_server.log");
		return f.exists() ? Files.readString(f.toPath()) : "";
	}

	@After
	public void closeClients() throws Exception
	{
		for (int i = 0; i < sockets.size(); i++)
			((Socket) sockets.get(i)).close();
		// the server frees the ids of closed clients on its own threads
		Thread.sleep(200);
	}

	Socket connect() throws IOException
	{
		Socket s = new Socket("127.0.0.1", port);
		s.setSoTimeout(5000);
		sockets.add(s);
		return s;
	}

	/** Connects and returns the id of MSG_CLIENTID, after checking both greeting messages. */
	int connectId(Socket s) throws IOException
	{
		byte[] level = read(s, 12), id = read(s, 12);
		assertEquals(MSG_LEVELID, level[0]);
		assertEquals(2, level[4]);
		assertEquals(MSG_CLIENTID, id[0]);
		return id[1];
	}

	/** Connects, joins and reads the three item flags of level 2. Returns the client id. */
	int join(Socket s) throws IOException
	{
		int id = connectId(s);
		send(s, MSG_INITCLIENT);
		itemFlags(s);
		return id;
	}

	/** Reads the item flags of level 2 as item id to flag. */
	static Hashtable itemFlags(Socket s) throws IOException
	{
		Hashtable flags = new Hashtable();
		for (int i = 0; i < 3; i++)
		{
			byte[] m = read(s, 12);
			assertEquals(MSG_ITEMFLAG, m[0]);
			flags.put(Integer.valueOf((m[4] & 0xFF) << 16 | (m[5] & 0xFF) << 8 | (m[6] & 0xFF)), Integer.valueOf(m[7]));
		}
		return flags;
	}

	/** Sends a message as a client does: the type, then bytes 2 and up (byte 1 is the server's). */
	static void send(Socket s, int type, int... bytes) throws IOException
	{
		byte[] m = new byte[type >> 6 == 1 ? 11 : 27];
		m[0] = (byte) type;
		for (int i = 0; i < bytes.length; i++)
			m[1 + i] = (byte) bytes[i];
		s.getOutputStream().write(m);
	}

	static byte[] read(Socket s, int n) throws IOException
	{
		byte[] b = new byte[n];
		new DataInputStream(s.getInputStream()).readFully(b);
		return b;
	}

	/** True when the server closed the connection. */
	static boolean closed(Socket s) throws IOException
	{
		try
		{
			return s.getInputStream().read() == -1;
		}
		catch (SocketTimeoutException e)
		{
			return false;
		}
		catch (IOException e)
		{
			return true;
		}
	}

	@Test
	public void startReadsConfigFilesInOrder() throws Exception
	{
		assertTrue(log().contains("waiting for players"));
		// MSG_LEVELID and MSG_CLIENTID come from defines.h, level 2 from jdi.cfg over jdi_server.cfg
		connectId(connect());
	}

	@Test
	public void connectGetsLowestFreeId() throws Exception
	{
		assertEquals(1, connectId(connect()));
		assertEquals(2, connectId(connect()));
	}

	@Test
	public void serverFullGetsOneByte() throws Exception
	{
		// maxplayers 4 issues ids 1 to 3
		for (int i = 1; i <= 3; i++)
			assertEquals(i, connectId(connect()));
		Socket s = connect();
		assertEquals(MSG_SERVERFULL, s.getInputStream().read());
		s.setSoTimeout(300);
		// nothing follows: the connection stays silent or is closed
		try
		{
			assertEquals(-1, s.getInputStream().read());
		}
		catch (SocketTimeoutException e)
		{
		}
	}

	@Test
	public void joinGetsItemsAndOthersObjects() throws Exception
	{
		Socket a = connect(), b = connect();
		int ida = join(a);
		send(a, 0x80, 1, 2, 42);
		// joining again: a gets the items but not its own object
		send(a, MSG_INITCLIENT);
		Hashtable flags = itemFlags(a);
		assertEquals(3, flags.size());
		assertEquals(VISIBLE, flags.get(5));
		assertEquals(VISIBLE, flags.get(7));
		int idb = join(b);
		byte[] object = read(b, 28);
		assertEquals((byte) 0x80, object[0]);
		assertEquals(ida, object[1]);
		assertEquals(42, object[4]);
		// the INITCLIENT of b goes on to a
		byte[] init = read(a, 28);
		assertEquals(MSG_INITCLIENT, init[0]);
		assertEquals(idb, init[1]);
	}

	@Test
	public void relayOnlyBetweenJoinedClients() throws Exception
	{
		Socket a = connect(), b = connect(), c = connect();
		int ida = join(a), idb = join(b);
		connectId(c);
		read(a, 28); // b's INITCLIENT
		// the first message arrives in two parts; the next one must stay in step
		a.getOutputStream().write(new byte[] { MSG_UPDATE, 1 });
		send(c, MSG_UPDATE, 2); // c has not joined
		Thread.sleep(100);
		a.getOutputStream().write(new byte[25]);
		send(a, MSG_UPDATE, 3);
		byte[] m = read(b, 28);
		assertEquals(MSG_UPDATE, m[0]);
		assertEquals(ida, m[1]);
		assertEquals(1, m[2]);
		assertEquals(3, read(b, 28)[2]);
		// a 12-byte type from b reaches a, and a never got its own messages
		send(b, 0x40, 4);
		m = read(a, 12);
		assertEquals(idb, m[1]);
		assertEquals(4, m[2]);
	}

	@Test
	public void objectsAreStoredRemovedAndDroppedOnLeave() throws Exception
	{
		Socket a = connect(), b = connect(), c = connect();
		int ida = join(a);
		join(b);
		read(a, 28); // b's INITCLIENT: b is in the list
		send(a, 0x80, 1, 2);
		send(a, 0x81, 3, 4);
		send(a, MSG_REMOVE, 3, 4);
		for (int i = 0; i < 3; i++)
			read(b, 28);
		join(c);
		byte[] object = read(c, 28);
		assertEquals((byte) 0x80, object[0]);
		read(b, 28); // c's INITCLIENT
		a.close();
		byte[] remove = read(c, 12);
		assertEquals(MSG_REMOVE, remove[0]);
		assertEquals(ida, remove[1]);
		assertEquals(1, remove[2]);
		assertEquals(2, remove[3]);
		// joining again, c gets no object: its next message after the item flags comes from b
		send(c, MSG_INITCLIENT);
		itemFlags(c);
		Thread.sleep(100);
		send(b, MSG_UPDATE, 9);
		assertEquals(MSG_UPDATE, read(c, 28)[0]);
	}

	@Test
	public void pickedItemHidesAndShowsAgain() throws Exception
	{
		Socket a = connect(), b = connect(), c = connect();
		join(a);
		join(b);
		read(a, 28); // b's INITCLIENT
		// item 200 has a byte of 0x80 or above
		send(a, MSG_ITEMFLAG, 0, 0, 0, 0, 200, VISIBLE);
		byte[] m = read(b, 28);
		assertEquals(MSG_ITEMFLAG, m[0]);
		assertEquals((byte) 200, m[6]);
		assertEquals(INVISIBLE, m[7]);
		connectId(c);
		send(c, MSG_INITCLIENT);
		Hashtable flags = itemFlags(c);
		assertEquals(INVISIBLE, flags.get(200));
		assertEquals(VISIBLE, flags.get(5));
		read(a, 28); // c's INITCLIENT
		read(b, 28);
		Socket[] all = { a, b, c };
		for (int i = 0; i < all.length; i++)
		{
			m = read(all[i], 28);
			assertEquals(MSG_ITEMFLAG, m[0]);
			assertEquals((byte) 200, m[6]);
			assertEquals(VISIBLE, m[7]);
		}
		Thread.sleep(100);
		send(c, MSG_INITCLIENT);
		assertEquals(VISIBLE, itemFlags(c).get(200));
	}

	@Test
	public void leaveFreesIdAndObjects() throws Exception
	{
		Socket a = connect(), b = connect();
		int ida = join(a);
		join(b);
		read(a, 28); // b's INITCLIENT
		send(a, 0x80, 1, 2);
		read(b, 28);
		send(a, MSG_DISCONNECT);
		byte[] remove = read(b, 12);
		assertEquals(MSG_REMOVE, remove[0]);
		assertEquals(ida, remove[1]);
		Thread.sleep(200);
		assertEquals(ida, connectId(connect()));
	}

	@Test
	public void silentClientIsDropped() throws Exception
	{
		Socket a = connect();
		join(a);
		long start = System.currentTimeMillis();
		assertTrue(closed(a));
		assertTrue(System.currentTimeMillis() - start >= LIFETIME - 100);
	}

	@Test
	public void logLinesAndRotation() throws Exception
	{
		assertTrue(log().matches("(?s).*\\d{4} \\(Info\\) \\[server\\]: waiting for players\n.*"));
		File small = new File("small.log"), big = new File("big.log"), taken = new File("big.log.0.zip"), zip = new File("big.log.1.zip");
		Files.writeString(small.toPath(), "1234");
		Files.writeString(big.toPath(), "1234567890");
		Files.writeString(taken.toPath(), "");
		zip.delete();
		ErrorLog.logRotate("small.log", 10);
		ErrorLog.logRotate("big.log", 10);
		assertTrue(small.exists());
		assertFalse(big.exists());
		try (ZipFile z = new ZipFile(zip))
		{
			InputStream in = z.getInputStream(z.getEntry("big.log"));
			assertEquals("1234567890", new String(in.readAllBytes()));
		}
	}
}
