package com.melvirel.cpc.bsf.wrac;

import com.melvirel.cpc.bsf.util.WSAppSProperties;
import com.eibus.util.logger.MelvirelLogger;
import com.eibus.util.logger.Severity;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This is the default WRAC implementation
 */
public class BsfClassLoader extends ClassLoader
{
	private static MelvirelLogger Logger = MelvirelLogger.getMelvirelLogger(BsfClassLoader.class);

	/**
	 * Keys are targetLocation plus the jar name. reload must build its key the same way to replace
	 * an entry.
	 */
	private Hashtable componentClassLoaders = new Hashtable();
	private URLClassLoader urlLoader = null;
	private String targetLocation = null;

	/**
	 * 
	 * Provided as part of the ClassLoader interface.
	 * 
	 * @param parent
	 *
	 */
	public BsfClassLoader(ClassLoader parent)
	{
		this(null, parent);
	}

	/**
	 * 
	 * From the target location create a set of ComponentClassLoaders. The target directory
	 * is scanned for .JARs and per JAR file a ComponentClassLoader is created.
	 * 
	 * @param target 
	 * @param parent 
	 *
	 */
	public BsfClassLoader(String target, ClassLoader parent)
	{
		super(parent);
		// With no target and no deploy folder, the constructor returns early. targetLocation and
		// urlLoader stay null and no component loaders exist, so only the parent can supply
		// classes.
		if(target == null) {
			
			String deployFolder = WSAppSProperties.getDeployFolderPath(); 
			if(deployFolder == null || "".equals(deployFolder)) {
				if (Logger.isEnabled(Severity.INFO)){
				Logger.log (Severity.INFO, " Deploy Folder path is not availabe in the wsapps.prperties file.");
				}
				return;
			} else {
				// The separator is appended because jar paths are built as targetLocation + name.
				// An explicit target must therefore already end with a separator.
				target = deployFolder+File.separatorChar;
				if (Logger.isEnabled(Severity.INFO)){
				Logger.log (Severity.INFO, " Loading the classes from location :"+target);
				}
			}
			
		} 
		targetLocation = target;
		createClassLoader();
	}
	

	private void createClassLoader()
	{
		File dir = new File(targetLocation);
		// list returns null when the path is not a readable directory. In that case no component
		// loaders are made, but urlLoader is still built below.
		String[] jarFiles = dir.list(new JarFilter());
		
		if (jarFiles != null)
		{
			URL[] urls = new URL[jarFiles.length + 1];
			String[] jarFileNames = new String[jarFiles.length];
			try
			{
				urls[0] = dir.toURL();
					
				for (int i = 0; i < jarFiles.length; i++)
				{
					String jarUrlSpec = "jar:file:" + File.separatorChar + targetLocation + jarFiles[i] + "!/";
					urls[i + 1] = new URL(jarUrlSpec);
					jarFileNames[i] = targetLocation + jarFiles[i];
					// A jar that fails to open is logged and skipped, and the remaining jars still
					// get loaders.
					try
					{
						ComponentClassLoader ccl = new ComponentClassLoader(jarFileNames[i]);
						this.componentClassLoaders.put(jarFileNames[i], ccl);
					}
					catch (IOException ex)
					{
						String errorMsg = "Error occured while creating ComponentClassLoader " + ex.getMessage();
						if(Logger.isEnabled(Severity.ERROR)){
						Logger.log (Severity.ERROR, errorMsg );
						}
						
					}
				}
			}
			catch (MalformedURLException e)
			{
				String errorMsg = "Error occured while creating ComponentClassLoader " + e.getMessage();
				if(Logger.isEnabled(Severity.ERROR)){
				Logger.log (Severity.ERROR, errorMsg );
				}
			}
		}
		try
		{
			// urlLoader covers only loose classes in the directory itself. Jar contents are
			// reached through the component loaders.
			URL[] urls = new URL[1];
			urls[0] = dir.toURL();
			this.urlLoader = new URLClassLoader(urls);
		}
		catch (MalformedURLException e)
		{
			String errorMsg = "Error occured while creating URLClassLoader " + e.getMessage();
			if(Logger.isEnabled(Severity.ERROR)){
			Logger.log (Severity.ERROR, errorMsg );
			}
		}
	}

	
	/**
	 * 
	 * This method makes sure that the a ComponentClassLoader is reloaded of a certain name
	 * 
	 * @param jarName 
	 *
	 */
	public void reload(String jarName)
	{
		String jarFileName = this.targetLocation + jarName;
		
		// The old loader is removed first. If the new one cannot be created, classes from that jar
		// are no longer found.
		this.componentClassLoaders.remove(jarFileName);
		try
		{
			this.componentClassLoaders.put(jarFileName, new ComponentClassLoader(jarFileName));
		}
		catch (IOException ex)
		{
			String errorMsg = "Error occured while creating ComponentClassLoader " + ex.getMessage();
			if(Logger.isEnabled(Severity.ERROR)){
			Logger.log (Severity.ERROR, errorMsg );
			}
		}
	}
	

