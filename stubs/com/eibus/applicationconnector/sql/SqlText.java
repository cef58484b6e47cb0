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
            if (c == '\'' || c == '"' || c == '`')
            {
                int end = skipQuoted(text, i, c);
                out.append(text, i, end);
                i = end;
            }
            else if (c == '$' && i + 1 < n && text.charAt(i + 1) == '$')
            {
                int end = text.indexOf("$$", i + 2);
                end = end < 0 ? n : end + 2;
                out.append(text, i, end);
                i = end;
            }
            else if (c == '-' && i + 1 < n && text.charAt(i + 1) == '-')
            {
                int end = text.indexOf('\n', i);
                end = end < 0 ? n : end;
                out.append(text, i, end);
                i = end;
            }
            else if (c == '/' && i + 1 < n && text.charAt(i + 1) == '*')
            {
                int end = text.indexOf("*/", i + 2);
                end = end < 0 ? n : end + 2;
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
                int end = i + 1;
                while (end < n && isWordChar(text.charAt(end)))
                    end++;
                names.add(text.substring(i + 1, end));
                out.append('?');
                i = end;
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
            if (c == '\'' || c == '"' || c == '`')
            {
                int end = skipQuoted(script, i, c);
                cur.append(script, i, end);
                i = end;
            }
            else if (c == '$' && i + 1 < n && script.charAt(i + 1) == '$')
            {
                int end = script.indexOf("$$", i + 2);
                end = end < 0 ? n : end + 2;
                cur.append(script, i, end);
                i = end;
            }
            else if (c == '-' && i + 1 < n && script.charAt(i + 1) == '-')
            {
                int end = script.indexOf('\n', i);
                i = end < 0 ? n : end;
            }
            else if (c == '/' && i + 1 < n && script.charAt(i + 1) == '*')
            {
                int end = script.indexOf("*/", i + 2);
                i = end < 0 ? n : end + 2;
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
