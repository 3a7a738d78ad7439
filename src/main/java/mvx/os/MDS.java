/*
 * Keeps a directory mapping service ids to the VM ids that provide them. One process calls
 * createInstance, which holds the table and registers an "MDS" service with MUX, so each incoming
 * connection is handled by its own Service thread. Any other caller gets a Client that sends int
 * command codes and UTF strings over a MuxSocket to vmSuper. getInstance returns the local
 * instance once it exists, else a new connection, which releaseInstance closes. The static
 * initializer replaces the supervisor address defaults from the directory before first use.
 */
package mvx.os;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;

import mvx.os.wm.MvxDirectoryProvider;
import mvx.os.wm.MvxDirectoryShim;
import mvx.util.KQLOG;
import mvx.util.MvxHashtable;

public class MDS implements IMDS {
    
    static String p_superAddr= "127.0.0.1";
    static int p_superPort= 6500;
    
    static String vmSuper;

    public static IMDS getInstance() throws IOException {
       if (singleInstance == null) {
          return new Client();
       }
       else {
          return singleInstance;
       }
    }
    
    public static void releaseInstance(IMDS inst) {
       if (inst instanceof Client) {
          ((Client) inst).close();
       }
       // the local instance is used directly and is not released
    }
    
    static MDS singleInstance = null;

    static final String serviceId = "MDS";
    
    /**
     * The singleton is set before registering, so getInstance in this process returns it at once;
     * a registration IOException is only logged and the table stays usable locally.
     */
    public static void createInstance() {        
       singleInstance = new MDS();
       singleInstance.initInstance();
    }
    
    Hashtable serviceTable = new Hashtable();

    private MDS() {    
    }

    private void initInstance() {
       try {
          MUX.getInstance().registerService(new MUX.IService() {
             public String getServiceId() {
                return serviceId;
             }

             public void clientConnected(MuxSocket sock) {
                new Service(MDS.this, sock).start();
             }
          });

       }
       catch (IOException ex) {
          KQLOG.EX(ex);
       }
    }

    static MvxHashtable vmTable = new MvxHashtable(10);

    /**
     * Command codes of the wire protocol; 98, written literally by Client.close and matched in
     * Service, ends a session.
     */
    static final int REGISTER_SERVICE = 1;

    static final int FIND_SERVICE = 2;

    static final int DEREGISTER_SERVICE = 3;

    // Manage VM to Host Ip Maps

    static {
       initParameters();
    }


public static VMAddr getVMAddress(String vmId) {
   synchronized (vmTable) {
      VMAddr vmAddr = (VMAddr) vmTable.get(vmId);
      if (vmAddr != null) {
         return vmAddr;
      }
      // On a cache miss the id is split at the first colon, e.g. "host:6501" gives addr "host" and
      // port 6501; without a colon substring throws, and a non-numeric port makes parseInt throw.
      int i = vmId.indexOf(':');
      String addr = vmId.substring(0, i);
      int port = Integer.parseInt(vmId.substring(i + 1));
      vmAddr = new VMAddr(addr, port);
      return vmAddr;
   }
}






public static String getVMId(String addr, int port) {
   return addr + ":" + port;
}


public static String getVMId(int port) {
   try {
      return InetAddress.getLocalHost().getHostAddress() + ":" + port;
   } catch (java.net.UnknownHostException ex) {
      KQLOG.EX(ex);
      return null;
   }
}


/**
 * Returns null, not an empty enumeration, for a service never registered; a service whose
 * providers were all deregistered keeps its table and yields an empty enumeration.
 */
public Enumeration findServiceProvider(String serviceId) {
   MvxHashtable h= null;
   synchronized(serviceTable) {
      h= (MvxHashtable)serviceTable.get(serviceId);
      if (h == null) return null;
   }
   return h.elements();
} 


public void registerServiceProvider(String vmId, String serviceId) {
   MvxHashtable h= null;
   KQLOG.D("RegisterServiceProvider "+vmId+" "+serviceId);
   synchronized(serviceTable) {
      h= (MvxHashtable)serviceTable.get(serviceId);
      if (h == null) {
         h= new MvxHashtable(5);
         serviceTable.put(serviceId, h);
      }
      // vmId is both key and value, so registering the same provider twice leaves one entry.
      h.put(vmId, vmId);
   }
}


public void deregisterServiceProvider(String vmId, String serviceId) {       
   KQLOG.D("DeRegisterServiceProvider "+vmId+" "+serviceId);
   MvxHashtable h= null;
   synchronized(serviceTable) {
      h= (MvxHashtable)serviceTable.get(serviceId);
      if (h == null) return;
      h.remove(vmId);
   }
}

	
/**
 * Client class that implements communication with MDS server
 *
 */
private static class Client implements IMDS {
   /**
    * Requests and replies share this one stream without locking, so each reply has to be read
    * before the next request is written.
    */
   MuxSocket sock;

