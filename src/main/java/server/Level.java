/*
 * Holds one level's numeric id and a synchronized table that maps each item id to whether it is
 * visible.
 */
package server;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class Level
{
	Hashtable items = new Hashtable();
	int levelid = -1;
	
	public Level()
	{
	}
	
	public synchronized Vector getItemIds()
	{
		// Returns a new Vector, so callers can loop over it while items change.
		Vector i = new Vector();
		for (Enumeration temp = items.keys(); temp.hasMoreElements();)
		{
			Integer t = (Integer) temp.nextElement();
			i.add(t);
		}
		return i;
	}
	
	public int getLevelID()
	{
		return levelid;
	}
	
	public synchronized boolean getVisible(int i)
	{
		// An id never set has no entry, so unboxing the null throws NullPointerException.
		return ((Boolean) items.get(new Integer(i))).booleanValue();
	}
	
	public synchronized void setItem(int id, boolean visible)
	{
		items.put(new Integer(id), new Boolean(visible));
	}
	
	public synchronized void setLevelID(int id)
	{
		levelid = id;
	}
}
