// Stand-in for the host platform's directory connection. The directory is held in memory as jldap
// LDAPEntry objects, loaded from <install dir>/directory.ldif with jldap's LDIF reader (and loaded
// again when that file changes), and written back with jldap's LDIF writer after every update. All
// LDAPDirectory objects of a JVM share the same entries. DNs are compared case-insensitively.
package com.eibus.directory.soap;

import com.eibus.util.logger.MelvirelLogger;
import com.eibus.util.logger.Severity;
import com.eibus.util.system.EIBProperties;
import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPMessage;
import com.novell.ldap.LDAPSearchResult;
import com.novell.ldap.util.LDIFReader;
import com.novell.ldap.util.LDIFWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * Holds the whole directory in one in-memory map shared by every instance, read from a local LDIF
 * file, read again when that file's modification time or length changes, and rewritten in full
 * after each update, instead of holding a connection to an LDAP server.
 */
public class LDAPDirectory
{
    private static final MelvirelLogger LOGGER = MelvirelLogger.getMelvirelLogger(LDAPDirectory.class);
    private static final Object LOCK = new Object();
    /** Normalized DN -> entry, in file order. */
    private static final Map<String, LDAPEntry> ENTRIES = new LinkedHashMap<>();
    private static File s_file;
    private static long s_stamp = Long.MIN_VALUE;

    public LDAPDirectory() throws DirectoryException
    {
        synchronized (LOCK)
        {
            refresh();
        }
    }

    /** The entry with this DN, or null when there is none. */
    public LDAPEntry read(String dn) throws DirectoryException
    {
        synchronized (LOCK)
        {
            refresh();
            return dn == null ? null : ENTRIES.get(normalize(dn));
        }
    }

    /**
     * Entries below base that match the filter. Scope 0 = the base itself, 1 = its children,
     * 2 = the base and all its descendants. Filters: "", (a=v), (a=*), (a=x*y), (&...), (|...), (!...).
     */
    public LDAPEntry[] search(String base, int scope, String filter, String[] attributes, boolean typesOnly)
        throws DirectoryException
    {
        // The attributes and typesOnly arguments are ignored here, so whole entries with all their
        // values come back, whereas an LDAP search returns only the requested attributes, or only
        // their names when typesOnly is set.
        Predicate<LDAPEntry> test = parseFilter(filter);
        String b = normalize(base);
        List<LDAPEntry> result = new ArrayList<>();
        synchronized (LOCK)
        {
            refresh();
            for (Map.Entry<String, LDAPEntry> e : ENTRIES.entrySet())
            {
                String dn = e.getKey();
                boolean inScope = scope == 0 ? dn.equals(b)
                    : scope == 1 ? parent(dn).equals(b)
                    : b.isEmpty() || dn.equals(b) || dn.endsWith("," + b);
                if (inScope && test.test(e.getValue()))
                {
                    result.add(e.getValue());
                }
            }
        }
        return result.toArray(new LDAPEntry[0]);
    }

    /** The user this connection runs as: the SYSTEM user of the system organization. */
    public String getOrganizationalUser()
    {
        return "cn=SYSTEM,cn=organizational users,o=system," + EIBProperties.getProperty("ldap.root");
    }

    /**
     * Applies one change and writes the directory file: only newEntry = add (the DN must be free),
     * only oldEntry = delete, both = replace oldEntry by newEntry.
     */
    public void update(LDAPEntry oldEntry, LDAPEntry newEntry) throws DirectoryException
    {
        synchronized (LOCK)
        {
            refresh();
            String oldKey = oldEntry == null ? null : normalize(oldEntry.getDN());
            if (oldKey != null && !ENTRIES.containsKey(oldKey))
            {
                throw new DirectoryException("No such entry: " + oldEntry.getDN());
            }
            if (newEntry == null)
            {
                if (oldKey != null)
                {
                    ENTRIES.remove(oldKey);
                }
            }
            else
            {
                String newKey = normalize(newEntry.getDN());
                if (oldKey == null && ENTRIES.containsKey(newKey))
                {
                    throw new DirectoryException("Entry already exists: " + newEntry.getDN());
                }
                if (oldKey != null && !oldKey.equals(newKey))
                {
                    ENTRIES.remove(oldKey);
                }
                ENTRIES.put(newKey, newEntry);
            }
            save();
        }
    }

    /** DN in canonical form: lower case, no blanks around ',' and '='. */
    public static String normalize(String dn)
    {
        if (dn == null)
        {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String rdn : dn.split(","))
        {
            String r = rdn.trim();
            int eq = r.indexOf('=');
            if (eq > 0)
            {
                r = r.substring(0, eq).trim() + "=" + r.substring(eq + 1).trim();
            }
            if (r.length() > 0)
            {
                sb.append(sb.length() > 0 ? "," : "").append(r.toLowerCase());
            }
        }
        return sb.toString();
    }

