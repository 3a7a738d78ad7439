package mvx.util.pool;

/**
 * This class is an interface for objects that are managed by a 
 * <CODE>GenericPool</CODE> object.
 * Objects of this class can be used with a <CODE>GenericPool</CODE>, which 
 * acts as a monitor on an objects key in order to grant concurrent access.
 *
 * @see mvx.util.pool.GenericPool
 */
public interface IPoolable
{
    /**
     * getPoolKey must return the key the object was obtained with, because release finds the pool
     * by it. Poolables are HashMap keys of their envelopes, so hashCode and equals must stay
     * stable while an object belongs to a pool.
     */
    public static String version = "$Revision: /main/DEV_12/SP_12.4.6/3 $";
    /**
     * This method is a getter for the key associated with an object of 
     * this class, implementing the interface.
     *
     * @return The key associated with an <CODE>IPoolable</CODE> object.
     */
    public Object getPoolKey();

    /**
     * When performing garbage collection in a pool, timed out objects 
     * needs to be removed from the pool. In order to make the possibility 
     * to disconnect connections to database, disconnect from remote 
     * servers and such the <CODE>disposePoolable</CODE> method will be called.
     */
    public void disposePoolable();

    /**
     * This method is called when garbage collecting <CODE>IPoolable</CODE> objects.
     *    
     * @return A boolean indicating if an object is alive or not.
     */
    public boolean isAlive();

    /**
     * This method returns a unique integer based on some specific criterion of the
     * concrete class.
     *
     * The implementation must meet the same requirements specified in 
     * <CODE>java.lang.Object</CODE>. 
     *
     * @see java.lang.Object#hashCode
     * @return A hash code.
     */
    public int hashCode();
}
