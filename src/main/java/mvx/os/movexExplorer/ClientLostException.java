/*
 * Unchecked exception that carries a remote address and an optional cause, and folds both into the
 * text that getMessage returns.
 */
package mvx.os.movexExplorer;

public class ClientLostException extends RuntimeException {
    Throwable cause;
    String remoteAddress;

    public ClientLostException(String remoteAddr, String error, Throwable cause) {
        super("ClientLostException: " + error);
        this.cause = cause;
        this.remoteAddress = remoteAddr;
    }

    public String getMessage() {
        // A null cause prints as "null".
        return super.getMessage() + " remote address: " + remoteAddress + " cause: " + cause;
    }

    public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/3 $";
}
