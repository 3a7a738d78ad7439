/*
 * Keeps one process-wide key setup in static fields: a JKS keystore loaded from a path with a
 * store password and a key password, the local DN, and the key alias derived from it. It also
 * keeps a mode bitmask per socket type and a lazily built SSLContext. setKeyStore must succeed
 * before any key lookup, SSL context or handshake, because they read the loaded store and the
 * derived alias. outHandshake and inHandshake run the two sides of a mutual challenge-response
 * exchange. Each side sends its DN and looks up the peer's certificate by an alias built from the
 * peer's CN. It then verifies the peer's SHA1withRSA signature over a random 128-byte challenge
 * and signs the peer's challenge with its own private key.
 */
package mvx.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.HashMap;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class KeyRing {
  /**
   * Get the distinguished name of the local system.
   * 
   * @return X.509 distinguished name as a String
   */
  public static String getKeyDN() { return KeyRing.dName; }
  /**
   * Read by setKeyStore and read again by getSslContext, which opens the file a second time.
   */
  private static String  keyStorePath;
  /**
   * ksPass opens the store; ctPass recovers private key entries in getPrivateKey and in the
   * KeyManagerFactory setup.
   */
  private static String  ksPass;
  private static String  ctPass;
  private static String  dName;
  /**
   * Set by setKeyStore; every certificate and key lookup below reads this field.
   */
  private static KeyStore ks;
  
  // Created lazily by getSslContext
  private static SSLContext sc;
  
  /**
   * Derived from the CN in setKeyStore, for example "cn=node1,o=x" gives "node1_rsa"; pubKeyName
   * gets the same alias.
   */
  private static String privKeyName;
  private static String pubKeyName;
  /**
   * Becomes true only after a keystore load returns without exception, and nothing here sets it
   * back to false.
   */
  private static boolean isInitialized = false;
  
  /**
   * Maps an Integer socket type to its Integer mode bits; raw HashMap with no synchronization.
   */
  private static HashMap modeMap = new HashMap();
// Mode bits for each socket type
  public static final int SECURE_SSL = 0x1;
  /**
   * The bits combine with OR, so 3 means SSL plus trust; setMode accepts only 0 to 3.
   */
  public static final int SECURE_TRUST = 0x2;
  
  /**
   * Each socket type can be set only once, and a second call throws RuntimeException. logger.D is
   * called unconditionally, so logger must not be null.
   */
  public static void setMode(int socketType, int mode,IHandshakeLogger logger)
  {
    Integer socketTypeInt = new Integer(socketType);
    if (modeMap.containsKey(socketTypeInt))
      throw new RuntimeException("Mode already set "+socketType);
    if (mode > (SECURE_SSL|SECURE_TRUST) || mode < 0)
      throw new RuntimeException("Invalid key mode "+mode);
    modeMap.put(socketTypeInt, new Integer(mode));
    logger.D("KeyRing socket mode "+socketType+" set to "+mode);
  }
			
  /**
   * Unregistered socket types read as 0, so both getMode_ checks return false for them.
   */
  public static int getMode(int socketType) { 
    Integer socketTypeInt = new Integer(socketType);
    Integer value;
    if (modeMap.containsKey(socketTypeInt)) {
      value = (Integer)modeMap.get(socketTypeInt);
      return value.intValue();
    } else
      return 0;
  }

  public static boolean getMode_Trusted(int socketType) { 
  int value;
    
    value = getMode(socketType);
    
    // Example: mode 3 gives 3 & 2 = 2, which is non-zero, so the type is trusted; mode 1 gives 0.
    return (value&SECURE_TRUST)!=0;
  }
    
  public static boolean getMode_SSL(int socketType) { 
  int value;
    
    value = getMode(socketType);
    
    return (value&SECURE_SSL)!=0;
  }
  /**
   * Returns false on a malformed DN or on any load error, printing the stack trace for load
   * errors. The four fields are assigned before validation, so they change even when false is
   * returned.
   */
  public static boolean setKeyStore(String path, 
                                  String ksPass,
                                  String ctPass,
                                  String dname,
                                  IHandshakeLogger logger)
  {
    int ix;
    KeyRing.keyStorePath = path;
    KeyRing.ksPass = ksPass;
    KeyRing.ctPass = ctPass;
    KeyRing.dName = dname;
                                    
    String keyName = dname;
    // Case-sensitive check of the field just assigned, so a DN starting with "CN=" is rejected.
    if (!dName.startsWith("cn=")) {
      logger.E("KeyRing: Invalid dname "+dName);
      return false;
    }
                                    
    keyName = keyName.substring(3);           // remove the cn=                          
    ix = keyName.indexOf(',');
    // ix < 1 rejects both a missing comma (-1) and an empty CN (comma at index 0). Example:
    // "cn=host1,ou=a" becomes "host1,ou=a", ix is 5, and the key name is "host1".
    if (ix < 1) {
      logger.E("KeyRing: Invalid dname "+dName);
      return false;
    }
    keyName = keyName.substring(0,ix);
    KeyRing.privKeyName = keyName +'_'+"rsa";
    KeyRing.pubKeyName = privKeyName;

    try {
        ks = KeyStore.getInstance("JKS");
        java.io.FileInputStream fis = new java.io.FileInputStream(keyStorePath);
        try {
          ks.load(fis, ksPass.toCharArray());
        } finally {
          // Closed in finally so the file handle is released whether or not load succeeds.
          fis.close();
        }
        isInitialized = true;
    } catch (java.security.KeyStoreException e) {
        e.printStackTrace();
        return false;
      } catch (java.security.NoSuchAlgorithmException e){
        e.printStackTrace();
        return false;
      } catch (java.security.cert.CertificateException e) {
        e.printStackTrace();
        return false;
      } catch (java.io.FileNotFoundException e) {
        e.printStackTrace();
        return false;
      } catch (java.io.IOException e) {
        e.printStackTrace();
        return false;
      } // Init of KeyStore or load                    
      return true;
  }
  
  public static boolean isInitialized() { return isInitialized; }
  /**
   * Find the public key associated with an X.509 Distinguished Name.
   * The Distinguished Name is used to look up the certificate, and hence the public key,
   * in the KeyStore.  The public key is only returned if the Distinguished Name
   * contains no spaces.
   * @param keyDn Distinguished Name as a String
   * @param logger logging handler
   * @return corresponding public key
   */
  public static PublicKey getPublicKeyForDN(String keyDn, KeyRing.IHandshakeLogger logger) {
    int ix;
    String keyName,certName;
    X509Certificate cert;
    PublicKey pubKey;
    // Same CN parsing as setKeyStore, but it logs only when a logger is given and reads no shared
    // fields.
    if (!keyDn.startsWith("cn=")) {
      if (logger != null)
        logger.E("KeyRing: Invalid dname "+keyDn);
      return null;
    }
                                    
    keyName = keyDn.substring(3);              // remove the cn=
    ix = keyName.indexOf(',');
    if (ix < 1) {
      if (logger != null)
        logger.E("KeyRing: Invalid dname "+keyDn);
      return null;
    }
    keyName = keyName.substring(0,ix);
    certName = keyName +'_'+"rsa";
                                    
    try {
      if (logger != null)
        logger.concept("Looking for certificate alias: " + certName + "_crt");
      // Tries "<cn>_rsa_crt" first and falls back to "<cn>_rsa"; for "cn=host2,o=x" these are
      // "host2_rsa_crt" and "host2_rsa".
      cert = (X509Certificate)ks.getCertificate(certName+"_crt");
      if (cert == null) {
        if (logger != null) {
          logger.concept("Certificate alias not found: " + certName + "_crt");
        }
        if (logger != null)
          logger.concept("Looking for certificate alias: " + certName);
        cert = (X509Certificate)ks.getCertificate(certName);
        if (logger != null && cert == null)
          logger.concept("Certificate alias not found: " + certName);
      }
    } catch (java.security.KeyStoreException e) {
      if (logger != null)
        logger.E("KeyRing: Invalid certificate alias: " + certName + " DN: "+keyDn);
      return null;
    }                              
    if (cert == null) {
      if (logger != null)
        logger.E("KeyRing: No certificate for alias: " + certName + " DN: "+keyDn);
      return null;
    }
    pubKey = cert.getPublicKey();
    // Example: "cn=a, o=x" loses its space and no longer equals the original, so null is returned
    // even though a certificate was found; "cn=a,o=x" passes.
    String name = keyDn.replaceAll(" ", "");
    if (pubKey != null && keyDn.equalsIgnoreCase(name)) 
      return pubKey;
    if (logger != null)
      logger.E("KeyRing: No public key for DN: "+ keyDn);
    return null;
  }
  
  /**
   * Get the public key for the local system.
   * 
   * @return public key
   */
  public static PublicKey getPublicKey() {
    PublicKey pubKey;
    X509Certificate cert;
    try {
      // Uses the alias derived in setKeyStore; no "_crt" variant is tried here.
      cert = (X509Certificate)ks.getCertificate(KeyRing.pubKeyName);
      if (cert == null)
        cert = (X509Certificate)ks.getCertificate(KeyRing.pubKeyName);
    } catch (java.security.KeyStoreException e) {
        System.err.println("Invalid certificate "+KeyRing.pubKeyName);
        return null;
      }          
      if (cert == null) {
        System.err.println("No certificate "+KeyRing.pubKeyName);
        // Prints the caller's stack to stderr to show which caller asked before a matching
        // certificate existed.
        Thread.dumpStack();
        return null;
      }
      pubKey = cert.getPublicKey();
      return pubKey;
  } // getPublicKey
                                 
  /**
   * Get the private key for the local system.
   * 
   * @return private key
   */
  public static PrivateKey getPrivateKey() {
  try {
      // Recovers the entry with the key password; every failure prints or logs and ends in null,
      // which makes signChallenge fail.
      PrivateKey pk = (PrivateKey)ks.getKey(KeyRing.privKeyName,
                                               KeyRing.ctPass.toCharArray());
      if (pk == null) {
         System.err.println("No RSA private key");
         return null;
      } else {
        return pk;
      }
    } catch (java.security.KeyStoreException e) {
        e.printStackTrace();
    } catch (java.security.NoSuchAlgorithmException e) {
        e.printStackTrace();
    } catch (java.security.UnrecoverableKeyException e) {
        e.printStackTrace();
    }
    return null;
  } // getPrivateKey                                                                                   

  /**
   * getSslContext
   *    load the private key and set up an SSL context
   * @throws no exceptions thrown
   * @return
   *    The SSL context
   */
  public static synchronized SSLContext getSslContext() {
    // The first successful call caches the context and later calls return the same object. A
    // failed call leaves sc null, so the next call tries again; synchronized keeps two threads
    // from building it at once.
    if (sc != null) return sc;
    try {
        // The local ks shadows the static field, so this loads a separate copy of the same file.
        KeyStore ks = KeyStore.getInstance("JKS");
        java.io.FileInputStream fis = new java.io.FileInputStream(keyStorePath);
        try {
          ks.load(fis, ksPass.toCharArray());
        } finally {
          fis.close();
        }
                                   
        String algo = KeyManagerFactory.getDefaultAlgorithm();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(algo);
        kmf.init(ks, ctPass.toCharArray());
        sc = SSLContext.getInstance("SSL");
        // Null trust managers and a null random make the SSLContext fall back to the provider
        // defaults; only the key managers come from the keystore.
        sc.init(kmf.getKeyManagers(), null, null);
        return sc;
      } catch (java.security.KeyManagementException e) {
        e.printStackTrace();
      } catch (java.security.KeyStoreException e) {
        e.printStackTrace();
      } catch (java.security.NoSuchAlgorithmException e){
        e.printStackTrace();
      } catch (java.security.cert.CertificateException e) {
        e.printStackTrace();
      } catch (java.io.FileNotFoundException e) {
        e.printStackTrace();
      } catch (java.security.UnrecoverableKeyException e) {
        e.printStackTrace();
      } catch (java.io.IOException e) {
        e.printStackTrace();
      }
    return null;
  }

  /**
   * Created lazily under srLock and shared by every challenge.
   */
  private static SecureRandom sr = null;
  private static Object srLock = new Object();
  /**
   * Length of every challenge this side sends, and also the largest peer challenge readBlock will
   * accept.
   */
  private static final int CHALLENGE_LENGTH = 128;

  /**
   * Reads the framing the handshakes write: a 4-byte int length, then that many bytes. A negative
   * length or one above maxLength throws IOException before allocating, and readFully throws
   * EOFException on a short stream; the handshakes turn both into false.
   */
  private static byte[] readBlock(DataInputStream in, int maxLength) throws IOException {
    int len = in.readInt();
    if (len < 0 || len > maxLength)
      throw new IOException("Invalid block length " + len);
    byte b[] = new byte[len];
    in.readFully(b);
    return b;
  }

  /**
   * An RSA signature is as long as the modulus in bytes, so a 2048-bit key gives (2048 + 7) / 8 =
   * 256. Non-RSA keys give 0, so only an empty response can be read, and it fails verification.
   */
  private static int signatureLength(PublicKey pubKey) {
    if (pubKey instanceof RSAPublicKey)
      return (((RSAPublicKey)pubKey).getModulus().bitLength() + 7) / 8;
    return 0;
  }

  private static byte[] generateChallenge() {
    synchronized(srLock){
      if (sr == null)
        sr = new java.security.SecureRandom();
    }
    byte b[] = new byte[CHALLENGE_LENGTH];
    // The lock guards only creation; nextBytes runs outside it.
    sr.nextBytes(b);
    return b;
  } // generateChallenge

  /**
   * Any key, algorithm or signature exception yields false instead of propagating, so the caller
   * sends a rejection.
   */
  private static boolean validateResponse(byte challenge[], byte response[], 
                                        PublicKey pubKey) {
    try {
        Signature sg = Signature.getInstance("SHA1withRSA");
        sg.initVerify(pubKey);
        sg.update(challenge, 0, challenge.length);
        return sg.verify(response);
    } catch (java.security.InvalidKeyException e) {
        return false;
      } catch (java.security.NoSuchAlgorithmException e) {
        return false;
      } catch (java.security.SignatureException e) {
        return false;
      }
  } // validateResponse

  private static byte[] signChallenge(byte challenge[], IHandshakeLogger logger) {
    try {
      Signature sg = Signature.getInstance("SHA1withRSA");
      // If getPrivateKey returns null, initSign throws, the catch logs it, and null tells the
      // handshake to stop.
      sg.initSign(KeyRing.getPrivateKey());
      sg.update(challenge,0,challenge.length);
      return sg.sign();
    } catch(Exception ex) {
        if (logger != null)
          logger.concept("signChallenge error: " +ex.toString());
    }
    return null;
  } // signChallenge

  public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/10 $";

  /**
   * outHandshake
   *    Handshake on the side that initiated the connection.
   * @param in the Java DataInputStream to the remote system
   * @param out the Java DataOutputStream to the remote system
   *    This class will not add buffering, e.g. BufferedInputStream, to 
   *    the streams passed.
   * @param logger logging handler, may be null.
   * @return
   *    true -> handshake passed.
   */
  public static boolean outHandshake(DataInputStream in, DataOutputStream out, IHandshakeLogger logger) {
    // The message order must mirror inHandshake step by step. It reads the accept flag, sends its
    // DN and reads the peer DN, sends a challenge, reads and judges the signature, and sends the
    // verdict. It then reads the peer challenge, returns a signature, and reads the final verdict.
    // Any IOException ends the handshake with false.
    boolean conceptTrustLogging = logger != null;
    try {
      // A false flag means the accepting side is not in trusted mode. The peer is then not
      // authenticated, so the handshake fails.
      if (!in.readBoolean()){
        if (conceptTrustLogging) logger.concept("Out handshake discarded");
        return false;
      }
                                
      if (conceptTrustLogging) logger.concept("Out handshake starts");
                                   
      String outDn = KeyRing.getKeyDN();
      if (conceptTrustLogging)
        logger.concept("Sending dn: "+outDn);
      // writeUTF sends a 2-byte length plus modified UTF-8, matched by readUTF on the other side.
      out.writeUTF(outDn);
      out.flush();
      
      String remoteDname = in.readUTF(); 
      if (conceptTrustLogging)
        logger.concept("Receiving dn: "+remoteDname);
      // The peer is known only by the DN it sends, and its key comes from the local keystore, so a
      // peer whose certificate is not stored fails here.
      PublicKey pubKey = getPublicKeyForDN(remoteDname,logger);
      if (pubKey == null) {
        if (conceptTrustLogging)
          logger.concept("Missing key for DN " + remoteDname);
        return false;
      }                                 
                                    
      byte challenge[] = KeyRing.generateChallenge();
      // Same length-then-bytes framing that readBlock expects on the other side.
      out.writeInt(challenge.length);
      out.write(challenge);
      out.flush();
      if (conceptTrustLogging)
          logger.concept("Writing challenge");
                                    
      // The response may be no longer than a signature made with the peer's key.
      byte response[] = readBlock(in, signatureLength(pubKey));
      if (conceptTrustLogging)
          logger.concept("Read response to challenge");
                                    
      if (!KeyRing.validateResponse(challenge, response, pubKey)) {
        if (conceptTrustLogging)
          logger.concept("Validation failed for dname: "+remoteDname);
        // The rejection lets the peer's pending readBoolean return so it can stop.
        out.writeBoolean(false);
        out.flush();
        return false;
      }
                                
     // We will accept the remote system - it will decide
     // what to do with us.
 
      out.writeBoolean(true);
      out.flush();
                                    
      // A peer challenge longer than 128 bytes throws IOException and ends the handshake.
      challenge = readBlock(in, CHALLENGE_LENGTH);
      if (conceptTrustLogging)
        logger.concept("Read the other systems challenge");
                                    
      response = KeyRing.signChallenge(challenge,logger);
      if (response == null) return false;
      out.writeInt(response.length);
      out.write(response);
      out.flush();
      if (conceptTrustLogging) logger.concept("Writing response");
                                    
      // The acceptor's verdict on this side's signature decides the result.
      boolean b = in.readBoolean();
      if (conceptTrustLogging) logger.concept("Out handshake finished, "+(b?"succeeded":"failed"));
      return b;

    } catch (java.io.IOException e) {
      if (conceptTrustLogging) logger.concept("Out handshake failed "+e);
      return false;
    }
  }

/**
  * inHandshake
  *   Handshake on the side that accepted the connection.
  * @param in the Java DataInputStream to the remote system
  * @param out the Java DataOutputStream to the remote system
  *    This class will not add buffering, e.g. BufferedInputStream, to 
  *    the streams passed.
  * @param certs
  *    The distinguished names that are allowed to connect, or null for any
  * @param logger logging handler, may be null.
  * @return
  *    true -> handshake passed.
*/
  public static boolean inHandshake(DataInputStream in,
                                    DataOutputStream out,
                                    int socketType,
                                    Set certs,
                                    IHandshakeLogger logger) {
    String remoteDname;
    boolean conceptTrustLogging = logger != null;
    try {
      // Without the trust bit, this side sends false and reports success without authenticating;
      // the connecting side reads that flag and returns false.
      if (!getMode_Trusted(socketType)) {
        if (conceptTrustLogging) logger.concept("In discards handshake "+getMode(socketType));
        out.writeBoolean(false);
        out.flush();
        return true;
      } 
      if (conceptTrustLogging) logger.concept("In accepts handshake");
      out.writeBoolean(true);
      out.flush();
 
      if (conceptTrustLogging) logger.concept("In handshake starts");
 
      remoteDname = in.readUTF();
      if (conceptTrustLogging)
        logger.concept("Received dname: "+remoteDname);
                                    
      // Normalizes the DN for the allow-list, for example "cn=Host1, o=X" becomes "cn=host1,o=x",
      // so certs must hold entries in that form. A null certs accepts any DN whose certificate is
      // found.
      String lookup = remoteDname.replaceAll(" ", "").toLowerCase();
      if (certs != null && !certs.contains(lookup)) {
        if (conceptTrustLogging)
          logger.concept("Unauthorized DN "+lookup+" not found in certs size: "+certs.size());
        return false;
      }
                                    
      // The key lookup uses the raw DN, which must still start with lowercase "cn=" and contain no
      // spaces.
      PublicKey pubKey = getPublicKeyForDN(remoteDname,logger);
      if (pubKey == null) {
        if (conceptTrustLogging)
          logger.concept("Missing key for DN " + remoteDname);
        return false;
      }                                 
                                    
      // Sent only after the peer's key is found, matching the readUTF in outHandshake.
      out.writeUTF(KeyRing.getKeyDN());
      out.flush();
      if (conceptTrustLogging)
        logger.concept("Sending dname to remote system");
                                    
      // The acceptor answers the connector's challenge first, then issues its own.
      byte challenge[] = readBlock(in, CHALLENGE_LENGTH);
      if (conceptTrustLogging)
        logger.concept("Read challenge from remote system");
                                    
      byte response[] = KeyRing.signChallenge(challenge,logger);
      if (response == null) return false;
      out.writeInt(response.length);
      out.write(response);
      out.flush();
      if (conceptTrustLogging)
        logger.concept("Writing response");
                                    
      // The connector's verdict on this side's signature; a false verdict stops the exchange
      // before this side challenges.
      if (!in.readBoolean()) {
        if (conceptTrustLogging)
          logger.concept("Response not accepted by remote system");
        return false;
      }
      if (conceptTrustLogging)
        logger.concept("Response accepted by remote system");
                                    
      challenge = KeyRing.generateChallenge();
      out.writeInt(challenge.length);
      out.write(challenge);
      out.flush();
      if (conceptTrustLogging)
        logger.concept("Writing challenge");
                                    
      // Bounded by the signature size of the peer's key, as in outHandshake.
      response = readBlock(in, signatureLength(pubKey));
      if (conceptTrustLogging)
          logger.concept("Read response");
                                    
      if (!KeyRing.validateResponse(challenge, response, pubKey)) {
        if (conceptTrustLogging)
          logger.concept("Validation failed for dname "+remoteDname);
        out.writeBoolean(false);
        out.flush();
        return false;
      }
                                
      out.writeBoolean(true);
      out.flush();
      if (conceptTrustLogging)
        logger.concept("In handshake finished");
      return true;

    } catch (java.io.IOException e) {
      if (conceptTrustLogging)
        logger.concept("In handshake failed "+e);
      return false;
    }
  }

  /**
   * Three log sinks: concept for handshake steps, E for DN and key lookup errors, and D for
   * setMode.
   */
  public interface IHandshakeLogger {
    void concept(String m);
    void E(String m);
    void D(String m);
  }
}