    private static String parent(String normalizedDn)
    {
        int comma = normalizedDn.indexOf(',');
        return comma < 0 ? "" : normalizedDn.substring(comma + 1);
    }

    private static void refresh() throws DirectoryException
    {
        File file = new File(EIBProperties.getInstallDir(), "directory.ldif");
        long stamp = file.exists() ? file.lastModified() * 31 + file.length() : -1;
        if (file.equals(s_file) && stamp == s_stamp)
        {
            return;
        }
        ENTRIES.clear();
        s_file = file;
        s_stamp = stamp;
        if (stamp == -1)
        {
            LOGGER.log(Severity.WARN, "No directory file " + file + "; the directory is empty");
            return;
        }
        try (InputStream in = new FileInputStream(file))
        {
            LDIFReader reader = new LDIFReader(in);
            for (LDAPMessage m = reader.readMessage(); m != null; m = reader.readMessage())
            {
                if (m instanceof LDAPSearchResult)
                {
                    LDAPEntry entry = ((LDAPSearchResult) m).getEntry();
                    ENTRIES.put(normalize(entry.getDN()), entry);
                }
            }
        }
        catch (Exception e)
        {
            s_stamp = Long.MIN_VALUE;
            throw new DirectoryException("Cannot read directory file " + file + ": " + e, e);
        }
    }

    private static void save() throws DirectoryException
    {
        File file = s_file;
        File tmp = new File(file.getPath() + ".tmp");
        try
        {
            if (file.getParentFile() != null)
            {
                file.getParentFile().mkdirs();
            }
            try (OutputStream out = new FileOutputStream(tmp))
            {
                LDIFWriter writer = new LDIFWriter(out);
                for (LDAPEntry entry : ENTRIES.values())
                {
                    writer.writeEntry(entry);
                }
                writer.finish();
            }
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            s_stamp = file.lastModified() * 31 + file.length();
        }
        catch (Exception e)
        {
            s_stamp = Long.MIN_VALUE;
            throw new DirectoryException("Cannot write directory file " + file + ": " + e, e);
        }
    }

    private static Predicate<LDAPEntry> parseFilter(String filter) throws DirectoryException
    {
        String f = filter == null ? "" : filter.trim();
        if (f.isEmpty())
        {
            return e -> true;
        }
        if (!f.startsWith("("))
        {
            f = "(" + f + ")";
        }
        int[] pos = { 0 };
        try
        {
            Predicate<LDAPEntry> p = parseItem(f, pos);
            if (pos[0] == f.length())
            {
                return p;
            }
        }
        catch (RuntimeException e)
        {
            // reported below
        }
        throw new DirectoryException("Bad search filter: " + filter);
    }

    private static Predicate<LDAPEntry> parseItem(String f, int[] pos)
    {
        if (f.charAt(pos[0]) != '(')
        {
            throw new IllegalArgumentException();
        }
        char op = f.charAt(++pos[0]);
        if (op == '&' || op == '|' || op == '!')
        {
            pos[0]++;
            List<Predicate<LDAPEntry>> parts = new ArrayList<>();
            while (f.charAt(pos[0]) == '(')
            {
                parts.add(parseItem(f, pos));
            }
            if (f.charAt(pos[0]++) != ')' || (op == '!' && parts.size() != 1))
            {
                throw new IllegalArgumentException();
            }
            return op == '!' ? parts.get(0).negate()
                : e -> op == '&' ? parts.stream().allMatch(p -> p.test(e)) : parts.stream().anyMatch(p -> p.test(e));
        }
        int end = f.indexOf(')', pos[0]);
        String item = f.substring(pos[0], end);
        pos[0] = end + 1;
        // A simple item is split at its first '=', so the LDAP filter forms >=, <= and ~= and
        // backslash-escaped characters are not understood as the filter standard defines them, and
        // every value is matched case-insensitively whatever the attribute's matching rule.
        int eq = item.indexOf('=');
        String name = item.substring(0, eq).trim();
        String value = item.substring(eq + 1).trim();
        Pattern pattern = Pattern.compile(value.replace("*", "").isEmpty() ? ".*" : globToRegex(value),
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        return e -> {
            LDAPAttribute a = e.getAttribute(name);
            if (a == null)
            {
                return false;
            }
            for (String v : a.getStringValueArray())
            {
                if (pattern.matcher(v).matches())
                {
                    return true;
                }
            }
            return false;
        };
    }

    private static String globToRegex(String value)
    {
        StringBuilder regex = new StringBuilder();
        String[] parts = value.split("\\*", -1);
        for (int i = 0; i < parts.length; i++)
        {
            regex.append(i > 0 ? ".*" : "").append(Pattern.quote(parts[i]));
        }
        return regex.toString();
    }
}
