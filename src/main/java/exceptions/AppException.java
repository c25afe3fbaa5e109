/*
 * Its only constructor takes a message, so no cause is ever chained.
 */
package exceptions;

/**
 * Unchecked error with a message, thrown where a method declares no exceptions.
 */
public class AppException extends RuntimeException
{
    public AppException(String message)
    {
        super(message);
    }
}
