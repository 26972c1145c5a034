package com.evsavio.android.http;

import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

public class Rfc2109Utils
{
    /**
     * Parses a Cookie request header such as "$Version=1; a=\"x\"; b". Entries are separated by
     * ';', and an entry without '=' yields an empty value. Throws IllegalArgumentException on
     * malformed input.
     */
    public static List<Cookie> parseCookieHeaderValue(String headerValue)
    {
        List<Cookie> cookies = new LinkedList<Cookie>();
        
        int length = headerValue.length();
        CharacterIterator charIter = new StringCharacterIterator(headerValue);

        while (charIter.getIndex() < length)
        {
            String name = parseName(charIter, headerValue);
            if (name == null)
            {
                // An empty name means the next character is not a token character, such as a stray
                // ';'. Parsing stops there and keeps the cookies read so far.
                break;
            }

            // The value is parsed even for skipped "$" attributes so the iterator moves past them
            // to the next entry.
            String entryValue = parseValue(charIter, headerValue);
            if (name.startsWith("$"))
            {
                // skip entries whose name starts with $
                continue;
            }

            cookies.add(new BasicClientCookie(name, entryValue));
        }

        return cookies;
    }

    private static String parseName(CharacterIterator charIter, String str)
    {
        skipSpaces(charIter);
        String name = readWhile(charIter, tokenChars, str);
        return (name.equals("") ? null : name);
    }

    private static String parseValue(CharacterIterator charIter, String str)
    {
        skipSpaces(charIter);

        String value = "";
        char current = charIter.current();

        // The entry ends right after its name, as in "b;" or "b" at the end of the string. Only a
        // real ';' is consumed, since DONE is not a character.
        if (valueTerminators.contains(current))
        {
            // value does not exist
            if (current != CharacterIterator.DONE)
            {
                charIter.next();
            }
        }
        else if (current == '=')
        {
            // a value exists
            charIter.next();
            skipSpaces(charIter);

            // at this point, either the entry in the cookie header is for a quoted value or for a non quoted value
            // => parse out the value accordingly
            if (charIter.current() == '"')
            {
                charIter.next();
                // An unterminated quote makes readSpan reach DONE and throw
                // IndexOutOfBoundsException.
                value = readUntil(charIter, quotes, str);
                // Steps over the closing quote.
                charIter.next();
                skipSpaces(charIter);
            }
            else
            {
                // skip over all characters up to the next value terminator
                // in the case of a non quoted value followed by a space
                value = readUntil(charIter, whitespaceTerminators, str);
                // For an unquoted value followed by a space, as in "a=x y;", the value is "x" and
                // everything up to the next ';' is discarded.
                if (charIter.current() == ' ')
                {
                    readUntil(charIter, valueTerminators, str);
                }
            }

            // consume the value terminator or end string if any
            char terminator = charIter.current();
            if (separators.contains(terminator))
            {
                charIter.next();
            }
            else if (terminator != CharacterIterator.DONE)
            {
                throw new IllegalArgumentException("Unexpected character at index [" + charIter.getIndex() +
                    "]: Expected end of string or separator, got [" + terminator + "]");
            }
        }
        else
        {
            throw new IllegalArgumentException("Unexpected character at index [" + charIter.getIndex() +
                "]: Expected [=], got [" + current + "]");
        }

        return value;
    }

    private static String readUntil(CharacterIterator charIter, Set<Character> stopChars, String str)
    {
        return readSpan(charIter, stopChars, false, str);
    }

    private static String readWhile(CharacterIterator charIter, Set<Character> continueChars, String str)
    {
        return readSpan(charIter, continueChars, true, str);
    }

    private static void skipSpaces(CharacterIterator charIter)
    {
        readWhile(charIter, spaces, null);
    }

    /**
     * Advances while membership in condChars equals passValue and returns the span consumed.
     * Reaching DONE inside the span throws, so stop sets that are meant to end at the end of the
     * string must contain DONE. With a null str the span is skipped and null is returned.
     */
    private static String readSpan(CharacterIterator charIter, Set<Character> condChars, boolean passValue, String str)
    {
        int startIndex = charIter.getIndex();
        for (char current = charIter.current(); (condChars.contains(current) == passValue); current = charIter.next())
        {
            if (current == CharacterIterator.DONE)
            {
                throw new IndexOutOfBoundsException("Read past the end of the string");
            }
        }
        return (str == null ? null : str.substring(startIndex, charIter.getIndex()));
    }

    private static final Set<Character> spaces = new HashSet<Character>(Arrays.asList(' '));
    private static final Set<Character> quotes = new HashSet<Character>(Arrays.asList('"'));
    private static final Set<Character> separators = new HashSet<Character>(Arrays.asList(';'));

    /**
     * DONE is included so a value may run to the end of the string without readSpan throwing.
     */
    private static final Set<Character> valueTerminators = new HashSet<Character>(separators); static {
    valueTerminators.add(CharacterIterator.DONE);
    }

    private static final Set<Character> whitespaceTerminators = new HashSet<Character>(valueTerminators); static {
    whitespaceTerminators.add(' ');
    }

    private static final Set<Character> tokenChars = new HashSet<Character>(Arrays.asList('!', '*', '+', '-', '.', '|', '~'));
    static
    {
        // Inclusive ranges: '#' to '\'', the digits, 'A' to 'Z', and '^' to 'z'.
        char[][] ranges = new char[][] {{ '#', '\'' }, { '0', '9' }, { 'A', 'Z' }, { '^', 'z' }};
        for (char[] range : ranges)
        {
            char end = range[1];
            for (char c = range[0]; c <= end; c++)
            {
                tokenChars.add(c);
            }
        }
    }
}
