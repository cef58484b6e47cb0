/*
 * Loads bsf.properties once, at class initialisation, into one static Properties table that every
 * accessor reads and writes. It looks first under the install directory's bsf folder, then in the
 * working directory. isPropertiesOk records whether a file was found and loaded. save writes the
 * table back to whichever file was last chosen as propsFile.
 */
package com.melvirel.cpc.bsf.util;

import com.melvirel.cpc.bsf.busobject.exception.BsfRuntimeException;
import com.eibus.util.logger.MelvirelLogger;
import com.eibus.util.logger.Severity;
import com.eibus.util.system.EIBProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * This class is used to sets the values for the properties. It contains methods to read, store and
 * get properties.
 */
public class BSFProperties
{
  private static MelvirelLogger Logger = MelvirelLogger
      .getMelvirelLogger(BSFProperties.class);

  private static Properties BSFProps = new Properties();

  /**
   * True only after a file loaded and readList ran; any exception during initialisation resets it
   * to false.
   */
  private static boolean isPropertiesOk = false;

  private static FileOutputStream fOStream;

  private static FileInputStream fStream;

  private static File propsFile;

  // Static Initializer of the class.
  static
  {
    String filePath = null;
    String wcpInstallDir = EIBProperties.getInstallDir();
    String dirSep = System.getProperty("file.separator");
    String propFileName = "bsf.properties";
    
    try
    {

      if (wcpInstallDir != null)
      {
        // For example, an install directory of /opt/x with a "/" separator gives
        // /opt/x/bsf/bsf.properties.
        filePath = wcpInstallDir + dirSep + "bsf" + dirSep + propFileName;
      }
      else
      {
        filePath = propFileName;
      }
      propsFile = new File(filePath);
      if (propsFile != null && propsFile.exists())
      {
        fStream = new FileInputStream(propsFile);
        BSFProps.load(fStream);
        isPropertiesOk = true;
      }
      else
      {
        // The fallback is the bare name, resolved against the working directory; it stays the save
        // target even when no such file exists.
        propsFile = new File(propFileName);
        if ((propsFile != null) && propsFile.exists())
        {
          fStream = new FileInputStream(propsFile);
          BSFProps.load(fStream);
          isPropertiesOk = true;
        }
        else
        {
          isPropertiesOk = false;
        }
      }
      if (isPropertiesOk)
      {
        readList();
      }
    }
    catch (Exception e)
    {
      // Every failure is swallowed here, so callers must check isPropertiesOk rather than expect
      // an exception.
      isPropertiesOk = false;
    }
  }

  public static void readList()
  {
    Enumeration propList = BSFProps.propertyNames();
    String property;
    try
    {
      while (propList.hasMoreElements())
      {
        property = (String) propList.nextElement();
        // Writes each value back under its own key through setProperty; a NoSuchMethodError is
        // only logged at debug level.
        BSFProps.setProperty(property, BSFProps.getProperty(property));
      }
    }
    catch (NoSuchMethodError e)
    {
      if (Logger.isEnabled(Severity.DEBUG))
      {
        Logger.log(Severity.DEBUG, e.getMessage(), e);
      }
    }
  }

  public static Vector getPropertyList()
  {
    // Each element is a two-element String array, key then value; 10 is only the starting
    // capacity.
    Vector retList = new Vector(10);
    String[] propPair;
    Enumeration propList = BSFProps.propertyNames();

    while (propList.hasMoreElements())
    {
      propPair = new String[2];
      propPair[0] = (String) propList.nextElement();
      propPair[1] = BSFProps.getProperty(propPair[0]);
      retList.addElement(propPair);
    }

    return retList;
  }

  /**
   * Overwrites propsFile with all current entries and no header comment; any exception is logged
   * as fatal and yields false.
   */
  public static boolean save()
  {
    boolean rVal = false;
    try
    {
      
      fOStream = new FileOutputStream(propsFile);
      if (fOStream != null)
      {
        BSFProps.store(fOStream, null);
        rVal = true;
      }
    }
    catch (Exception e)
    {
      if (Logger.isEnabled(Severity.FATAL))
      {
        Logger.log(Severity.FATAL, e.getMessage(), e);
      }
      rVal = false;
    }
    return rVal;
  }

  public static void setProperty(String key, String value)
  {
    try
    {
      // A null key or value is skipped silently, with no change and no error.
      if (key != null && value != null)
      {
        BSFProps.setProperty(key, value);
      }
    }
    catch (Exception e)
    {
      // Any failure from the table is rethrown as a BsfRuntimeException.
      throw new BsfRuntimeException("Set property failed ! use Java 2 or above compatible JVM");
    }
  }

  public static String getProperty(String key)
  {
    return BSFProps.getProperty(key);
  }

  public static String getProperty(String key, String def)
  {
    // def is returned when the key is absent.
    return BSFProps.getProperty(key, def);
  }

  public static boolean isPropertiesOk()
  {
    return isPropertiesOk;
  }
}
