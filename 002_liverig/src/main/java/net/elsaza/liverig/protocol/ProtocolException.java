package net.elsaza.liverig.protocol;

/**
 * A framing or sequence error in what the peer sent; the connection is closed on it.
 */
public class ProtocolException extends Exception
{
    public ProtocolException(String message)
    {
        super(message);
    }

    public ProtocolException(Throwable cause)
    {
        super(cause);
    }

    public ProtocolException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
