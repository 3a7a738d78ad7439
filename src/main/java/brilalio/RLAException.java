package brilalio;

/**
 * Thrown when a record level access file cannot be opened, used or closed.
 */
public class RLAException extends Exception
{
    public RLAException()
    {
        super();
    }

    public RLAException(String message)
    {
        super(message);
    }
}
