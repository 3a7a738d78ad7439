package brilalio;

/**
 * One slot of the MvxPool file matrix: an open RLA file and the id of the user holding it
 * (-1 when the slot is empty).
 */
public class FPNode
{
    public int id;

    public RLAFile fp;

    public FPNode(int id, RLAFile fp)
    {
        this.id = id;
        this.fp = fp;
    }
}
