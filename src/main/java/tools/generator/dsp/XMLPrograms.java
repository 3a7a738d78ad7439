package tools.generator.dsp;

import java.io.File;
import java.util.ArrayList;

import tools.generator.common.Logg;

/**
 * This class collects program names from the xml view definition files.
 */
public class XMLPrograms extends Programs
{
  /**
   * Program names in the order they were found. next walks this list.
   */
  ArrayList programs;
  String xmlLoadPath;  // where to find xml files
  /**
  * Version of program.
  */
  public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/2 $";


  public XMLPrograms(DSPLogg logg, Logg eventLog) {
    super(logg, eventLog);
    // init
    programs = new ArrayList();
    xmlLoadPath = UserInput.getDataSource();
    // Without a trailing % the text is taken as one program name and not checked against the
    // files. A lone "%" gives a null prefix, which selects every program.
    String p = UserInput.getPgmNames();
    // Check if % is found at last position
    if(!p.endsWith("%"))
      {
        programs.add(p);
      }
    else
      {
        /** Something like AR% was written take it as all programs beginning with AR **/
        String prefix = (p.length() == 1)?null:p.substring(0, p.length()-1);
        /** This is a dir with sub dirs **/
        File root = new File(xmlLoadPath);
        // The data source must be a readable directory. listFiles returns null otherwise, and the
        // loop below then throws NullPointerException.
        File[] subFolders = root.listFiles();
        // check each
        for(int i = 0; i < subFolders.length; i++)
         {
             String subFolder = subFolders[i].getName();
             // skip folders not matching the prefix
             if(skipFolder(subFolder, prefix))
               continue;
             // get all xmls in sub dir
             String[] xmls = subFolders[i].list();
             // not a directory
             if(xmls == null)
               continue;
             for(int j = 0; j < xmls.length; j++)
              {
                  String xml = xmls[j];
                  String program = getProgram(xml, prefix);
                  if(program != null)
                    {
                        programs.add(program);
                    }
              }
         }
      }
  }

  /**
     * Checks if folder conforms to XX where XX are the first
     * two letters of the prefix. 
     * 
     * dir = D908LES, prefix = A101 return true i.e. skip
     * dir = D908LES, prefix = D908B return false i.e. check
     * @param folderName
     * @param prefix 
     * @return true if folder should be skipped
     */
  private boolean skipFolder(String folderName, String prefix)
  {
      if(prefix != null)
      {
          // Only the first two characters of the prefix select a folder; a one-character prefix is
          // used as is.
          prefix = (prefix.length() >= 2)?prefix.substring(0,2):prefix;
          if(prefix != null && !folderName.startsWith(prefix))
            {
              return true;
            }
      }
      return false;
  }

  /**
   * Return xml as program if its ending is .xml and the name is 6 chars long.
   * @param xml
   * @param prefix
   * @return program name, or null if the file is not a program xml
   */
  private String getProgram(String xml, String prefix)
  {
      String program = null;
      /** Check if ending is valid **/
      int dottIndex = xml.indexOf('.');
      if(dottIndex != -1)
      {
          String ext = xml.substring(dottIndex, xml.length());
          if(ext.equals(".xml"))
          {
              /** Name of program without file type **/
              String name = xml.substring(0, dottIndex);
              /** check prefix **/
              if(prefix == null || (prefix != null && name.startsWith(prefix)) )
              {
                  /** check length **/
                  if(name.length() != 6)
                    {
                        System.out.println("Skipped " + xml);
                    }
                  else
                    {
                      program = name;
                    }
              }
          }
      }
      return program;
  }

    /**
     * Get next program. The method returns true if there are more programs to
     * process and fills currPgmName with a new program name, otherwise false.
     */
    public boolean next()
    {
      if(programs.size() == counter)
        {
          return false;
        }
      // ID and name are both set to the same value.
      currPgmID = (String)programs.get(counter);
      currPgmName = (String)programs.get(counter);
      counter++;
      return true;
    }
    public static void main(String[] args)
    {
      /** init logg facilities **/
      String xmlLoadPath = "\\\\fileserver.example\\mne_data\\ViewDefinitions\\viewDef_1242S";
      String defClassPath =  "M:\\\\SW\\m04_blank_12\\work\\bindbg;M:\\\\SW\\m04_blank_12\\release0\\bindbg;M:\\\\SW\\m04_blank_12\\delivery\\bindbg";
      DSPLogg logg = new DSPLogg();
      Const.dumpMeta = true; // debug info will be written 
      Logg eventLogg = new Logg("Version: 1.21");

      // Construction alone collects the names; nothing is printed.
      new XMLPrograms(logg, eventLogg);
    }
}
