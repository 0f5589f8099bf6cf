/*
 * Builds the set of levels from the XML level file with a SAX handler. Each level element becomes
 * a Level stored under its id attribute, and each item element inside it marks that item id
 * visible. The current level starts at START_LEVEL, so the config must be read before
 * construction. load() must run before getLevel returns anything.
 */
package server;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class LevelFactory
{
	int currentlevel;
	Hashtable levels = new Hashtable();
	
	public LevelFactory()
	{
		currentlevel = JustDukeIt_Server.START_LEVEL;
	}
	
	public int getCurrentLevel()
	{
		return currentlevel;
	}
	
	public Level getLevel(int i)
	{
		return (Level) levels.get(new Integer(i));
	}
	
	public Vector getLevelIds()
	{
		Vector i = new Vector();
		for (Enumeration temp = levels.keys(); temp.hasMoreElements();)
		{
			Integer t = (Integer) temp.nextElement();
			i.add(t);
		}
		return i;
	}
	
	public void load()
	{
		try
		{
			XMLLoader loader = new XMLLoader(this);
			// A missing file is only logged and leaves levels empty, so getCurrentLevel then
			// returns null.
			loader.load(new FileInputStream(JustDukeIt_Server.LEVELFILE));
		}
		catch (FileNotFoundException ex)
		{
			ErrorLog.logError(ex);
		}
	}
	
	public void setCurrentLevel(int i)
	{
		currentlevel = i;
	}
	
	static class XMLLoader extends DefaultHandler
	{
		
		Level lev;
		private final LevelFactory owner;
		
		public final void endElement(String uri, String localName, String qName) throws SAXException
		{
			if (qName.equals("level"))
			{
				// The level is stored when its element closes, under whatever id was set; a level
				// with no id attribute lands under -1, and a repeated id replaces the earlier
				// level.
				owner.levels.put(new Integer(lev.getLevelID()), lev);
			}
		}
		
		public void load(InputStream is)
		{
			try
			{
				SAXParserFactory factory = SAXParserFactory.newInstance();
				// External entities are not fetched while parsing.
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				SAXParser saxParser = factory.newSAXParser();
				saxParser.parse(is, this);
			}
			catch (IOException ioe)
			{
				ErrorLog.logError(ioe);
			}
			catch (SAXException saxe)
			{
				ErrorLog.logError(saxe);
			}
			catch (ParserConfigurationException pe)
			{
				ErrorLog.logError(pe);
			}
		}
		
		public final void startElement(String uri, String localName, String element, Attributes attrs) throws SAXException
		{
			if (element.equals("level"))
			{
				// Each level element starts a fresh Level; item elements must sit inside one,
				// because lev is null before the first level.
				lev = new Level();
				for (int i = 0; i < attrs.getLength(); i++)
				{
					String name = attrs.getQName(i);
					String value = attrs.getValue(i);
					if (name.equals("id"))
						lev.setLevelID(Integer.valueOf(value).intValue());
				}
			}
			if (element.equals("item"))
			{
				for (int i = 0; i < attrs.getLength(); i++)
				{
					String name = attrs.getQName(i);
					String value = attrs.getValue(i);
					if (name.equals("id"))
						lev.setItem(Integer.valueOf(value).intValue(), true);
				}
				return;
			}
		}
		
		public XMLLoader(LevelFactory owner)
		{
			this.owner = owner;
		}
	}
}
