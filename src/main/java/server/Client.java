package server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Interface for clients
 * @see ClientList
 * @see Server
 */
public class Client extends Thread {
	/**
	 * storage for the client-ID
	 */
	private Integer id;

	/**
	 * output stream
	 */
	DataOutputStream out;

	/**
	 * Should the thread run?
	 */
	private boolean run;

	/**
	 * reference to the Server Class
	 * @see server.Server
	 */
	private Server server;

	/**
	 * Socket for network i/o
	 */
	private Socket socket = null;

	/**
	 * Time-stamp of last operation
	 * @see ClientList
	 * @see ClientList.GarbageCollector
	 */
	private long timestamp;

	public Client() {
		run = true;
		id = new Integer(0);
		timestamp = 0;
	}

	/**
	 * @param server reference to the Server Class
	 * @param socket Socket for network i/o
	 * @see server.Server
	 */
	public Client(Server server, Socket socket) throws IOException {
		run = true;
		id = new Integer(0);
		timestamp = 0;

		this.socket = socket;
		socket.setSoTimeout(JustDukeIt_Server.CLIENT_LIFETIME);

		this.server = server;

		out = new DataOutputStream(socket.getOutputStream());
	}

	/**
	 * @return The ID of this Client
	 */
	public Integer getID() {
		return id;
	}

	/**
	 * @return returns the time-stamp of last operation
	 */
	public long getTimeStamp() {
		return timestamp;
	}

	public void run() {
		DataInputStream in = null;
		try {
			in = new DataInputStream(socket.getInputStream());
			while (run) {
				try {
					int mtype = in.read();
					int size = 0;

					if (mtype == -1)
					{
						stopClientThread();
					}
					
					if (mtype == JustDukeIt_Server.MSG_DISCONNECT) {
						stopClientThread();
						break;
					}
					if (mtype >> 7 == 1) {
						size = 28;
						ErrorLog.logDebug("received 'new object type' from client "+getID());
					} else if (mtype >> 6 == 0) {
						size = 28;
					} else if (mtype >> 6 == 1) {
						size = 12;
						ErrorLog.logDebug("received 'undef type' from client "+getID());
					} else {
						ErrorLog.logError("undefined message from client "+getID());
						break;
					}

					byte[] data = new byte[size];
					data[0] = (byte) mtype;
					data[1] = getID().byteValue();
					in.readFully(data, 2, size - 2);

					timestamp = System.currentTimeMillis();
					if (mtype == JustDukeIt_Server.MSG_ITEMFLAG) {
						// hide the item now, show it again after ITEM_WAIT
						size = 12;
						Level l = JustDukeIt_Server.getCurrentLevel();
						byte[] msg = data.clone();
						msg[7] = (byte) JustDukeIt_Server.VISIBLE;
						(new delayedsend(this, msg)).start();
						l.setItem((data[4] & 0xFF) << 16 | (data[5] & 0xFF) << 8 | (data[6] & 0xFF), false);
						data[7] = (byte) JustDukeIt_Server.INVISIBLE;
					}
					if (mtype == JustDukeIt_Server.MSG_INITCLIENT) {
						server.sendStatus(this);
						server.getClients().put(this);
						ErrorLog.logInformation("total clients: " + server.getClients().size());
					}
					if (mtype >> 7 == 1) {
						server.addNewObject(new Integer((data[1] & 0xFF) << 16 | (data[2] & 0xFF) << 8 | (data[3] & 0xFF)), data);
					}
					if (mtype == JustDukeIt_Server.MSG_REMOVE) {
						server.remNewObject(new Integer((data[1] & 0xFF) << 16 | (data[2] & 0xFF) << 8 | (data[3] & 0xFF)));
					}

					server.sendToAll(this, data);
				} catch (ArrayIndexOutOfBoundsException e) {
					ErrorLog.logError(e);
				} catch (SocketTimeoutException e) {
					stopClientThread();
				}
			}
		} catch (IOException e) {
			ErrorLog.logError(e);
		}

		try {
			server.remNewObjectAndSendRemove(this);
			ErrorLog.logInformation("client " + this.getID() + " disconnected");
			out.close();
			in.close();
			socket.close();
			server.disconnect(this);
			JustDukeIt_Server.releaseClientID(this.getID());

		} catch (IOException ex) {
			ErrorLog.logError(ex);
		}
	}

	/**
	 * sends bytes to client
	 * @param bytes bytes to send
	 */
	public void send(byte[] bytes) {

		String hex="";
		for (int j=0; j<bytes.length; j++)
			hex = hex + Integer.toHexString(bytes[j]);
		try
		{
			out.write(bytes);
		} catch (IOException ex) {
			ErrorLog.logError("cannot send message 0x"+hex+" to client " + getID());
			ErrorLog.logError(ex);
		}
	}

	public void sendByte(int bytes) {
		String hex=Integer.toHexString(bytes);
		
		try
		{
			out.write(bytes);
		} catch (IOException ex) {
			ErrorLog.logError("cannot send message 0x"+hex+" to client " + getID());
			ErrorLog.logError(ex);
		}
	}

	/**
	 * sets new ID
	 * @param id new ID
	 * @see Client#getID
	 */
	public void setID(Integer id) {
		this.id = id;
	}

	/**
	 * sets time-stamp
	 * @param timestamp new time-stamp
	 * @see Client#getTimeStamp
	 */
	public void setTimeStamp(long timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * stops the Client-Thread
	 */
	public void stopClientThread() {
		run = false;
	}


	/**
	 * delays sending of item flag messages
	 */
	static class delayedsend extends Thread {
		byte[] msg;
		private final Client client;

		public delayedsend(Client client, byte[] message) {
			this.client = client;
			msg = message;
		}

		public void run() {
			synchronized (this) {
				try {
					wait(JustDukeIt_Server.ITEM_WAIT);
				} catch (InterruptedException ie) {
				}
				Client dummyclient = new Client();
				dummyclient.setID(new Integer(JustDukeIt_Server.SERVER_ID));
				client.server.sendToAll(dummyclient, msg);
				JustDukeIt_Server.getCurrentLevel().setItem((msg[4] & 0xFF) << 16 | (msg[5] & 0xFF) << 8 | (msg[6] & 0xFF), true);
			}
		}
	}
}
