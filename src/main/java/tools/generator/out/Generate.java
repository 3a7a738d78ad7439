/*
 * Builds one generated Java source on its own thread. The constructor derives the output name and
 * creates a MetaData reader from the connection settings in Constants. run loads the metadata, has
 * InterfaceBuilder produce the class text, and writes that text and a log into Constants.outDir. A
 * failed metadata check still writes the .java file with the error prepended as a comment, writes
 * the log as .err, and sets errStatus to 1.
 */
package tools.generator.out;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import tools.generator.common.Logg;

public class Generate extends Thread {
  String fileName;
  String pfName;
  MetaData meta;
  Logg logg = new Logg("3.11");
  
  public Generate(String name) {
    logg.newLogg();
    pfName = name;
    // For "ABCDEFPF" the file name is ABCDEFOUT. A name shorter than six characters throws here.
    fileName = name.substring(0,6)+"OUT";
    meta = new MetaData(Constants.database, Constants.user, Constants.password, logg);
  }
  
  int errStatus = 0;
  
  public int getErrStatus() {
    return errStatus;
  }
  
  public void run() {
    System.out.println("start building "+fileName);
    meta.setCurrOUTName(pfName);
    meta.createMetaData();
    InterfaceBuilder builder = new InterfaceBuilder(meta);
    String createdClass = builder.build(Constants.genInst, Constants.preWrite, Constants.mediaType);
    boolean ok = true;
    if (!meta.checkMetaData()) {
      createdClass = "/*\n"+ meta.getError() + "\n*/\n" + createdClass;
      ok = false;
    }
    // The call passes true, so the class is saved as .java even when the check failed. ok only
    // chooses between the .err and .log log files below.
    saveToFile(Constants.outDir,fileName,createdClass,true);
    if (!ok) {
      logg.printToFile(Constants.outDir+File.separator+fileName+".err");
    } else {
      logg.printToFile(Constants.outDir+File.separator+fileName+".log");
    }
    if (!ok) {
      logg.printToSceen();
      System.out.println(fileName+" not generated!");
      errStatus = 1;
    } else {
      System.out.println(fileName+" finished!");
    }
  }//end of run
  
  /**
  * Saves generated classes to files.
  */
  public void saveToFile( String outDir, String fileName, String createdClass, boolean ok) {
    FileWriter fw = null;
    PrintWriter out = null;
    try {
      if(ok){
        fw = new FileWriter(outDir+File.separator+fileName+".java");
      } else {
        fw = new FileWriter(outDir+File.separator+fileName+".err");
      }
      // The ok flag picks the extension; a failure to open the file exits with status 1 before
      // anything is written.
      if(Constants.PRINT_ON_SCREEN) System.out.println("Stored in:"+outDir+"\\"+fileName);
    } catch( IOException e ) {
      System.out.println("ERROR: File open error: "+e);
      System.exit(1);
    }
    out = new PrintWriter(fw);
    out.print( createdClass );
    out.close();
  } //end of saveToFile
  
}
