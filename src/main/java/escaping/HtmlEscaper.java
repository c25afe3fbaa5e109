/*
 * Passes text straight to Apache Commons Text's HTML 4 methods: escape turns "<" into "&lt;",
 * unescape turns it back, and null passes through unchanged.
 */
package escaping;

import org.apache.commons.text.StringEscapeUtils;

/**
 * HTML entity escaping and unescaping (HTML 4 entities, numeric references).
 */
public final class HtmlEscaper
{
    private HtmlEscaper()
    {
    }

    public static String unescape(String text)
    {
        return StringEscapeUtils.unescapeHtml4(text);
    }

    public static String escape(String text)
    {
        return StringEscapeUtils.escapeHtml4(text);
    }
}
