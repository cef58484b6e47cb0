package com.melvirel.cpc.bsf.util;

import com.eibus.localization.ILocalizableString;
import com.eibus.localization.StringFormatter;
import com.eibus.soap.SOAPTransaction;

import java.util.Locale;

/**
 * MessageFormatter to be used for formatting compiled-in error messages
 * 
 */
public class Message
{
   /**
    * Format the error message described in message and expand the parameters.
    * 
    * @param message the localizable message to format.
    * @param params the parameter values to pass with the localizable message.
    * @return the formatted string.
    * @see {@link ILocalizableString}
    */
   @SuppressWarnings("deprecation")
   public static String format(ILocalizableString message, Object... params)
   {
      return StringFormatter.format(getCurrentLocale(), message, params);
   }

   
   /**
    * Get the locale for the running SOAP transaction.
    * @return the locale
    */
   private static Locale getCurrentLocale()
   {
      // Falls back to Locale.US when there is no current transaction, when it has no locale, or
      // when the localization classes fail to load.
      Locale result = null;
      try
      {
         // Catching Throwable also catches linkage errors, which are not Exceptions, so formatting
         // still works outside a transaction.
         result = SOAPTransaction.getCurrentSOAPTransaction().getLocale();
      }
      catch(Throwable t)
      {
         // The localization package is not loaded or there is not current transaction, fall through.
      }
      if(result == null)
      {
         result = Locale.US;
      }
      return result;
   }
}