   Client() throws IOException {
      sock = MUX.getInstance().connect(vmSuper, serviceId);
   }
   
   public Enumeration findServiceProvider(final String serviceId) throws IOException {
      sock.writeInt(FIND_SERVICE);
      sock.writeUTF(serviceId);
      sock.flush();
      // The reply is read lazily: each hasMoreElements reads one marker, 1 meaning an id follows
      // and 2 ending the list. Callers must therefore alternate it with nextElement and continue
      // until it returns false before sending another command. An IOException reads as the end of
      // the list or a null id.
      return new Enumeration() {
         public boolean hasMoreElements() {
            try {
               return sock.readInt() == 1;
            }
            catch (IOException ex) {
               return false;
            }
         }

         public Object nextElement() {
            try {
               return sock.readUTF();
            }
            catch (IOException ex) {
               return null;
            }
         }
      };
   }
   

	public void registerServiceProvider(String vmId, String serviceId) throws IOException {
      sock.writeInt(REGISTER_SERVICE);
      sock.writeUTF(vmId);
      sock.writeUTF(serviceId);
      sock.flush();
      // Waits for the 0 acknowledgement, so the server table has changed by the time this returns.
      sock.readInt();      
	}

	public void deregisterServiceProvider(String vmId, String serviceId) throws IOException {
      sock.writeInt(DEREGISTER_SERVICE);
      sock.writeUTF(vmId);
      sock.writeUTF(serviceId);
      sock.flush();
      sock.readInt();
	}

	
   public void close() {
      try {
         // Code 98 makes the Service thread leave its loop and close its end.
         sock.writeInt(98);
         sock.close();
      } catch (Exception ex) {
         KQLOG.EX(ex);
		}
	}	
}   
   
   
   
/**
 * State machine for MDS
 * 
 */
private static class Service extends MvxThread {
   MuxSocket sock;

   private final MDS mds;

   public Service(MDS mds, MuxSocket sock) {
      this.mds = mds;
      this.setName("MDS.Service");
      this.sock = sock;
   }

   /**
    * Handles commands until code 98 or an error, then closes the socket. FIND replies with 1 plus
    * an id per provider, then 2. An unknown code is logged, gets no reply and ends the connection.
    */
   public void runThread() {
      String serviceId;
      String vmId;
      boolean open= true;

      try{
         while(open) {
          int i= sock.readInt();
          switch(i) {
             case REGISTER_SERVICE:
                  vmId= sock.readUTF();
                  serviceId= sock.readUTF();
                  mds.registerServiceProvider(vmId, serviceId);
                  sock.writeInt(0);
                  sock.flush();
                 break;
             case FIND_SERVICE:
                  serviceId= sock.readUTF();
                  Enumeration en= mds.findServiceProvider(serviceId);
                  if(en != null) {
                     while(en.hasMoreElements()) {
                        sock.writeInt(1);
                        vmId= (String)en.nextElement();
                        sock.writeUTF(vmId);
                     }
                  }
                  // The end marker 2 is sent even when the service is unknown and en is null, so
                  // the client's enumeration still terminates.
                  sock.writeInt(2);
                  sock.flush();
                  break;
             case DEREGISTER_SERVICE:
                  vmId= sock.readUTF();
                  serviceId= sock.readUTF();
                  mds.deregisterServiceProvider(vmId, serviceId);
                  sock.writeInt(0);
                  sock.flush();
                  break;

             case 98:
                  open= false;
                  break;
             default:
                  KQLOG.E("MDS.Service: Invalid command");
                  open= false;
          }
         }
      }
      catch(java.lang.Exception ex) {
         KQLOG.EX(ex);
      }
      finally {
         try {
            sock.close();
         } catch (Exception ex) {
            KQLOG.EX(ex);
         }
      }
   }
}   
   
   
   
   
   
   
   
private static void initParameters() {
   MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();
   p_superAddr = mdir.getSupervisorAddress();
   p_superPort = mdir.getSupervisorPort();
   // The MDS connection uses the port right above the supervisor's, e.g. supervisor port 6500
   // gives an id ending in ":6501".
   vmSuper = getVMId(p_superAddr, p_superPort + 1);
}

public static String version = "$Revision: /main/DEV_12/SP_12.4.6/6 $";

}
