package com.melvirel.cpc.bsf.util;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * Generates and maintains different prefixes for tie record namespaces.
 * 
 */
public final class PreFixGenerator
{
    /**
     * Keys are namespaces and values are their prefixes. Values must stay unique, because the
     * duplicate check scans all of them.
     */
    private static Map<String, String> prefixTable = new Hashtable<String, String>();
    
   private static final Object lock = new Object();

   private PreFixGenerator()
   {
   }
   
   /**
    * Extract the prefix from the namespace. The rules:
    * <ul>
    * <li>The prefix should start with the first three characters found after the last '/' in the namespace
    * <li>The prefix should only contains characters in the range 'A' to 'z'.
    * </ul>
    * @param namespace the namespace uri
    * @return the generated prefix
    */
   private static String generatePrefix(String namespace)
   {
       String prefix = "";
       for (int index = 0 ; index < namespace.length() ; index++)
       {
           char character = namespace.charAt(index);
           // A '/' restarts the prefix, so only characters after the last slash count. For
           // example, ".../Customer" gives "cus".
           if (character == '/')
           {
               prefix = "";
           }
           // 'A' to 'z' also takes in '[', '\\', ']', '^', '_' and '`'. Digits and other
           // characters are skipped, not counted.
           if (character >= 0x41 && character <= 0x7a)
           {
               if ( prefix.length() < 3 )
               {
                   prefix += character;
               }  
           }
       }
       // Lowercasing comes after truncation, so mixed-case input still gives at most three
       // characters.
       prefix = prefix.toLowerCase();
       return getPrefixInSequence(prefix);
   }
   /**
    * Get a prefix which is inSequcence with the other prefix like
    * abc, abc1, abc2 etc...
    * If its not avaiable in the table append a number at the end.   
    * @param aPrefix
    * @return prefix 
    */
   private static String getPrefixInSequence(String aPrefix) {
	   String prefix = aPrefix;
	   // No usable characters after the last slash, for example a trailing '/', gives the base
	   // "ns".
	   if( aPrefix.equals(""))
       {
           prefix = "ns";
       }
       int counter = 0;
       String localPrefix = prefix;
       while (isDuplicatePrefix( prefixTable.values(),prefix))
       {
           // Numbering starts at 1 on the base, for example "cus", "cus1", "cus2". Each try
           // rescans every registered prefix.
           prefix = localPrefix + ++counter;
           
       }
	return prefix;
	
}   
	/**
	 * This function looks for the duplicate prefix in the prefixes.
	 * @param prefixes- Names of the prefixes, in which we need to search 
	 * @param prefix - look for it in the prefixes
	 * @return true- if its a duplicate prefix.
	 */
	private static boolean isDuplicatePrefix(Collection<String> prefixes, String prefix) {
		for (Iterator<String> iterator = prefixes.iterator(); iterator.hasNext();) {
			String localPrefix = iterator.next();
			if( prefix.equals(localPrefix))
				return true;
		}
		return false;
	}
	/**
    * Register a new namespace and prefix
    *
    * @param namespace
    */
   private static void _registerNamespace(String namespace)
   {
       if (namespace != null && prefixTable.get(namespace) == null)
       {
           // The second check and the generation both run under the lock, so two concurrent
           // registrations cannot pick the same prefix.
           synchronized (lock)
           {
               if (prefixTable.get(namespace) == null)
               {
                   prefixTable.put(namespace, generatePrefix(namespace));
               }
           }           
       }
   }
 
   /**
    * Helper method to get the namespace asociated prefix within the given Prefix Manager
    * @param namespace the namespace uri
    * @param registerIfNotFound  register the namespace if prefix was not found
    * @return the preix for the provided namespace
    */
   public static String _getPrefixForNamespace(String namespace, boolean registerIfNotFound)
   {
       String prefix = null;
       if (namespace != null)
       {
           prefix = prefixTable.get(namespace);
           if (prefix == null && registerIfNotFound)
           {
               _registerNamespace(namespace);
               // Reread after registration. This still returns the prefix when another thread
               // registered the namespace first.
               prefix = prefixTable.get(namespace);
           }
       }        
       // Null when the namespace is null, or when it is unknown and registration was not asked
       // for.
       return prefix;
   }
   
}
