/*
 * Saves and loads a single byte blob per named record store through the MIDP record store API.
 * Writes delete the store and recreate it, so each store holds one record, and reads fetch record
 * 1. Failures are swallowed: writes give no sign of failure, and reads return null or false.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.microedition.rms.RecordStore;

public final class RecordStorage
{
	public static final void deleteStore(String name)
	{
		try
		{
			RecordStore.deleteRecordStore(name);
		}
		catch (Exception e) {}	
	}
	
	public static final void writeStream(String name, ByteArrayOutputStream byteArrayOutputStream)
	{
		// Deleting first keeps the store to one record, whose id is 1, which is the id readBytes
		// asks for.
		deleteStore(name);
		
		RecordStore rs = null;
		
		try
		{										
			rs = RecordStore.openRecordStore(name, true);			
			byte[] b = byteArrayOutputStream.toByteArray();
			rs.addRecord(b, 0, b.length);			
		}
		catch (Exception e) { }
		
		if(rs != null)
			try
			{
				rs.closeRecordStore();
			}
			catch (Exception e) { }
	}
	
	public static final void writeBytes(String name, byte[] b)
	{
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		
		try
		{
			byteArrayOutputStream.write(b, 0, b.length);
		}
		catch (Exception e) { }
		
		writeStream(name, byteArrayOutputStream);
	}
	
	public static final ByteArrayInputStream readStream(String name)
	{
		byte[] b;
		
		// A missing or unreadable store passes through as null rather than as an empty stream.
		if((b = readBytes(name)) == null)
			return null;
		
		return new ByteArrayInputStream(b);
	}
	
	public static final byte[] readBytes(String name)
	{
		RecordStore rs = null;
		byte[] b = null;
		
		try
		{			
			// The true flag creates the store when it is missing, so reading a new name leaves an
			// empty store behind and returns null.
			rs = RecordStore.openRecordStore(name, true);					 
			
			if(rs.getNumRecords() > 0)
				b = rs.getRecord(1);	
		}
		catch(Exception e)
		{
			b = null;			
		}  
		
		if(rs != null)
		{
			try
			{
				rs.closeRecordStore();
			}
			catch(Exception e) { }
		}
		
		return b;
	}
	
	public static final boolean hasRecords(String name)
	{
		boolean b = false;
		RecordStore rs = null;
		
		try
		{			
			// Like readBytes, this creates an empty store for a name that has none.
			rs = RecordStore.openRecordStore(name, true);		
			
			if(rs.getNumRecords() > 0)
				b = true;			
		}
		catch(Exception e)
		{
			b = false;			
		}
		
		if(rs != null)
		{
			try
			{
				rs.closeRecordStore();
			}
			catch(Exception e) { }
		}
		
		return b;
	}
}
