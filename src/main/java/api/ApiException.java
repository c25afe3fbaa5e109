package api;

/**
 * A failed call to the vendor API: a transport or HTTP error, or a refusal in the server's answer.
 */
public class ApiException extends Exception
{
    public ApiException(String message)
    {
        super(message);
    }

    /**
     * A refusal rethrown by a catch-all keeps the server's message as it is.
     */
    public ApiException(Throwable cause)
    {
        super(cause instanceof ApiException ? cause.getMessage() : String.valueOf(cause), cause);
    }
}
