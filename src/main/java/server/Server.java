/*
 * Relays game messages between clients and keeps a table of pending object messages. Every frame
 * is 12 bytes, with the type in byte 0 and '.' filler elsewhere. Object keys pack the owning
 * client id from bit 16 up, which remNewObjectAndSendRemove uses to find a client's objects.
 * initializeClient and sendStatus bring a new client up to date with the level id, its own id,
 * item visibility and other clients' objects, and sendToAll broadcasts to everyone except the
 * sender. The clients lock guards the list, and the newobjectlist lock guards the table.
 */
package server;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The Server class
 * 
 */
public class Server
{
	private ClientList clients;
	private Hashtable newobjectlist = new Hashtable();
	
	public Server(ClientList c)
	{
		this.clients = c;
	}
	
	/**
	 * 
	 * @param key
	 *            ID
	 * @param msg
	 *            Message to be sent
	 * 
	 */
	public void addNewObject(Integer key, byte[] msg)
	{
		synchronized (newobjectlist)
		{
			// A message under an existing key replaces the earlier one.
			newobjectlist.put(key, msg);
		}
	}
	
	/**
	 * Disconnects the client from the <code>ClientList</code>
	 * 
	 */
	public void disconnect(Client c)
	{
		synchronized (clients)
		{
			// Only removes the list entry; the id slot is freed by
			// JustDukeIt_Server.releaseClientID. It takes the same lock as sendToAll, so removal
			// waits for any broadcast in progress.
			clients.remove(c.getID());
		}
	}
	
	/**
	 * 
	 * @return <code>ClientList</code>
	 */
	public ClientList getClients()
	{
		return clients;
	}
	
	/**
	 * Sends server specific infos
	 * 
	 */
	public void initializeClient(Client c)
	{
		byte[] clid = new byte[12];
		Level l = JustDukeIt_Server.getCurrentLevel();
		clid[0] = (byte) JustDukeIt_Server.MSG_LEVELID;
		clid[1] = clid[2] = clid[3] = (byte) '.';
		// The level id is cut to one byte.
		clid[4] = (byte) l.getLevelID();
		clid[5] = clid[6] = clid[8] = clid[9] = clid[11] = (byte) '.';
		clid[7] = clid[10] = (byte) 'I';
		c.send(clid);
		// The same buffer is reused, so the client-id frame still carries the level id in byte 4
		// and the 'I' markers.
		clid[0] = (byte) JustDukeIt_Server.MSG_CLIENTID;
		clid[1] = (byte) c.getID().intValue();
		c.send(clid);
	}
	
	/**
	 * 
	 * @param key
	 *            ID to be removed
	 */
	public void remNewObject(Integer key)
	{
		synchronized (newobjectlist)
		{
			newobjectlist.remove(key);
			ErrorLog.logDebug("remNewObject():key:" + key + " newobjectlist has size " + newobjectlist.size());
		}
	}
	
	/**
	 * Removes a <code>NewObject</code> and sends Clients a remove Message
	 * 
	 * @param c
	 *            current <code>Client</code>
	 */
	public void remNewObjectAndSendRemove(Client c)
	{
		synchronized (newobjectlist)
		{
			for (Enumeration k = newobjectlist.keys(); k.hasMoreElements();)
			{
				Integer key = (Integer) k.nextElement();
				ErrorLog.logDebug("remNewObjectAndSendRemove(): key: " + (key.intValue() >> 16) + " clid: " + c.getID().intValue());
				// Bits 16 and up of the key hold the owner's client id, so key 0x020105 belongs to
				// client 2.
				if ((key.intValue() >> 16) == c.getID().intValue())
				{
					byte[] msg = new byte[12];
					msg[0] = (byte) JustDukeIt_Server.MSG_REMOVE;
					// The key bytes are copied high to low: for 0x020105, bytes 1 to 3 become 02
					// 01 05.
					msg[1] = (byte) (key.intValue() >> 16);
					msg[2] = (byte) (key.intValue() >> 8);
					msg[3] = (byte) key.intValue();
					msg[4] = msg[5] = msg[6] = msg[7] = msg[8] = msg[9] = msg[10] = msg[11] = (byte) '.';
					String hex = new String();
					for (int j = 0; j < msg.length; j++)
					{
						hex = hex + Integer.toHexString(msg[j]);
					}
					// sendToAll leaves out the owner; the entry is dropped after the message is
					// sent.
					sendToAll(c, msg);
					newobjectlist.remove(key);
					ErrorLog.logDebug("sent remove msg 0x" + hex);
					ErrorLog.logDebug("newobjectlist now has size " + newobjectlist.size());
				}
			}
		}
	}
	
