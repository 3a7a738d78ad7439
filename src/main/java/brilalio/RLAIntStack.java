package brilalio;

/**
 * A fixed-size stack of ints (the free positions of an MvxPool file matrix row). Not
 * synchronized; callers lock around it.
 */
public class RLAIntStack
{
    private int[] items;

    private int top = 0;

    public RLAIntStack(int size)
    {
        items = new int[size < 0 ? 0 : size];
    }

    /**
     * Returns false, and drops the value, when the stack is full.
     */
    public boolean push(int value)
    {
        if (top >= items.length)
            return false;
        items[top++] = value;
        return true;
    }

    /**
     * Returns -1 when the stack is empty.
     */
    public int pop()
    {
        if (top == 0)
            return -1;
        return items[--top];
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
