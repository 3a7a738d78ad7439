/*
 * Behaves as an MESocket while mirroring traffic into a script stream on a second connection. Each
 * script record is a type code (IN_BYTES, OUT_BYTES, IN_INT, OUT_INT) followed by a 4-byte
 * big-endian value, or by a 4-byte length and the bytes. Base methods such as readData(MvxPool)
 * and writeData call the overridden readInt and writeIntWithoutFlush, so those inner ints are
 * recorded as well. Script failures are printed and ignored, so client traffic continues.
 */
package mvx.os.movexExplorer;

import java.io.IOException;
import java.net.Socket;

import mvx.os.MvxSocket;
import mvx.runtime.MvxPool;
import mvx.util.KQLOG;
import mvx.util.MvxIntVector;

/*
    This class implements an ordinary MESocket functionality.
    It writes a script for a driver program supporting recording
    session testing.
*/
public class METestSocket extends MESocket
{
   public static final int IN_BYTES      = 1;   // script instruction for incoming data
   public static final int OUT_BYTES     = 2;   // script instruction for outgoing data
   public static final int IN_INT     =   3;   // script instruction for incoming int
   public static final int OUT_INT   =    4;   // script instruction for outgoing int
   private static final boolean DEBUG =false;
   private MvxSocket script = null;

   public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/4 $";

   public void flush( )
   {
      try{super.flush( ); script.flush( );} catch( java.io.IOException ex){ ex.printStackTrace();}
   }

   void openScript ( String addr, int port)
      throws IOException
   {
      if (KQLOG.debF) KQLOG.D("OpenScript " + addr + ":" + port);
      // Opening a second time keeps the first script connection.
      if( script != null) return;

      script = new MvxSocket( 0, addr, port);

   }

   void closeFile( )
   {
      if (script == null) return;
      try{
            script.flush( );
            script.close();
            script = null;
          } catch( Exception e) {e.printStackTrace(); }
   }

   public METestSocket ( Socket s, int scriptPort)
      throws IOException
   {
      super( s);
      // The script goes to the client's own peer address.
      openScript( s.getInetAddress().getHostAddress(), scriptPort );
   }

   public METestSocket ( Socket s, String addr, int port)
      throws IOException
   {
      super( s);
      openScript( addr, port );
   }

   public byte[] readData(int cChars, MvxPool pool)
   {
       byte[] buff =super.readData( cChars, pool);
       try{
              script.write( IN_BYTES);
              putInt( cChars);
              script.write( buff);
              script.flush();
          }catch (Exception e) { e.printStackTrace(); }

       return buff;
   }

   public byte[] readData ( int cChars)
   {
      byte[] buff =super.readData ( cChars );
      try{
              script.write( IN_BYTES);
              putInt( cChars);
              script.write( buff);
              script.flush();
          }catch (Exception e) { e.printStackTrace(); }
      return buff;
   }

   public void writeData (byte[] buffer, MvxPool pool, MvxIntVector breakPoints)
   {
       // The record is written before the base call, because the base writeData returns the buffer
       // to the pool.
       try{
              script.write( OUT_BYTES);
              putInt( buffer.length);
              script.write( buffer);
              script.flush();
          }catch (Exception e) { e.printStackTrace(); }
       super.writeData ( buffer, pool, breakPoints);
  }

   public void writeData (byte[] buffer)
   {
       super.writeData ( buffer);
       try{
              script.write( OUT_BYTES);
              putInt( buffer.length);
              script.write( buffer);
              script.flush();
          }catch (Exception e) { e.printStackTrace(); }
   }

   public void writeTestData (byte[] buffer)  // script data not passed to the client
   {
       try{
              // Tagged IN_BYTES, so the script shows it as incoming, although it comes from the
              // session and is never sent to the client.
              script.write( IN_BYTES);
              putInt( buffer.length);
              script.write( buffer);
              script.flush();
          }catch (Exception e) { e.printStackTrace(); }
   }

   public void putInt(int x)
   {
      try{
             // Writes 4 raw bytes with no type code; it serves as the length field of byte
             // records.
             for (int i=0; i <4; i++)
             {
                script.write((x >> 8*(4-1-i)) & 0xFF);
             }
             script.flush();
      } catch( Exception e){ e.printStackTrace(); } }


   public void writeIntWithoutFlush(int x)
   {
      // The real write happens first. The length prefixes written by writeData show up here as
      // OUT_INT records.
      super.writeIntWithoutFlush( x );
      try{
             script.write( OUT_INT);
             for (int i=0; i < 4; i++)
             {
                script.write((x >> 8*(4-1-i)) & 0xFF);
             }
             script.flush();
      } catch( Exception e){ e.printStackTrace(); }
   }


   public void writeTestInt(int x)
   {
      try{
             script.write( IN_INT);
             for (int i=0; i < 4; i++)
             {
                script.write((x >> 8*(4-1-i)) & 0xFF);
             }
             script.flush();
      } catch( Exception e){ e.printStackTrace(); }
   }

   public int readInt()
   {
         // A 0 returned at end of stream is recorded like any other value.
         int x = super.readInt();
         try{
                script.write( IN_INT);
                for (int i=0; i < 4; i++)
                {
                   script.write((x >> 8*(4-1-i)) & 0xFF);
                }
                script.flush();
         } catch( Exception e){ e.printStackTrace(); }
         return x;
    }

   public void close()
   {
      // The script is flushed and closed before the client socket.
      closeFile();
      super.close();
   }

}
