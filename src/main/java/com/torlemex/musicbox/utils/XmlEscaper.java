/*
 * Copies text one char at a time, replacing the five XML-reserved characters with their predefined
 * entities.
 */
package com.torlemex.musicbox.utils;

/** Escapes text for XML element content and attribute values. */
public class XmlEscaper
{
    public static String escape(String text)
    {
        // Null becomes an empty string rather than "null".
        if (text == null)
            return "";
        StringBuilder sb = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            switch (c)
            {
                // Ampersand is escaped like any other character, so already-escaped input doubles:
                // "&lt;" becomes "&amp;lt;".
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
