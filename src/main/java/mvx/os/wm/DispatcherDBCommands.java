/*
 * Runs user and password lookups against the CMNPWD table for the Dispatcher over one lazily
 * opened JDBC connection. initStatement() opens the connection and prepares every query once, and
 * each public method calls it first and does nothing further if it fails. All methods are static
 * synchronized, so calls run one at a time on the class monitor and share the prepared statements
 * and the single resultSet field. Lookups report false or null on SQL errors, which are only
 * logged.
 */
package mvx.os.wm;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import mvx.util.KQLOG;

/**
 * Executes SQL commands for Dispatcher component
 */

public class DispatcherDBCommands 
{
    /**
     * Counts rows whose user and stored value both match, so a match gives 1 or more.
     */
    private static final String  PASSWORD_QUERY = "SELECT Count(*) FROM CMNPWD WHERE JPUSID = ? AND JPPWMT = ?";
    private static final String  CRYPT_PASSWORD_QUERY = "SELECT JPPWMT FROM CMNPWD WHERE JPUSID = ?";
    private static final String  USEREXIST_QUERY = "SELECT Count(*) FROM CMNPWD WHERE JPUSID = ?";
    private static final String  PARAMETER_QUERY = "SELECT JPUSID FROM CMNPWD";
   
    
    /**
     * Opened only once, with the directory's database URL, user and password; it stays open for
     * the life of the class.
     */
    static Connection conn = null;
    
    static PreparedStatement passwordStatement = null; 
    static PreparedStatement parameterStatement = null;
    static PreparedStatement userExistStatement = null; 
    static PreparedStatement passwordCryptStatement = null;
    
    /**
     * Shared by every query method; the class-level lock keeps one method from replacing it while
     * another still reads it.
     */
    static ResultSet resultSet;
   

    /**
     * Becomes true only once all four statements have been prepared.
     */
    static boolean statementsCreated = false;

 
   
    /**
     * If the connection opens but a prepare fails, the flag stays false and the next call prepares
     * the statements again on the same connection.
     */
    public static synchronized boolean initStatement() 
    {
		if ( statementsCreated == false )
		{	
			try
			{
				// The database of the settings (db.con.*), opened on first use.
				if ( conn == null )
					conn = DriverManager.getConnection( MvxDirectoryProvider.getDirectory().getDbUrl(),
							MvxDirectoryProvider.getDirectory().getDbConUser(), MvxDirectoryProvider.getDirectory().getDbConPassword() );
				passwordStatement = conn.prepareStatement(PASSWORD_QUERY);
				parameterStatement = conn.prepareStatement(PARAMETER_QUERY);
				userExistStatement = conn.prepareStatement(USEREXIST_QUERY);
				passwordCryptStatement = conn.prepareStatement(CRYPT_PASSWORD_QUERY);
			
				statementsCreated = true;
			}
			catch ( SQLException e)
			{
				KQLOG.E("Error in DispatcherDBCommands.init(), when trying to create statements.");
				e.printStackTrace();
			}
		}
		return statementsCreated;
    }
    

    /**
     * Passes the given password to the query unchanged and returns true only when the count is
     * above zero; on init or SQL failure valid stays 0.
     */
    public static synchronized boolean checkPassword ( String user, String password )
    {
		int valid=0;
		
		if ( initStatement() == true )
		{
			try
			{
				passwordStatement.setString(1,user);
				passwordStatement.setString(2,password);
		    
				resultSet = passwordStatement.executeQuery();
		
				// A COUNT(*) query always returns exactly one row, so next() positions on it.
				resultSet.next();
				valid = resultSet.getInt(1);
				System.out.println("antal traff:"+valid);
			}
			catch ( SQLException e)
			{
				KQLOG.E("Error in checkPassword");
				e.printStackTrace();
			}
			finally
			{
				try
				{
		    		// Closed in finally so the cursor is released even when reading the count
		    		// fails.
		    		if ( resultSet != null ) resultSet.close();
				}
				catch (SQLException e)
				{
		   			KQLOG.E("Error in checkIfUserExist");
		   			e.printStackTrace();	
				} 
		    }
				
		}
		if ( valid > 0 )
			return true;
		else 
        	return false;
    } 
    
    /**
     * Reads the stored value for the user, runs both it and the input through decrypt, and returns
     * true only when the two results are equal.
     */
    public static synchronized boolean checkCryptPassword ( String user, String password )
    {
		int valid=0;
		String DBpassword=null;
		String clearInput=null;
		String clearStored=null;
		
		if ( initStatement() == true )
		{
			try
			{
				passwordCryptStatement.setString(1,user);
				resultSet = passwordCryptStatement.executeQuery();
		
				resultSet.next();
				DBpassword = resultSet.getString(1);
				
				// Both sides go through the same mapping, so the comparison is between equally
				// transformed strings.
				clearInput = decrypt(password);
				clearStored = decrypt(DBpassword);
				if(clearInput.equals(clearStored))
					valid=1;
			}
			catch ( SQLException e)
			{
				KQLOG.E("Error in checkPassword2");
				e.printStackTrace();
			}
			finally
			{
				try
				{
		    		if ( resultSet != null ) resultSet.close();
				} 
				catch (SQLException e)
				{
		   			KQLOG.E("Error in checkIfUserExist");
		   			e.printStackTrace();	
				} 
			}	
		}
		if ( valid > 0 )
			return true;
		else 
        	return false;
    }     
      
