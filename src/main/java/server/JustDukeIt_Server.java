/*
 * Starts the game server: the constructor registers a shutdown hook, sets up a rotating log, reads
 * three config files and sizes the id table, then calls run(), which stays in the accept loop
 * while run is true. run() loads the levels, creates the shared ClientList and Server, and gives
 * each accepted socket a Client with the lowest free id or a server-full reply. All state is
 * static and reached by other classes through getCurrentLevel, releaseClientID and the public
 * constants. The config must be read before LevelFactory is built and before ids is sized. stop(),
 * called from the shutdown hook, halts the collector and client threads.
 */
package server;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.StringTokenizer;

public class JustDukeIt_Server
{
	/**
	 * Relative paths resolve against the working directory: SERVERCONFIGFILE is read from it, the
	 * others from one level up.
	 */
	public static String CONFIGFILE = "../jdi.cfg", DEFINES = "../defines.h", SERVERCONFIGFILE = "jdi_server.cfg", LEVELFILE = "../level.xml";
	/**
	 * These defaults hold when no config file sets the key or a file is missing. MAXPLAYERS of 1
	 * leaves no id to issue, because slot 0 is never handed out, and SERVER_ID is not read from
	 * any file.
	 */
	public static int SERVER_ID = -1, MAXPLAYERS = 1, PORT = 1, CLIENT_LIFETIME = 60000, GC_WAIT = 10000, ITEM_WAIT = 10000, START_LEVEL = 1;
	/**
	 * Type codes for messages and objects; the config files can override each, and the hex-coded
	 * ones are read as 0x-prefixed values.
	 */
	public static int VISIBLE = 0, INVISIBLE = 1, DUKE_RED = 1, DUKE_GREEN = 2, BULLET_MG = 3, BULLET_RAIL = 4, MSG_NEW_ENVIRONMENT = 5;
	public static int ITEM_POWER25 = 6, ITEM_POWER15 = 7, ITEM_AMMO_MG = 8, ITEM_AMMO_RAIL = 9, ITEM_AMOR_50 = 10, ITEM_AMOR_100 = 11;
	public static int TERRAIN = 12, MSG_UPDATE = 13, MSG_SERVERFULL = 14, MSG_REMOVE = 15, MSG_PLAYERNAME = 16, MSG_FRAG = 17, MSG_HIT = 18;
	public static int MSG_CLIENTID = 19, MSG_LEVELID = 20, MSG_ITEMFLAG = 21, MSG_INITCLIENT = 22, MSG_DISCONNECT = 23;
	
	/**
	 * ids[i] is true while client id i is in use.
	 */
	private static boolean[] ids;
	private static boolean run = true;
	private static ServerSocket serverSocket = null;
	private static ClientList clients = null;
	private static Server server = null;
	private static LevelFactory lfac = null;
	private static JustDukeIt_Server instance;
	
