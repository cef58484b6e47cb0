package com.melvirel.cpc.bsf.wrac;

import com.eibus.util.logger.MelvirelLogger;
import com.eibus.util.logger.Severity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * This is a manager for a JAR file, it provides a fast access way to retrieving
 * resources. It dictates how to interact with the underlying JAR file.
 */
public class JarManager 
{
	private static MelvirelLogger Logger = MelvirelLogger.getMelvirelLogger(JarManager.class);
	
	/**
	 * Maps entry name to the size recorded in the zip directory. It also serves as the membership
	 * index for hasResource and as the fallback size in extractResource.
	 */
	private Hashtable classSizes = new Hashtable();
	/**
	 * Extracted bytes are kept for the life of this manager and are never refreshed from disk.
	 */
	private Hashtable jarContents = new Hashtable();
	
	private String jarFileName;
	
	/**
	 * Reference the underlying JAR
	 * @param jarFileName 
	 *
	 */
	public JarManager(String jarFileName) throws IOException
	{
		this.jarFileName = jarFileName;
		init();
	}
	
	/**
	 * 
	 * This method retrieves the resource in a byte array, first it checks an in memory cache
	 * then it hits the disk again.
	 * 
	 * @param name 
	 * @return byte[]
	 *
	 */
	public byte[] getResource(String name)
	{
		if(jarContents.containsKey(name)){
			// Every caller gets the same cached array instance.
			return (byte[])jarContents.get(name);
		}
		byte[] bytes = extractResource(name);
		if(bytes !=null){
			jarContents.put(name, bytes);
		}
		return bytes;
	}
	
	/**
	 * 
	 * The actual extraction of the resource from the JAR file
	 * 
	 * @param name 
	 * @return byte[]
	 *
	 */
	private byte[] extractResource(String name)
	{
		// The labelled block lets the first matching entry end the scan.
		byte[] bytes = null;iterateEntries:
		{
			FileInputStream fis = null;
			BufferedInputStream bis = null;
			ZipInputStream zis = null;
			try
			{
				fis = new FileInputStream(new File(this.jarFileName));
				bis = new BufferedInputStream(fis);
				zis = new ZipInputStream(bis);
				ZipEntry ze = null;
				while ((ze = zis.getNextEntry()) != null)
				{
					if (ze.isDirectory()) continue;
					if (!ze.getName().equals(name)) continue;
					// Streamed entries can report -1 when the size is not in the local header, so
					// the size recorded by init is used instead. If the name is missing there, the
					// resulting NullPointerException is caught below and null is returned.
					int size = (int)ze.getSize();
					if (size == -1){
						size = ((Integer)classSizes.get(ze.getName())).intValue();
					}
					bytes = new byte[size];
					int rb = 0;
					int chunk = 0;
					// If the stream ends early, the rest of the array stays zero-filled.
					while ((size - rb) > 0)
					{
						chunk = zis.read(bytes, rb, size - rb);
						if (chunk == -1) break;
						rb += chunk;
					}
					break iterateEntries;
				}
			}
			catch (NullPointerException e)
			{
				String errorMsg = "Error occured while extracting resource " + e.getMessage();
				if(Logger.isEnabled(Severity.ERROR)){
				Logger.log (Severity.ERROR, errorMsg );
				}
			}
			catch(FileNotFoundException e)
			{
				String errorMsg = "Error occured while extracting resource " + e.getMessage();
				if(Logger.isEnabled(Severity.ERROR)){
				Logger.log (Severity.ERROR, errorMsg );
				}
			}
			catch (IOException e)
			{
				String errorMsg = "Error occured while extracting resource " + e.getMessage();
				if(Logger.isEnabled(Severity.ERROR)){
				Logger.log (Severity.ERROR, errorMsg );
				}
			}
			finally
			{
				try
				{
					// If opening the file failed, zis is null and this throws. The catch below
					// absorbs that.
					zis.close();
					bis.close();
					fis.close();
					zis = null;
					bis = null;
					fis = null;
				}
				catch(Exception ex)
				{
					if (Logger.isEnabled(Severity.DEBUG))
					{
						Logger.log (Severity.DEBUG, ex.getMessage(), ex);
					}
				}
			}
		}

		return bytes;
	}
	
	/**
	 * 
	 * Simple test which checks if the resource is contained in the JAR
	 * 
	 * @param name 
	 * @return boolean
	 *
	 */
	public boolean hasResource(String name)
	{
		return classSizes.containsKey(name);
	}
	
	/**
	 * 
	 * The JAR file itself is inspected and the names and sizes of all entries are put in memory 
	 * 
	 * @throws java.io.IOException
	 * 
	 */
	private void init() throws IOException
	{
		// Names and sizes are read once, so later changes to the jar are not seen by hasResource.
		// An open failure propagates to the ComponentClassLoader constructor.
		ZipFile zf = new ZipFile(this.jarFileName);
		Enumeration e = zf.entries();
		while(e.hasMoreElements())
		{
			ZipEntry ze = (ZipEntry)e.nextElement();
			// Directory entries are recorded too, so hasResource is true for them.
			this.classSizes.put(ze.getName(), new Integer(((int)ze.getSize())));
		}
		zf.close();
	}
	
	/**
	 * 
	 * The entry names of the JAR with their sizes are contained in a hashtable
	 * 
	 * @return Hashtable
	 *
	 */
	public Hashtable getClasses()
	{
		// Returns the live table, which is also the one hasResource reads.
		return this.classSizes;
	}
	
	/**
	 * 
	 * The entry names with their sizes are set here
	 * 
	 * @param classSizes
	 *
	 */
	public void setClassSizes(Hashtable classSizes)
	{
		// Replacing the table changes hasResource and the fallback sizes, but bytes already cached
		// remain.
		this.classSizes = classSizes;
	}
}
