package brilalio;

/**
 * Record level access to one open file, as HybridMDB uses it. Results are the native codes:
 * zero or more is success, a negative value is a negated error code (see getErrorString).
 */
public interface IRLA
{
    public int insert(byte[] recBuf, int recLength);

    public int update(byte[] recBuf, int updateLen);

    public int read(int opCode, byte[] recBuf, int recLength);

    public int read(int opCode, byte[] recBuf, int recLength, byte[] keyBuf, int keyLength);

    public int getKey(int opCode, byte[] keyBuf, int keyLength);

    public int close() throws RLAException;

    public String getErrorString(int errno);
}
