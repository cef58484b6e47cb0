package com.melvirel.cpc.bsf.wrac;

import com.eibus.util.logger.MelvirelLogger;
import com.eibus.util.logger.Severity;

import java.io.IOException;
import java.util.Hashtable;

/**
 * This class loader is responsible for loading the classes from the underlying JAR file.
 * It will first check the already loaded classes, then the parent class loader, and if the
 * class is still not found it will try to load it using the JarManager.
 */
public class ComponentClassLoader extends ClassLoader
{
	private static MelvirelLogger Logger = MelvirelLogger.getMelvirelLogger(ComponentClassLoader.class);

	/**
	 * Caches only classes defined from this jar, so defineClass is never called twice for the same
	 * name. Classes from the parent are not stored here.
	 */
	private Hashtable classes = null;
	private String jarFile = null;
	private JarManager jarManager = null;
	
	/**
	 * constructor takes the underlying jar as source 
	 * @param jarFile 
	 *
	 */
	public ComponentClassLoader(String jarFile) throws IOException
	{
		// The no-arg super constructor makes the system class loader the parent. The jar is
		// consulted only for classes the parent cannot load.
		super();
		this.jarFile = jarFile;
		this.classes = new Hashtable();
		this.jarManager = new JarManager(jarFile);
	}

	private byte[] getClassImplFromJar (String className)
	{
		String classPath = getClassPath(className);
		// Membership comes from the entry index built when the JarManager was created, not from
		// the current file.
		if (!this.jarManager.hasResource(classPath))
		{
			return null;
		}

		try
		{
			return this.jarManager.getResource(classPath);
		}
		catch(Exception e)
		{
			// Any extraction failure becomes null, which findClass turns into
			// ClassNotFoundException.
			return null;
		}
	}

	
	/**
	 * defines the class
	 */
	protected Class findClass(String name) throws ClassNotFoundException
	{
		Class clazz = null;

		byte[] classData = getClassImplFromJar(name);
		if (classData==null)
		{
			throw new ClassNotFoundException();
		}

		// Now really *define* the new class with the JVM.
		clazz = defineClass(name, classData, 0, classData.length);

		if (clazz == null) 
		{
			throw new ClassFormatError();
		}
		return clazz;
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
	public synchronized Class loadClass(String className, boolean resolveIt) throws ClassNotFoundException
	{
		Class result = (Class)this.classes.get(className);
		if (result  != null)
		{
			return result;
		}

		try
		{
			if (getParent() != null)
			{
				result  = getParent().loadClass(className);
			}
			else
			{
				result  = getSystemClassLoader().loadClass(className);
			}
			if (result != null)
			{
				// Classes from the parent are returned without resolving and without caching.
				return result;
			}
		}
		catch (ClassNotFoundException e)
		{
			if (Logger.isEnabled(Severity.DEBUG)){
			Logger.log (Severity.DEBUG, e.getMessage(), e);
			}
		}

		result = findClass(className);
		if (result == null)
		{
			throw new ClassFormatError();
		}

		if (resolveIt)
		{
			resolveClass(result);
		}

		this.classes.put(className, result);
		return result;
	}

	
	private String getClassPath(String name)
	{
		// For example, "a.b.C" becomes "a/b/C.class".
		return name.replace('.', '/') + ".class";
	}

	public boolean hasClass(String name)
	{
		String classPath = getClassPath(name);
		
		return this.jarManager.hasResource(classPath);
	}
}
