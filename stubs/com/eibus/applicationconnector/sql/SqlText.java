// Part of the stand-in for the host platform's SQL connector (package-private helper).
// Reads SQL text: rewrites ":name" parameters to JDBC "?" markers (skipping string literals, quoted
// identifiers, comments and "::"), splits DDL scripts into statements, and quotes identifiers.
package com.eibus.applicationconnector.sql;

import java.util.ArrayList;
import java.util.List;

final class SqlText
{
    /** The JDBC text and, per "?" marker in order, the parameter name (null for a "?" written in the text). */
    static final class Parsed
    {
        final String sql;
        final List<String> names;

        Parsed(String sql, List<String> names)
        {
            this.sql = sql;
            this.names = names;
        }
    }

    private SqlText()
    {
    }

    static Parsed parse(String text)
    {
        StringBuilder out = new StringBuilder(text.length());
        List<String> names = new ArrayList<>();
        int n = text.length();
        int i = 0;
        while (i < n)
        {
            char c = text.charAt(i);
            int end = Math.max(literalEnd(text, i), commentEnd(text, i));
            if (end > i)
            {
                out.append(text, i, end);
                i = end;
            }
            else if (c == ':' && i + 1 < n && text.charAt(i + 1) == ':')
            {
                out.append("::");
                i += 2;
            }
            else if (c == ':' && i + 1 < n && isWordChar(text.charAt(i + 1)))
            {
                int nameEnd = i + 1;
                while (nameEnd < n && isWordChar(text.charAt(nameEnd)))
                    nameEnd++;
                names.add(text.substring(i + 1, nameEnd));
                out.append('?');
                i = nameEnd;
            }
            else if (c == '?')
            {
                names.add(null);
                out.append('?');
                i++;
            }
            else
            {
                out.append(c);
                i++;
            }
        }
        return new Parsed(out.toString(), names);
    }

    /** Splits a script on ";" outside quotes and comments, and on lines that hold only "GO". */
    static List<String> splitStatements(String script)
    {
        List<String> result = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        int n = script.length();
        int i = 0;
        while (i < n)
        {
            char c = script.charAt(i);
            int literal = literalEnd(script, i);
            int comment = commentEnd(script, i);
            if (literal > i)
            {
                cur.append(script, i, literal);
                i = literal;
            }
            else if (comment > i)
            {
                i = comment;
            }
            else if (c == ';')
            {
                add(result, cur);
                i++;
            }
            else if ((c == 'G' || c == 'g') && atLineStart(script, i) && isGoLine(script, i))
            {
                add(result, cur);
                int end = script.indexOf('\n', i);
                i = end < 0 ? n : end + 1;
            }
            else
            {
                cur.append(c);
                i++;
            }
        }
        add(result, cur);
        return result;
    }

    static String quote(String identifier)
    {
        return '"' + identifier.replace("\"", "\"\"") + '"';
    }

    private static void add(List<String> result, StringBuilder cur)
    {
        String s = cur.toString().trim();
        if (s.length() > 0)
            result.add(s);
        cur.setLength(0);
    }

    private static boolean atLineStart(String s, int i)
    {
        for (int j = i - 1; j >= 0; j--)
        {
            char c = s.charAt(j);
            if (c == '\n')
                return true;
            if (c != ' ' && c != '\t' && c != '\r')
                return false;
        }
        return true;
    }

    private static boolean isGoLine(String s, int i)
    {
        int end = s.indexOf('\n', i);
        String line = s.substring(i, end < 0 ? s.length() : end).trim();
        return line.equalsIgnoreCase("GO");
    }

    /** Index just past a quoted name or string or a $$ block starting at i, else -1. */
    private static int literalEnd(String s, int i)
    {
        char c = s.charAt(i);
        if (c == '\'' || c == '"' || c == '`')
            return skipQuoted(s, i, c);
        return s.startsWith("$$", i) ? blockEnd(s, s.indexOf("$$", i + 2), 2) : -1;
    }

    /** Index just past a "--" or a block comment starting at i (the line end stays), else -1. */
    private static int commentEnd(String s, int i)
    {
        if (s.startsWith("--", i))
            return blockEnd(s, s.indexOf('\n', i), 0);
        return s.startsWith("/*", i) ? blockEnd(s, s.indexOf("*/", i + 2), 2) : -1;
    }

    private static int blockEnd(String s, int found, int closeLength)
    {
        return found < 0 ? s.length() : found + closeLength;
    }

    /** Index just past the closing quote; a doubled closing quote is an escaped one. */
    private static int skipQuoted(String s, int start, char close)
    {
        int i = start + 1;
        int n = s.length();
        while (i < n)
        {
            if (s.charAt(i) == close)
            {
                if (i + 1 < n && s.charAt(i + 1) == close)
                {
                    i += 2;
                    continue;
                }
                return i + 1;
            }
            i++;
        }
        return n;
    }

    private static boolean isWordChar(char c)
    {
        return Character.isLetterOrDigit(c) || c == '_';
    }
}