    /**
     * True when CMNPWD holds at least one row for the user.
     */
    public static synchronized boolean checkIfUserExist ( String user)
    {
		int valid=0;
		if ( initStatement() == true )
		{
			try
			{
			  	userExistStatement.setString(1,user);

		    	resultSet = userExistStatement.executeQuery();
			
		    	resultSet.next();
		    	valid = resultSet.getInt(1);
		    	System.out.println("antal traff user:"+valid);
			}
			catch ( SQLException e)
			{
				KQLOG.E("Error in checkIfUserExist");
				e.printStackTrace();
			}
			finally
			{
				try
				{
		    		if ( resultSet != null ) resultSet.close();
				} 
				catch (SQLException e)
				{
		   			KQLOG.E("Error in checkIfUserExist");
		   			e.printStackTrace();	
				} 
		    }
		}		
		if (valid > 0 )
			return true;
		else 
        	return false;
    }

 
    /**
     * Returns the JPUSID of every CMNPWD row in result order, an empty array when there are none,
     * and null if init or the query fails.
     */
    public static synchronized String[] getParameterList (String[] configdataSection)
    {
		Vector parameterList = new Vector();
		String[] finalParameterList=null;
		int count=0;
 		
		if ( initStatement() == true )
		{
			try
			{
				for(int i=0;i<configdataSection.length;i++)
				{
				}
				resultSet = parameterStatement.executeQuery();

		
				while(resultSet.next())
				{
		    		parameterList.addElement(resultSet.getString(1));
		    	}
				count=parameterList.size();
				finalParameterList = new String[count];
				for (int i=0;i<count;i++)
		    		finalParameterList[i]=(parameterList.elementAt(i)).toString();
			}
			catch ( SQLException e)
			{
				KQLOG.E("Error in getParameterList");
				e.printStackTrace();
			}
			finally
			{
				try
				{
		    		if ( resultSet != null ) resultSet.close();
				} 
				catch (SQLException e)
				{
		   			KQLOG.E("Error in checkIfUserExist");
		   			e.printStackTrace();	
				} 
		    }
		}	
		return finalParameterList;

    }
    
  
  
    /**
     * Builds a string exactly pivot.length characters long whose position i holds the input
     * character at index pivot[i], or a space when that index lies past the input's end.
     */
    private static String decrypt(String crypt)
  {
        // Placeholder permutation table
        final int pivot[] = 
        {
    0, 1, 2, 3, 4, 5, 6, 7, 8, 9
    , 10, 11, 12, 13, 14, 15, 16, 17, 18, 19
    , 20, 21, 22, 23, 24, 25, 26, 27, 28, 29
    , 30, 31, 32, 33, 34, 35, 36, 37, 38, 39
    , 40, 41, 42, 43, 44, 45, 46, 47, 48, 49
    , 50, 51, 52, 53, 54, 55, 56, 57, 58, 59
    , 60, 61, 62, 63, 64, 65, 66, 67, 68, 69
    , 70, 71, 72, 73, 74, 75, 76, 77, 78, 79
    , 80, 81, 82, 83, 84, 85, 86, 87, 88, 89
    , 90, 91, 92, 93, 94, 95, 96, 97, 98, 99
    , 100, 101, 102, 103, 104, 105, 106, 107, 108, 109
    , 110, 111, 112, 113, 114, 115, 116, 117, 118, 119
    , 120, 121, 122, 123, 124, 125, 126, 127, 128, 129
    , 130, 131, 132, 133, 134, 135, 136, 137, 138, 139
    , 140, 141, 142, 143, 144, 145, 146, 147, 148, 149
    , 150, 151, 152, 153, 154, 155, 156, 157, 158, 159
    , 160, 161, 162, 163, 164, 165, 166, 167, 168, 169
    , 170, 171, 172, 173, 174, 175, 176, 177, 178, 179
    , 180, 181, 182, 183, 184, 185, 186, 187, 188, 189
    , 190, 191, 192, 193, 194, 195, 196, 197, 198, 199
    , 200, 201, 202, 203, 204, 205, 206, 207, 208, 209
    , 210, 211
        };



        char tmpbuf[] = new char[pivot.length];

        for (int index = 0; index < pivot.length; index++) {
            // Short inputs are padded rather than overrun, so no index error occurs.
            if (crypt.length() > pivot[index]) {
                tmpbuf[index] = crypt.charAt(pivot[index]);
            } else {
                tmpbuf[index] = ' ';
            }
        }
        return String.valueOf(tmpbuf);
    }

  public static final String version =
    "$Revision: /main/DEV_12/SP_12.4.6/2 $";
}
