package com.melvirel.cpc.bsf.ccm.persistence;

import com.melvirel.cpc.bsf.ccm.persistence.xmlstore.XMLStoreReader;
import com.melvirel.cpc.bsf.ccm.persistence.xmlstore.XMLStoreWriter;
import com.eibus.soap.SOAPTransaction;

import java.util.Hashtable;

/**
 * Hands out repository readers and writers. It keeps one cached XMLStoreReader and one
 * XMLStoreWriter per organizational user in static tables shared by the whole process.
 */
public class PersistenceManager
{
    /**
     * Contains the readers for all users. Uses the user organizational id as
     * key to the hash table.
     */
    private static Hashtable hReaders = new Hashtable();
    /**
     * Contains the writers for all users. Uses the user organizational id as
     * key to the hash table.
     */
    private static Hashtable hWriters = new Hashtable();

    /**
     * The extension of a migrated package.
     */
    private static final String MIGRATED_PACKAGE_EXT = ".done";

    /**
     * Get the organizational user of the current SOAP transaction.
     *
     * @return The user, or null if there is no current SOAP transaction.
     */
    private static String getCurrentUser()
    {
        // Any null along the chain, such as no current transaction or no credentials, is caught
        // and reported as no user.
        try
        {
            return SOAPTransaction.getCurrentSOAPTransaction().getUserCredentials().getOrganizationalUser();
        }
        catch (NullPointerException npException)
        {
            return null;
        }
    }

    /**
     * Returns the writer for the currently logged on user. This is a
     * convenience method providing a way to write to the repository without
     * having a user specifying it manually. This is often the case when a
     * logged-on user performs an operation on the repository.
     *
     * @return The repository writer. Returns a new writer without a user if
     *         this is called outside a SOAP Transaction.
     */
    public static IWriter getWriter()
    {
        String stUser = getCurrentUser();

        // A writer for a caller outside a transaction is created fresh on every call and never
        // cached. A Hashtable would reject the null key anyway.
        if (stUser == null)
        {
            // We're outside a SOAP transaction. Return a writer without a user.
            return new XMLStoreWriter(null);
        }

        IWriter rWriter = (IWriter) hWriters.get(stUser);

        if (rWriter == null)
        {
            rWriter = new XMLStoreWriter(stUser);
            hWriters.put(stUser, rWriter);
        }

        return rWriter;
    }

    /**
     * Returns the writer for a specified user.
     *
     * @param stUser The unique user identifier to return the writer for.
     * @return The repository writer.
     */
    public static IWriter getWriter(String stUser)
    {
        // stUser must not be null, because Hashtable.get throws NullPointerException for a null
        // key. Repeated calls for one user return the same cached writer.
        IWriter rWriter = (IWriter) hWriters.get(stUser);

        if (rWriter == null)
        {
            rWriter = new XMLStoreWriter(stUser);
            hWriters.put(stUser, rWriter);
        }

        return rWriter;
    }

    /**
     * Returns the reader for the currently logged on user. This is a
     * convenience method providing a way to access the repository without
     * having a user specifying it manually. This is often the case when a
     * logged-on user performs an operation on the repository.
     *
     * @return The repository reader.
     */
    public static IReader getReader()
    {
        String stUser = getCurrentUser();

        // As with getWriter, an uncached reader is built on every call made outside a transaction.
        if (stUser == null)
        {
            // We're outside a SOAP transaction. Return a reader without a user.
            return new XMLStoreReader(null);
        }

        IReader rReader = (IReader) hReaders.get(stUser);

        if (rReader == null)
        {
            rReader = new XMLStoreReader(stUser);
            hReaders.put(stUser, rReader);
        }

        return rReader;
    }

    /**
     * Returns the reader for a specified user. This is a read-only reader to
     * the repository.
     *
     * @param stUser The unique user identifier to return the reader for.
     * @return The repository reader.
     */
    public static IReader getReader(String stUser)
    {
        // The same null rule applies as in getWriter(String). Readers and writers are cached in
        // separate tables, so one user can hold one of each.
        IReader rReader = (IReader) hReaders.get(stUser);

        if (rReader == null)
        {
            rReader = new XMLStoreReader(stUser);
            hReaders.put(stUser, rReader);
        }

        return rReader;
    }

    /**
     * Get the extension for a migrated package.
     *
     * @return Get the extension for a migrated package.
     */
    public static String getMigratedPackageExtension()
    {
        return MIGRATED_PACKAGE_EXT;
    }
}
