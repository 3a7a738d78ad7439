package brilalio;

/**
 * A fixed-size stack of idle RLA files (one per name in RLAFilePool). Not synchronized;
 * callers lock around it.
 */
public class RLAStack
{
    private RLAFile[] items;

    private int top = 0;

    public RLAStack(int size)
    {
        items = new RLAFile[size < 0 ? 0 : size];
    }

    /**
     * Returns false, and keeps nothing, when the stack is full.
     */
    public boolean push(RLAFile file)
    {
        if (top >= items.length)
            return false;
        items[top++] = file;
        return true;
    }

    /**
     * Returns null when the stack is empty.
     */
    public RLAFile pop()
    {
        if (top == 0)
            return null;
        RLAFile file = items[--top];
        items[top] = null;
        return file;
    }

    public boolean empty()
    {
        return top == 0;
    }

    public int nrInStack()
    {
        return top;
    }
}
