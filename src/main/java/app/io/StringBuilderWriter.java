package app.io;

import java.io.Serializable;
import java.io.Writer;

/**
 * {@link Writer} implementation that outputs to a {@link StringBuilder}.
 */
public class StringBuilderWriter extends Writer implements Serializable
{

    /** The {@link StringBuilder} being written to. */
    private final StringBuilder builder;

    /**
     * Construct a new {@link StringBuilder} instance with the specified capacity.
     * 
     * @param capacity
     *            The initial capacity of the underlying {@link StringBuilder}
     */
    public StringBuilderWriter(int capacity)
    {
        // A negative capacity makes StringBuilder throw NegativeArraySizeException.
        this.builder = new StringBuilder(capacity);
    }

    
    /**
     * Return the contents of the underlying builder.
     * 
     * @return The text written so far
     */
    public String toString()
    {
        return builder.toString();
    }

    /**
     * Write a String to the {@link StringBuilder}.
     * 
     * @param value
     *            The value to write
     */
    public void write(String value)
    {
        // Null is skipped silently. By contrast, append(CharSequence) passes null on, and
        // StringBuilder writes it as the text null.
        if (value != null) {
            builder.append(value);
        }
    }

    /**
     * Write a portion of a character array to the {@link StringBuilder}.
     * 
     * @param value
     *            The value to write
     * @param offset
     *            The index of the first character
     * @param length
     *            The number of characters to write
     */
    public void write(char[] value, int offset, int length)
    {
        // An offset or length out of range throws IndexOutOfBoundsException from StringBuilder.
        if (value != null) {
            builder.append(value, offset, length);
        }
    }


    /** @return this writer */
    public Writer append(char value) {
        builder.append(value);
        return this;
    }

    
    /** @return this writer */
    public Writer append(CharSequence value) {
        builder.append(value);
        return this;
    }

    
    /** @return this writer */
    public Writer append(CharSequence value, int start, int end) {
        // start and end are positions, not a length. A null value appends part of the text null,
        // as StringBuilder does.
        builder.append(value, start, end);
        return this;
    }

    /**
     * Closing a {@code StringBuilder} has no effect. The methods in this class can be called after the stream has been
     * closed without generating an IOException.
     */
    public void close()
    {
        // no-op
    }

    /**
     * Flushing a {@code StringBuilder} has no effect. The methods in this class can be called after the stream has been
     * closed without generating an {@code IOException}.
     */
    public void flush()
    {
        // no-op
    }

}