	/* (non-Javadoc)
	 * @see java.lang.ClassLoader#loadClass(java.lang.String)
	 */
	public Class loadClass(String className) throws ClassNotFoundException
	{
		return loadClass(className, true);
	}
	

	/* (non-Javadoc)
	 * @see java.lang.ClassLoader#loadClass(java.lang.String, boolean)
	 */
	public synchronized Class loadClass(String name, boolean resolveIt) 
		throws ClassNotFoundException 
	{
		// Lookup order is parent (or system) loader, then the directory URL loader, then a
		// component loader. Hashtable enumeration order is unspecified, so if several jars hold
		// the same class, which one wins is not fixed.
		Class c = null;

		// First try to use the parent's class loader
		try
		{
			if (getParent() != null)
			{
				c = getParent().loadClass(name);
			}
			else
			{
				c = getSystemClassLoader().loadClass(name);
			}
			if(c != null)
			{
				if(resolveIt)
				{
					resolveClass(c);
				}
				return c;
			}
		}
		catch (ClassNotFoundException e)
		{
			if (Logger.isEnabled(Severity.DEBUG)){
			Logger.log (Severity.DEBUG, e.getMessage(), e);
			}
		}
		
		// Then try to load from a URLClassLoader
		try
		{
			if (this.urlLoader != null) 
			{
				c = this.urlLoader.loadClass(name);
				if(c != null)
				{
					if(resolveIt) 
					{
						resolveClass(c);
					}
					return c;
				}
			}
		}
		catch (ClassNotFoundException e)
		{
			if (Logger.isEnabled(Severity.DEBUG)){
			Logger.log (Severity.DEBUG, e.getMessage(), e);
			}
		}
		
		// Finally loop over the set of ComponentClassLoaders until the one responsible for this class
		// is found, if the class is found load it with that ComponentClassLoader.
		Enumeration keys = this.componentClassLoaders.keys();
		ComponentClassLoader classloader = null;
		while (keys.hasMoreElements())
		{
			ComponentClassLoader loader = (ComponentClassLoader)this.componentClassLoaders.get(keys.nextElement());
			if (loader.hasClass(name))
			{
				classloader = loader;
				break;
			}
		}
		if (classloader != null)
		{
			c = classloader.loadClass(name, resolveIt);
		}
		if (c == null)
		{
			// Thrown without a message when no source supplied the class.
			throw new ClassNotFoundException();
		}
		
		return c;
	}
	
	/**
	 * <p>This filter implementation assures that the filter only scans files ending with 'jar' with out any directories. </p>
	 */
	private class JarFilter implements FilenameFilter
	{
		public boolean accept(File dir, String name)
		{
			File current = new File(dir, name);
			// The match is case-sensitive and needs no dot. For example "x.jar" and "foojar" both
			// pass, but "X.JAR" does not.
			return !current.isDirectory() && name.endsWith("jar");
		}
	}
}