	/**
	 * Send a Server full Message
	 * 
	 * @param c
	 *            current <code>Client</code>
	 */
	public void sendServerFull(Client c)
	{
		// A single byte, not a 12-byte frame.
		c.sendByte(JustDukeIt_Server.MSG_SERVERFULL);
	}
	
	/**
	 * Sends serverstatus on join
	 * 
	 * @param c
	 *            current <code>Client</code>
	 */
	public void sendStatus(Client c)
	{ // send current items status
		byte[] flag = new byte[12];
		flag[0] = flag[1] = flag[2] = flag[3] = flag[4] = flag[5] = flag[6] = (byte) '.';
		flag[7] = flag[10] = (byte) 'I';
		flag[8] = flag[9] = flag[11] = (byte) '.';
		Level l = JustDukeIt_Server.getCurrentLevel();
		Vector ids = l.getItemIds();
		for (int i = 0; i < ids.size(); i++)
		{
			int id = ((Integer) ids.get(i)).intValue();
			flag[0] = (byte) JustDukeIt_Server.MSG_ITEMFLAG;
			// The item id goes in bytes 4 to 6, high byte first, keeping only its low 24 bits;
			// byte 7 then carries the visibility code.
			flag[4] = (byte) (id >> 16);
			flag[5] = (byte) (id >> 8);
			flag[6] = (byte) id;
			if (l.getVisible(id))
			{
				flag[7] = (byte) JustDukeIt_Server.VISIBLE;
			}
			else
			{
				flag[7] = (byte) JustDukeIt_Server.INVISIBLE;
			}
			c.send(flag);
		}
		synchronized (newobjectlist)
		{ // send new objects
			for (Enumeration k = newobjectlist.keys(); k.hasMoreElements();)
			{
				ErrorLog.logDebug("newobjectlist has size " + newobjectlist.size());
				byte[] temp = (byte[]) newobjectlist.get(k.nextElement());
				// Skips objects whose byte 1 equals this client's id, so a client is not sent its
				// own objects.
				if (temp[1] != c.getID().intValue())
				{
					c.send(temp);
					String hex = new String();
					for (int j = 0; j < temp.length; j++)
					{
						hex = hex + Integer.toHexString(temp[j]);
					}
					ErrorLog.logDebug("sendStatus(): client:" + c.getID() + " sent 0x" + hex);
				}
			}
		}
	}
	
	/**
	 * Sends a message to all connected clients
	 * 
	 * @param from
	 *            The sender
	 * @param b
	 *            The message to be sent
	 * 
	 */
	public void sendToAll(Client from, byte[] b)
	{
		// Holds the list lock for the whole loop, so the set of recipients cannot change
		// mid-broadcast; any client with the sender's id is skipped.
		synchronized (clients)
		{
			for (Enumeration e = clients.elements(); e.hasMoreElements();)
			{
				Client to = (Client) e.nextElement();
				if (!to.getID().equals(from.getID()))
				{
					if (clients.containsKey(from) || from.getID().intValue() == JustDukeIt_Server.SERVER_ID)
					{
						to.send(b);
					}
				}
			}
		}
	}
}
