/*
 * Maps names to typed 16-bit values. Each entry is stored as a two-element short array holding the
 * type (0 for int, 1 for boolean) and the value. load fills the table from a count-prefixed binary
 * stream, and the getters read the value back as an int or as text.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

public class ValueTable
{
	private Hashtable table = null;
	
	public ValueTable()
	{
		this.table = new Hashtable();
	}
	
	/**
	 * The value is cut to 16 bits, so 70000 is stored as 4464.
	 */
	private short[] pack(int dataType, int value)
	{
		short[] result = new short[2]; //0- datatype, 1 - value
		result[0] = (short)dataType;
		result[1] = (short)value;
		return result;
	}
	
	public void setInt(String key, int value)
	{
		short[] box = pack(0, value);
		this.table.put(key, box); 
	}
	
	public void setBoolean(String key, boolean value)
	{
		short[] box = pack(1, (value ? 1 : 0));
		this.table.put(key, box);
	}
	
	/**
	 * Booleans come back as "1" or "0". A missing key throws inside the try, prints the key and
	 * returns "".
	 */
	public String getString(String key)
	{
		try
		{
			String str = "";
			short[] box = (short[])this.table.get(key);
			int v = box[1];
			str += v;
			return str;
		}
		catch (Exception ex)
		{
			System.out.println(key);
			return "";
		}
	}
	
	/**
	 * A missing key returns 0, the same as a stored 0.
	 */
	public int getInt(String key)
	{
		try
		{
			short[] box = (short[])this.table.get(key);
			return box[1];
		}
		catch (Exception ex)
		{
			System.out.println(key);
			return 0;
		}
	}
	
	/**
	 * Returns -1 for a missing key.
	 */
	public byte getType(String key)
	{
		short[] box = (short[])this.table.get(key);
		if(box != null)
		{
			return (byte)box[0];
		}
		return (byte)-1; 
	}
	
	/**
	 * Reads a short count, then for each entry: a short name length, that many name bytes in the
	 * default charset, a type byte and a short value. Only type 1 is stored as boolean, true when
	 * the value is 1. A repeated name overwrites the earlier entry, and an error stops reading but
	 * keeps the entries already loaded.
	 */
	public void load(DataInputStream din)
	{
		try
		{
			byte[] data = null;
			String name = "";
			short count = din.readShort();
			
			for (int i = 0; i < count; ++i)
			{
				int len = din.readShort();
				data = new byte[len];
				din.readFully(data);
				name = new String(data);
				data = null;
				byte dataType = din.readByte();
				int value = din.readShort();
				if(dataType == 1)
				{
					this.setBoolean(name, value == 1);
				}
				else
				{
					this.setInt(name, value);
				}
			}
		}
		catch (Exception ex)
		{
			System.out.println(ex.toString());
		}
	}
	
	/**
	 * An IOException from the load or from close is ignored.
	 */
	public void loadResource(String resource)
	{
		DataInputStream din = new DataInputStream(resource.getClass().getResourceAsStream(resource));
		try
		{
			this.load(din);
			din.close();
		}
		catch (IOException ex)
		{
		}
		finally
		{
			din = null;
		}
	}
}
