/*
 * Walks the parsed document once. The root gui element's attributes set the table's options, and
 * each page with its item descendants becomes a Page in document order. The sensor, audio and
 * motor elements fill keyed maps. Str, Int and Bool return the given default when an attribute is
 * absent, so passing a table field as the default leaves it unchanged.
 */
package Tables;

import java.awt.Color;
import java.awt.Rectangle;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the GUI data file (XML: a gui element with page/item, sensor, audio and motor elements)
 * into a GuiTable with the JDK's XML parser. Read returns null when the file can't be read or
 * has no page. Absent attributes keep the field's default.
 */
public class XmlReader
{
	String mFilename;

	public XmlReader(String filename)
	{
		mFilename = filename;
	}

	public GuiTable Read()
	{
		// Every failure lands in the one catch: a missing file, bad XML, or an unparseable number,
		// colour or date. One bad attribute therefore discards the whole file, not just its
		// element.
		try
		{
			Element gui = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(mFilename)).getDocumentElement();
			NodeList pages = gui.getElementsByTagName("page");
			// This check comes before anything is built, so a file with sensors or motors but no
			// page still gives null.
			if (pages.getLength() == 0)
				return null;
			Date created = null;
			if (gui.hasAttribute("created"))
				created = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(gui.getAttribute("created"));
			// demo is read first because the constructor takes it; the later fields use their
			// constructor value as the default.
			GuiTable tabel = new GuiTable(Bool(gui, "demo", false), created);
			tabel.mFullscreen = Bool(gui, "fullscreen", tabel.mFullscreen);
			tabel.mAudioFB = Bool(gui, "audiofb", tabel.mAudioFB);
			tabel.mSerialPort = Bool(gui, "serial", tabel.mSerialPort);
			tabel.mServerName = Str(gui, "server", tabel.mServerName);
			tabel.mPortNr = Int(gui, "port", tabel.mPortNr);
			tabel.mCentrales = Str(gui, "centrales", tabel.mCentrales);
			tabel.mBreedte = Int(gui, "width", tabel.mBreedte);
			tabel.mHoogte = Int(gui, "height", tabel.mHoogte);
			tabel.mHeader = Int(gui, "header", tabel.mHeader);
			tabel.mLinks = Int(gui, "left", tabel.mLinks);
			tabel.mBoven = Int(gui, "top", tabel.mBoven);
			tabel.mProsoftVersion = Str(gui, "prosoft", tabel.mProsoftVersion);
			tabel.mRuntimeVersion = Str(gui, "runtime", tabel.mRuntimeVersion);
			// A static field; unlike the others it falls back to false rather than its current
			// value, so each read that gets this far sets it again.
			GuiTable.Chinese = Bool(gui, "chinese", false);

			for (int p = 0; p < pages.getLength(); p++)
			{
				Element pe = (Element) pages.item(p);
				Page pg = new Page(Str(pe, "name", ""), Str(pe, "src", ""), pe.hasAttribute("back") ? Color.decode(pe.getAttribute("back")) : null);
				// getElementsByTagName matches descendants at any depth, so items nested deeper
				// under a page are included.
				NodeList items = pe.getElementsByTagName("item");
				for (int i = 0; i < items.getLength(); i++)
				{
					Element e = (Element) items.item(i);
					Item it = new Item(Int(e, "cen", 0), Int(e, "fnc", 0), Int(e, "ld", 0), Int(e, "lvl", 0), Int(e, "opt", 0), Int(e, "icon", 0),
							Str(e, "img", ""), Bool(e, "showpic", false), Bool(e, "scalepic", false), Int(e, "imgw", 0), Int(e, "imgh", 0),
							Int(e, "x", 0), Int(e, "y", 0), Int(e, "w", 0), Int(e, "h", 0), Str(e, "name", ""), Int(e, "text", 0),
							Bool(e, "defopen", false), new Rectangle(Int(e, "dx", 0), Int(e, "dy", 0), Int(e, "dw", 0), Int(e, "dh", 0)),
							Bool(e, "readonly", false), Bool(e, "pwdprotect", false), Str(e, "target", ""), Int(e, "pagetarget", 0));
					it.mShowPopup = Bool(e, "popup", false);
					pg.mItems.add(it);
				}
				tabel.mPages.add(pg);
			}

			// Searched from the root, so sensor elements are found wherever they sit, inside a
			// page or not.
			NodeList list = gui.getElementsByTagName("sensor");
			for (int i = 0; i < list.getLength(); i++)
			{
				Element e = (Element) list.item(i);
				// A list such as fnc="12, 13" becomes {12, 13} after each piece is trimmed;
				// without the attribute the list is {0, 0}.
				String[] f = Str(e, "fnc", "0,0").split(",");
				int[] fnc = new int[f.length];
				for (int j = 0; j < f.length; j++)
					fnc[j] = Integer.parseInt(f[j].trim());
				int cen = Int(e, "cen", 0);
				int ld = Int(e, "ld", 0);
				// The key puts cen above the low byte and ld in it: cen 1 and ld 3 give 0x103 =
				// 259.
				tabel.mSensors.put(new Integer((cen << 8) | ld), new Sensor(Str(e, "name", ""), Int(e, "type", 0), cen, fnc, null, null, null,
						Float.parseFloat(Str(e, "min", "0")), Float.parseFloat(Str(e, "max", "0")), Str(e, "unit", ""), Int(e, "dec", 0), Int(e, "signal", 0)));
			}
			list = gui.getElementsByTagName("audio");
			for (int i = 0; i < list.getLength(); i++)
			{
				Element e = (Element) list.item(i);
				tabel.mAudio.put(new Integer(Int(e, "ld", 0)), new Audio(Str(e, "name", "")));
			}
			list = gui.getElementsByTagName("motor");
			for (int i = 0; i < list.getLength(); i++)
			{
				Element e = (Element) list.item(i);
				tabel.mMotors.put(new Integer(Int(e, "ld", 0)), new Motor(Str(e, "name", "")));
			}
			return tabel;
		}
		catch (Exception ex)
		{
			return null;
		}
	}

	private static String Str(Element e, String name, String def)
	{
		return e.hasAttribute(name) ? e.getAttribute(name) : def;
	}

	private static int Int(Element e, String name, int def)
	{
		return e.hasAttribute(name) ? Integer.parseInt(e.getAttribute(name).trim()) : def;
	}

	private static boolean Bool(Element e, String name, boolean def)
	{
		// parseBoolean is true only for "true" in any letter case, so a value such as "yes" or "1"
		// reads as false.
		return e.hasAttribute(name) ? Boolean.parseBoolean(e.getAttribute(name).trim()) : def;
	}
}
