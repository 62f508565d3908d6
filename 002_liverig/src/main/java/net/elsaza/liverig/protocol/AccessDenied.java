package net.elsaza.liverig.protocol;

/**
 * Thrown when a source's hello names an unknown user or a wrong password.
 */
public class AccessDenied extends Exception
{
    public AccessDenied(String message)
    {
        super(message);
    }
}
