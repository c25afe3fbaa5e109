/*
 * Two null-tolerant helpers over java.lang.String.
 */
package util;

/**
 * String helpers.
 */
public class StringUtils
{
    /**
     * @return true if the string is not null and holds at least one non-whitespace character
     */
    public static boolean hasText(String str)
    {
        // trim strips only characters up to U+0020, so a string of non-breaking spaces counts as
        // text.
        return str != null && !str.trim().isEmpty();
    }

    /**
     * Replaces every occurrence of oldPattern in inString with newPattern.
     */
    public static String replace(String inString, String oldPattern, String newPattern)
    {
        // An empty oldPattern returns the input unchanged; String.replace would otherwise put
        // newPattern between every character, turning "ab" into "-a-b-".
        if (inString == null || oldPattern == null || oldPattern.isEmpty() || newPattern == null)
        {
            return inString;
        }
        return inString.replace(oldPattern, newPattern);
    }
}
