/*
 * Tokenises an authentication header into an ordered list of name/value pairs held in two parallel
 * lists that share indexes. The constructor does all the parsing; findValue only searches the
 * result. For example, Digest realm="r", nonce="n" gives ("Digest", null), ("realm", "r") and
 * ("nonce", "n").
 */
package com.ibm.net.ssl.www2.protocol.http;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits an authentication header such as
 * <code>Digest realm="r", nonce="n", qop="auth"</code> into name/value
 * pairs. Quotes are removed; a name without '=' (the scheme) has no value.
 */
class HeaderParser
{
    private final List names = new ArrayList();
    private final List values = new ArrayList();

    HeaderParser(String header)
    {
        int len = header.length();
        int i = 0;
        while(i < len)
        {
            char c = header.charAt(i);
            // Commas and whitespace between pairs are skipped, so empty entries such as ",," add
            // nothing.
            if(c == ',' || Character.isWhitespace(c))
            {
                i++;
                continue;
            }
            int start = i;
            // A name runs up to the first '=', comma or whitespace.
            while(i < len && !isSeparator(header.charAt(i)))
                i++;
            String name = header.substring(start, i);
            int j = skipSpace(header, i);
            String value = null;
            // A value exists only when the next non-space character is '='; a bare word such as
            // the scheme keeps a null value.
            if(j < len && header.charAt(j) == '=')
            {
                i = skipSpace(header, j + 1);
                StringBuffer sb = new StringBuffer();
                if(i < len && header.charAt(i) == '"')
                {
                    // quoted string; a backslash escapes the next character
                    for(i++; i < len && header.charAt(i) != '"'; i++)
                    {
                        // A backslash that is the last character of the header is kept as a
                        // literal.
                        if(header.charAt(i) == '\\' && i + 1 < len)
                            i++;
                        sb.append(header.charAt(i));
                    }
                    // Steps past the closing quote; if the quote never closes, i ends beyond len
                    // and the outer loop stops.
                    i++;
                } else
                {
                    // An unquoted value ends at a comma or whitespace, so a="x y" must be quoted
                    // to keep its space.
                    for(; i < len && header.charAt(i) != ',' && !Character.isWhitespace(header.charAt(i)); i++)
                        sb.append(header.charAt(i));
                }
                value = sb.toString();
            }
            if(name.length() > 0) // a stray '=' gives no name
            {
                names.add(name);
                values.add(value);
            }
        }
    }

    /** the value of the first pair with this name (any case), or null */
    String findValue(String name)
    {
        // Duplicate names are all stored, but only the first one can be found.
        for(int i = 0; i < names.size(); i++)
        {
            if(((String) names.get(i)).equalsIgnoreCase(name))
                return (String) values.get(i);
        }
        return null;
    }

    private static boolean isSeparator(char c)
    {
        return c == '=' || c == ',' || Character.isWhitespace(c);
    }

    private static int skipSpace(String s, int i)
    {
        while(i < s.length() && Character.isWhitespace(s.charAt(i)))
            i++;
        return i;
    }
}
