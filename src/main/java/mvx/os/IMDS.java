/*
 * Contract for a service directory: a VM id is registered or deregistered as a provider of a
 * service id, and all providers of a service can be looked up, each call able to fail with an
 * IOException.
 */
package mvx.os;

import java.io.IOException;
import java.util.Enumeration;

public interface IMDS {
   
   public static final String version= "$Revision: /main/DEV_12/SP_12.4.6/4 $"; 


   /**
    * Get service providers
    * @param serviceId Service Id
    * @return Enumeration containing Strings with VMIds of service providers
    */
   Enumeration findServiceProvider(String serviceId) throws IOException;

   void registerServiceProvider(String vmId, String serviceId) throws IOException;
  
   void deregisterServiceProvider(String vmId, String serviceId) throws IOException;
   

   /**
    * Host and port pair whose text form and id are both the precomputed "addr:port"; equality
    * compares only addr and port.
    */
   class VMAddr {
      String addr;

      int port;

      String value;

      VMAddr(String addr, int port) {
         this.addr = addr;
         this.port = port;
         value = addr + ":" + port;
      }

      public boolean equals(Object o) {
         if (!(o instanceof VMAddr)) {
            return false;
         }
         VMAddr vmAddr = (VMAddr) o;
         return vmAddr.addr.equals(addr) && vmAddr.port == port;
      }

      public String toString() {
         return value;
      }

      public String getId() {
         return value;
      }
   }   
   
}