	public JustDukeIt_Server()
	{
		Runtime r = Runtime.getRuntime();
		// Registered before anything else, so stop() runs on JVM exit even when startup fails
		// later; stop() itself returns early if the client list was never built.
		r.addShutdownHook(new shutDownListener(JustDukeIt_Server.instance));
		ErrorLog.setLogging(ErrorLog.LOG_DEBUG);
		try
		{
			// Logging setup failures only print a stack trace, and startup continues.
			ErrorLog.logRotate("jdi_server.log", 1024 * 1024 * 5); // rotate the logs if file size > 5MB
			ErrorLog.setLogFile("jdi_server.log", false);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		ErrorLog.logInformation("loading configuration");
		// A key set in a later file overrides the same key from an earlier one, so DEFINES wins
		// over CONFIGFILE, which wins over SERVERCONFIGFILE.
		reloadConfig(SERVERCONFIGFILE);
		reloadConfig(CONFIGFILE);
		reloadConfig(DEFINES);
		// Sized only after MAXPLAYERS is final; reloadConfig has already exited if it was above
		// 255.
		ids = new boolean[MAXPLAYERS];
		for (int i = 0; i < MAXPLAYERS; i++)
			ids[i] = false;
		// Blocks in the accept loop, so main's assignment to instance happens only after run()
		// returns.
		run();
	}
	
	//returns current Level
	public static Level getCurrentLevel()
	{
		// lfac is set by run(); this returns null when no level with the current id was loaded
		// from the level file.
		return lfac.getLevel(lfac.getCurrentLevel());
	}
		
	/**
	 * Issues an id
	 * 
	 * @return integer id
	 */
	private static Integer getMinimumClientNumber()
	{
		// Scans from 1 upward and claims the first free slot, so slot 0 is never issued; -1 means
		// every slot from 1 to MAXPLAYERS-1 is taken. Example: with MAXPLAYERS 4 and ids 1 and 2
		// in use this returns 3, and the next call returns -1 until an id is released.
		int id = -1;
		for (int i = 1; i < MAXPLAYERS; i++)
		{
			if (ids[i] == false)
			{
				id = i;
				ids[i] = true;
				break;
			}
		}
		return new Integer(id);
	}
	
	public static void main(String[] args)
	{
		instance = new JustDukeIt_Server();
	}
	
	/**
	 * Releases a clientID
	 * 
	 */
	public static void releaseClientID(Integer id)
	{
		// id must be one issued by getMinimumClientNumber; -1 would throw
		// ArrayIndexOutOfBoundsException.
		ids[id.intValue()] = false;
	}
	
	private static void reloadConfig(String filename)
	{
		try
		{
			BufferedReader data = new BufferedReader(new FileReader(filename));
			String s;
			// Each line is split on whitespace and scanned token by token. Unknown tokens are
			// skipped one at a time, so both "maxplayers 8" and a C-style "#define MSG_HIT 0x12"
			// match: "#define" is skipped, "MSG_HIT" matches, and "0x12" is taken as its value. A
			// known key must have its value on the same line, or nextToken throws.
			while ((s = data.readLine()) != null)
			{
				StringTokenizer st = new StringTokenizer(s);
				while (st.hasMoreTokens())
				{
					String var = st.nextToken(), value = null;
					if (var.equals("maxplayers"))
					{
						value = st.nextToken();
						// Read as decimal; a value above 255 ends the process, because client ids
						// go out as a single byte.
						MAXPLAYERS = Integer.valueOf(value);
						if (MAXPLAYERS > 255)
						{
							ErrorLog.logError("no more than 255 (1 byte) clients allowed, exiting...");
							System.exit(-1);
						}
					}
					else if (var.equals("server_port"))
					{
						value = st.nextToken();
						PORT = Integer.valueOf(value);
					}
					else if (var.equals("client_lifetime"))
					{
						value = st.nextToken();
						CLIENT_LIFETIME = Integer.valueOf(value);
					}
					else if (var.equals("gc_wait"))
					{
						value = st.nextToken();
						GC_WAIT = Integer.valueOf(value);
					}
					else if (var.equals("item_wait"))
					{
						value = st.nextToken();
						ITEM_WAIT = Integer.valueOf(value);
					}
					else if (var.equals("start_level"))
					{
						value = st.nextToken();
						START_LEVEL = Integer.valueOf(value);
					}
					else if (var.equals("VISIBLE"))
					{
						value = st.nextToken();
						VISIBLE = Integer.valueOf(value);
					}
					else if (var.equals("INVISIBLE"))
					{
						value = st.nextToken();
						INVISIBLE = Integer.valueOf(value);
					}
					else if (var.equals("BULLET_MG"))
					{
						value = st.nextToken();
						// substring(2) drops the two-character prefix and parses the rest as base
						// 16, so "0x1f" becomes 31.
						BULLET_MG = Integer.parseInt(value.substring(2), 16);
					}
					else if (var.equals("BULLET_RAIL"))
					{
						value = st.nextToken();
						BULLET_RAIL = Integer.parseInt(value.substring(2), 16);
					}
					else if (var.equals("DUKE_RED"))
					{
						value = st.nextToken();
						DUKE_RED = Integer.parseInt(value.substring(2), 16);
					}
					else if (var.equals("DUKE_GREEN"))
					{
						value = st.nextToken();
						DUKE_GREEN = Integer.parseInt(value.substring(2), 16);
					}
					
					else if (var.equals("ITEM_AMMO_MG"))
					{
						value = st.nextToken();
						ITEM_AMMO_MG = Integer.parseInt(value.substring(2), 16);
					}
					else if (var.equals("ITEM_AMMO_RAIL"))
					{
						value = st.nextToken();
						ITEM_AMMO_RAIL = Integer.parseInt(value.substring(2), 16);
					}
					else if (var.equals("ITEM_AMOR_100"))
					{
						value = st.nextToken();
						ITEM_AMOR_100 = Integer.parseInt(value.substring(2), 16);
					}
					else if (var.equals("ITEM_AMOR_50"))
					{
						value = st.nextToken();
						ITEM_AMOR_50 = Integer.parseInt(value.substring(2), 16);
					}
					else if (var.equals("ITEM_POWER15"))
					{
						value = st.nextToken();
						ITEM_POWER15 = Integer.parseInt(value.substring(2), 16);
					}
					else if (var.equals("ITEM_POWER25"))
					{
						value = st.nextToken();
						ITEM_POWER25 = Integer.parseInt(value.substring(2), 16);
					}
					
					else if (var.equals("MSG_CLIENTID"))
					{
						value = st.nextToken();
						MSG_CLIENTID = Integer.parseInt(value.substring(2), 16);
					}
					else if (var.equals("MSG_DISCONNECT"))
					{
						value = st.nextToken();
						MSG_DISCONNECT = Integer.parseInt(value.substring(2), 16);
					}
					else if (var.equals("MSG_FRAG"))
					{
						value = st.nextToken();
						MSG_FRAG = Integer.parseInt(value.substring(2), 16);
					}
					else if (var.equals("MSG_HIT"))
					{
						value = st.nextToken();
						MSG_HIT = Integer.parseInt(value.substring(2), 16);
					}
					else if (var.equals("MSG_NEW_ENVIRONMENT"))
					{
						value = st.nextToken();
						MSG_NEW_ENVIRONMENT = Integer.parseInt(value.substring(2), 16);
					}
					else if (var.equals("MSG_PLAYERNAME"))
					{
						value = st.nextToken();
						MSG_PLAYERNAME = Integer.parseInt(value.substring(2), 16);
					}
					else if (var.equals("MSG_REMOVE"))
					{
						value = st.nextToken();
						MSG_REMOVE = Integer.parseInt(value.substring(2), 16);
					}
					else if (var.equals("MSG_SERVERFULL"))
					{
						value = st.nextToken();
						MSG_SERVERFULL = Integer.parseInt(value.substring(2), 16);
					}
					else if (var.equals("MSG_UPDATE"))
					{
						value = st.nextToken();
						MSG_UPDATE = Integer.parseInt(value.substring(2), 16);
					}
					else if (var.equals("MSG_LEVELID"))
					{
						value = st.nextToken();
						MSG_LEVELID = Integer.parseInt(value.substring(2), 16);
					}
					else if (var.equals("MSG_ITEMFLAG"))
					{
						value = st.nextToken();
						MSG_ITEMFLAG = Integer.parseInt(value.substring(2), 16);
					}
					else if (var.equals("MSG_INITCLIENT"))
					{
						value = st.nextToken();
						MSG_INITCLIENT = Integer.parseInt(value.substring(2), 16);
					}
					else if (var.equals("TERRAIN"))
					{
						value = st.nextToken();
						TERRAIN = Integer.parseInt(value.substring(2), 16);
					}
				}
			}
			data.close();
		}
		catch (FileNotFoundException ex)
		{
			// A missing file leaves every value it would set as it was, from the defaults or an
			// earlier file.
			ErrorLog.logError("config file " + filename + " not found, using defaults");
		}
		catch (IOException e)
		{
			ErrorLog.logError(e);
		}
	}
	
	/**
	 * Start the Server connection
	 * 
	 */
	public static void run()
	{
		try
		{
			ErrorLog.logInformation("starting server on " + InetAddress.getLocalHost().getHostAddress() + ":" + PORT);
			// Binds on all local addresses; the logged address is only the local host's.
			serverSocket = new ServerSocket(PORT);
			// Levels must be loaded before any client is initialized, since initializeClient reads
			// the current level.
			lfac = new LevelFactory();
			lfac.load();
			clients = new ClientList();
			server = new Server(clients);
			ErrorLog.logInformation("waiting for players");
			while (run)
			{
				Socket sock = serverSocket.accept();
				Client c;
				try
				{
					c = new Client(server, sock);
				}
				catch (IOException ex)
				{
					// a connection that fails its setup is dropped, and the loop goes on accepting
					ErrorLog.logError(ex);
					continue;
				}
				// The id and timestamp are set before the full check, so a rejected client still
				// carries id -1 when sendServerFull runs.
				c.setID(getMinimumClientNumber());
				c.setTimeStamp(System.currentTimeMillis());
				if (c.getID().intValue() == -1)
				{
					// no id was issued, so there is none to release
					server.sendServerFull(c);
					c.stopClientThread();
				}
				else
				{
					// The client thread starts before the level and client-id frames are sent.
					c.start();
					server.initializeClient(c);
					ErrorLog.logInformation("client " + c.getID() + " connected");
				}
			}
			serverSocket.close();
		}
		catch (IOException ex)
		{
			ErrorLog.logError(ex);
		}
	}
	
	/**
	 * Stops the Server connection
	 * 
	 */
	public static void stop()
	{
		// Stops the garbage collector, then every client thread, and only then clears the
		// accept-loop flag. When the server never got that far, there is nothing to stop.
		if (clients == null)
			return;
		clients.stopGarbageCollector();
		for (Enumeration en = clients.keys(); en.hasMoreElements();)
		{
			Client c = clients.get((Integer) en.nextElement());
			c.stopClientThread();
			ErrorLog.logInformation("stopped clientthread " + c.getID());
		}
		// run is cleared while holding the server socket's monitor, and notify wakes any thread
		// waiting on that monitor.
		synchronized (serverSocket)
		{
			run = false;
			serverSocket.notify();
		}
		ErrorLog.logInformation("stopped server");
		ErrorLog.logInformation("just duke it...");
	}
	
	/**
	 * Hook to handle ctrl-c listener class
	 *
	 */
	static class shutDownListener extends Thread
	{
		
		/**
		 * Stored, but run() only calls the static stop().
		 */
		JustDukeIt_Server game;
		
		public shutDownListener(JustDukeIt_Server s)
		{
			this.game = s;
		}
		
		public void run()
		{
			JustDukeIt_Server.stop();
		}
	}
}
