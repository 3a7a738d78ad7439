/*
 * Periodically gathers the state of a supervisor, its servers, their subsystems and jobs through
 * the api classes, asserts it as facts into a rule engine knowledge base, runs the rules and turns
 * the resulting warning facts into warnings on the owning VM. runThread drives each cycle by
 * calling stabilize. stabilize checks both rule files, creates the engine once, consults the
 * rules, runs the cleanup goal, calls addSysInfo and then runs the stabilize goal. The interval,
 * the per-type memory limits and the supervisor address are static and read once when the class
 * loads. The engine and its knowledge base persist across cycles, while propCache is cleared at
 * the start of each collection.
 */
package mvx.os.wm;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.zip.CRC32;

import mprolog.Clause;
import mprolog.Engine;
import mprolog.KnowledgeBase;
import mprolog.Term;

import mvx.os.MvxThread;
import mvx.os.wm.api.AGenericVM;
import mvx.os.wm.api.AJob;
import mvx.os.wm.api.AServer;
import mvx.os.wm.api.ASubs;
import mvx.os.wm.api.ASupervisor;
import mvx.util.KQLOG;
import mvx.util.MvxHashtable;

/**
Movex system resource stabilizer.
Collects system information into a rule engine, runs the stabilize rules
and reports the resulting warnings.

*/
public class MvxStabilizer extends MvxThread
{
   private static final boolean DEBUG=false; 
     
   /**
    * Owning VM; the warnings produced by checkFile and stabilize are added to it.
    */
   GenericVM vm;
     
/**
Create Stabilizer instance.
@param pvm owning VM
*/
  MvxStabilizer(GenericVM pvm)
    {
    vm=pvm;
     
    setName("MvxStabilizer");
    // As a daemon, this thread alone does not keep the JVM running.
    setDaemon(true);
    }
  
  public void runThread()
    {
    // An interval of -1 from the directory disables the stabilizer; initParameters leaves -1
    // unchanged.
    if (p_runInterval==-1)
    	{
    	KQLOG.L("Stabilizer NOT started");
    	return;
    	}
    // Together with the sleep at the top of the loop, the first stabilize call comes after two
    // intervals, e.g. two sleeps of 60 with the default.
    sleepSeconds(p_runInterval);  //wait one interval before 1:st run
    
    // isCondemned is checked only here, once per cycle, so a stabilize call in progress is never
    // cut short by this loop.
    while (!isCondemned())
      {
      sleepSeconds(p_runInterval);
      try
      	{
      	// Every path that returns false inside stabilize has already logged its reason, so the
      	// loop only waits for the next cycle.
      	if (!stabilize())
      	  {
      	  //Stabilizing failed
      	  }
      	}
      catch(Exception ex) 
        {
        // Any other exception, including one from the rule engine, is logged and the loop keeps
        // running.
        KQLOG.EX("Rule Engine failed",ex);
        }
      }
    
    }
    

  /**
   * Turns a bit mask of type flags into letters, always in the order T, D, B, I, M, A, S, R,
   * whatever the bit order; e.g. 0x402 gives "TB" and 0x41 gives "DI".
   */
  public static String getTypeString(int pflags)
    {
    StringBuffer flagsBuf=new StringBuffer(10);
  	
    // This is checked before the bits because 255 would otherwise yield "DBIMASR" from its low
    // bits, and 0x80 has no letter.
    if (pflags==255) return ":All";
  	
    if (pflags==0) return "";
  	
    if (((pflags&0x00000400)!=0)) flagsBuf.append('T');
    if (((pflags&0x00000040)!=0)) flagsBuf.append('D');
    if (((pflags&0x00000002)!=0)) flagsBuf.append('B');
    if (((pflags&0x00000001)!=0)) flagsBuf.append('I');
    if (((pflags&0x00000004)!=0)) flagsBuf.append('M');
    if (((pflags&0x00000008)!=0)) flagsBuf.append('A');
    if (((pflags&0x00000010)!=0)) flagsBuf.append('S');
    if (((pflags&0x00000020)!=0)) flagsBuf.append('R');
    	
    
    return flagsBuf.toString();
    }
  
  /**
   * Unlike getTypeString, p_type is matched as a single value rather than a mask, so a combined
   * value such as 3 falls through to "Thread".
   */
  String getJobTypeString(int p_type)
    {
    //mvx types
    //1=I
    //2=B
    //4=M
    //8=A
      
    final String typeStr;
    switch (p_type)
      {
      case 1: typeStr="Job:I"; break;
      case 2: typeStr="Job:B"; break;
      case 4: typeStr="Job:M"; break;
      case 8: typeStr="Job:A"; break;
      default: typeStr="Thread"; break;
      }
    return typeStr;
    }

   
  /**
   Convert int status to string.
  */
  String getStatusString(int status)
    {
    // Code 6, and any value below 0 or above 9, maps to "unknown".
    switch (status)
      {
      case 0: return "normal";
      case 1: return "suspended";
      case 2: return "shutdown";
      case 3: return "condemned";
      case 4: return "idle";
      case 5: return "lost";
      case 7: return "locked";
      case 8: return "override";
      case 9: return "stale";
      default: return "unknown";
      }
    }
    
  
  
  
  /**
   * Builds one cycle's facts by walking the supervisor, then each server, then each subsystem and
   * its jobs, each level only when its parent is up. Start times become minutes and heap sizes are
   * divided by 1024. A server that is down gets only a vmStatus of "down", and a down subsystem
   * gets that plus its vmType. An IOException from any remote call ends the walk and propagates to
   * stabilize.
   */
  void addSysInfo(KnowledgeBase kb) throws IOException
    {
    ASupervisor aSuper=new ASupervisor(p_superAddr, p_superPort);
    aSuper.check();
    
    //machine
    int machineCpuUsage=0;
    
    //supervisor
    int superThreads=0;
    long superStart=0;
    int superPid=0;
    int superCpuUsage=0;
    long superHeap=0;
    
    //add information to kb
    kb.assertFact("info", "currentTime",System.currentTimeMillis()/60000);

    // Clearing here lets addProperties assert every property again each cycle while still skipping
    // repeats within one cycle.
    propCache.clear();
  
    // If the supervisor is down, only the currentTime fact is asserted this cycle.
    if (aSuper.isUp())
      {
      AGenericVM.CombinedInfo superInfo=aSuper.getCombinedInfo();
      superThreads=superInfo.threadCount;
      superStart=superInfo.startTime;
      superPid=superInfo.pid;
      machineCpuUsage=superInfo.machineCpuUsage;
      superCpuUsage=superInfo.processCpuUsage;
      superHeap=superInfo.heapSize;
  
      // The addr:port string identifies the VM in every fact, and it matches the addr built in
      // addProperties and addCounters.
      String superAddr=aSuper.getAddr()+":"+aSuper.getPort();
      // The supervisor's thread count is asserted under sysinfo, while its other values use
      // vminfo.
      kb.assertFact("sysinfo", "Supervisor", superAddr, "vmThreads", superThreads);
      // startTime in milliseconds divided by 60000 gives minutes, the same unit as the currentTime
      // fact; e.g. 120000 becomes 2.
      kb.assertFact("vminfo", "Supervisor", superAddr, "vmStart", superStart/(1000*60) );
      kb.assertFact("vminfo", "Supervisor", superAddr, "machineCpuUsage", machineCpuUsage);
      kb.assertFact("vminfo", "Supervisor", superAddr, "vmCpuUsage", superCpuUsage);
      kb.assertFact("vminfo", "Supervisor", superAddr, "vmHeap", superHeap/1024);
      kb.assertFact("vminfo", "Supervisor", superAddr, "vmPid", superPid);
      kb.assertFact("vminfo", "Supervisor", superAddr, "vmStatus", getStatusString(aSuper.getStatus()));
      addProperties(aSuper,kb);
      addCounters(aSuper,kb);
    
      //get servers
      Enumeration enServers=aSuper.listServers();
      while (enServers.hasMoreElements())
        {
        AServer aServer=(AServer) enServers.nextElement();
        aServer.check();
  
        int srvThreads=0;
        long srvStart=0;
        int srvPid=0;
        int srvCpuUsage=0;
        long srvHeap=0;
  
        String serverAddr=aServer.getAddr()+":"+aServer.getPort();
        if (aServer.isUp())
          {
          AGenericVM.CombinedInfo srvInfo=aServer.getCombinedInfo();
          srvThreads=srvInfo.threadCount;
          srvStart=srvInfo.startTime;
          srvPid=srvInfo.pid;
          // machineCpuUsage is overwritten with each server's value, and for servers it is
          // asserted under sysinfo rather than vminfo.
          machineCpuUsage=srvInfo.machineCpuUsage;
          srvCpuUsage=srvInfo.processCpuUsage;
          srvHeap=srvInfo.heapSize;
  
  
          kb.assertFact("sysinfo", "Server", serverAddr, "machineCpuUsage", machineCpuUsage);
          kb.assertFact("vminfo", "Server", serverAddr, "vmStart", srvStart/(1000*60) );
          kb.assertFact("vminfo", "Server", serverAddr, "vmCpuUsage", srvCpuUsage);
          kb.assertFact("vminfo", "Server", serverAddr, "vmThreads", srvThreads);
          kb.assertFact("vminfo", "Server", serverAddr, "vmHeap", srvHeap/1024);
          kb.assertFact("vminfo", "Server", serverAddr, "vmPid", srvPid);
          kb.assertFact("vminfo", "Server", serverAddr, "vmStatus", getStatusString(aServer.getStatus()));
          addProperties(aServer,kb);
          addCounters(aServer,kb);
    
          //get subsystems
          Enumeration enSubs=aServer.listSubsystems();
          while (enSubs.hasMoreElements())
            {
            ASubs aSubs=(ASubs) enSubs.nextElement();
            aSubs.check();
  
            int subsThreads=0;
            int subsJobs=0;
            long subsStart=0;
            int subsPid=0;
            int subsCpuUsage=0;
            long subsHeap=0;
      
            String subsAddr=aSubs.getAddr()+":"+aSubs.getPort();
            if (aSubs.isUp())
            {
            subsJobs=aSubs.getJobCount();
  
            AGenericVM.CombinedInfo subsInfo=aSubs.getCombinedInfo();
            subsThreads=subsInfo.threadCount;
            subsStart=subsInfo.startTime;
            subsPid=subsInfo.pid;
            subsCpuUsage=subsInfo.processCpuUsage;
            subsHeap=subsInfo.heapSize;
              
            kb.assertFact("vminfo", "Subsystem", subsAddr, "vmCpuUsage", subsCpuUsage);
            kb.assertFact("vminfo", "Subsystem", subsAddr, "vmStart", subsStart/(1000*60) );
            kb.assertFact("vminfo", "Subsystem", subsAddr, "vmThreads", subsThreads);
            kb.assertFact("vminfo", "Subsystem", subsAddr, "vmHeap", subsHeap/1024);
            kb.assertFact("vminfo", "Subsystem", subsAddr, "vmPid", subsPid);
            kb.assertFact("vminfo", "Subsystem", subsAddr, "subsJobs", subsJobs);
            kb.assertFact("vminfo", "Subsystem", subsAddr, "subsKey", aSubs.key);
            kb.assertFact("vminfo", "Subsystem", subsAddr, "vmStatus", getStatusString(aSubs.getStatus()));
            // vmType holds the letters from getTypeString, e.g. "I" for flags 0x01.
            kb.assertFact("vminfo", "Subsystem", subsAddr, "vmType", getTypeString(aSubs.getFlags()));
            addProperties(aSubs,kb);
            addCounters(aSubs,kb);
            
            Enumeration enJobs=aSubs.listJobs();
            while (enJobs.hasMoreElements())
              {
              AJob aJob=(AJob) enJobs.nextElement();
              // Job ids are turned into strings, so all facts of one job share the key of
              // subsystem address plus id.
              kb.assertFact("jobName", subsAddr, ""+aJob.getId(), aJob.getName());
              // Job types are decoded as a flag mask, so type 2 gives "B".
              kb.assertFact("jobType", subsAddr, ""+aJob.getId(), getTypeString(aJob.getType()));
              kb.assertFact("jobCPU", subsAddr, ""+aJob.getId(), aJob.getCpuUsage());
              kb.assertFact("jobChange", subsAddr, ""+aJob.getId(), aJob.getChange());
              kb.assertFact("jobOwner",subsAddr, ""+aJob.getId(), aJob.getOwner());
              kb.assertFact("jobStatus",subsAddr, ""+aJob.getId(), aJob.getJobStatus());
              }
  
            aSubs.release();
            }
            else
              {
              // A down subsystem still reports its type from the flags, alongside a vmStatus of
              // "down".
              kb.assertFact("vminfo", "Subsystem", subsAddr, "vmType", getTypeString(aSubs.getFlags()));
              kb.assertFact("vminfo", "Subsystem", subsAddr, "vmStatus", "down");
              }
            }
          aServer.release();
          }
          else 
            {
            kb.assertFact("vminfo", "Server", serverAddr, "vmStatus", "down");
            }
        }
      aSuper.release();
      }
    }
   
  /**
   * Holds the keys already asserted in the current cycle, built from address, port, name and
   * value; addSysInfo clears it at the start.
   */
  MvxHashtable propCache=new MvxHashtable(100);
  
  /**
   * Asserts three groups of name/value pairs as property, jvminfo and envvar facts keyed by the VM
   * address. Values that pass isNumber are asserted as long and the rest as strings, and a pair
   * whose key is already in propCache is skipped.
   */
  void addProperties(AGenericVM aVm, KnowledgeBase kb ) throws IOException
    {
    Enumeration en=aVm.listMovexInfo();
    while (en.hasMoreElements() )
      {
      AGenericVM.NameValue nv=(AGenericVM.NameValue)en.nextElement();
      String nvs=aVm.getAddr()+":"+aVm.getPort()+nv.name+nv.value;
      // The same name with a new value gives a new key, so both values are asserted.
      if (propCache.containsKey(nvs)) continue;
      propCache.put(nvs,nvs);
      
      String addr=aVm.getAddr()+":"+aVm.getPort();
      // E.g. "512" is asserted as the long 512, while "-" stays a string.
      if (isNumber(nv.value))
        kb.assertFact("property", addr, nv.name, Long.parseLong(nv.value) );
      else kb.assertFact("property", addr, nv.name, nv.value);
      }
    en=aVm.listJVMInfo();
    while (en.hasMoreElements())
      {
      AGenericVM.NameValue nv=(AGenericVM.NameValue)en.nextElement();
      String nvs=aVm.getAddr()+":"+aVm.getPort()+nv.name+nv.value;
      if (propCache.containsKey(nvs)) continue;
      propCache.put(nvs,nvs);
      
      String addr=aVm.getAddr()+":"+aVm.getPort();
      if (isNumber(nv.value))
        kb.assertFact("jvminfo", addr, nv.name, Long.parseLong(nv.value) );
      else kb.assertFact("jvminfo", addr, nv.name, nv.value);
      }
    en=aVm.listEnvVars();
    while (en.hasMoreElements())
      {
      AGenericVM.NameValue nv=(AGenericVM.NameValue)en.nextElement();
      String nvs=aVm.getAddr()+":"+aVm.getPort()+nv.name+nv.value;
      if (propCache.containsKey(nvs)) continue;
      propCache.put(nvs,nvs);
      
      String addr=aVm.getAddr()+":"+aVm.getPort();
      if (isNumber(nv.value))
        kb.assertFact("envvar", addr, nv.name, Long.parseLong(nv.value) );
      else kb.assertFact("envvar", addr, nv.name, nv.value);
      }
    }

  
  /**
   * Counters bypass propCache, so each call asserts every counter again.
   */
  void addCounters(AGenericVM aVm, KnowledgeBase kb) throws IOException
    {
    Enumeration en=aVm.listCounters();
    while (en.hasMoreElements())
      {
      AGenericVM.Counter counter=(AGenericVM.Counter)en.nextElement();
      String addr=aVm.getAddr()+":"+aVm.getPort();
      kb.assertFact("counter", addr, counter.name, counter.value);
      }
    }

  
  
  /**
   * Accepts one or more digits with an optional leading minus: "" and "-" give false, "-12" and
   * "007" give true, and "1.5" gives false.
   */
  boolean isNumber(String s)
    {
    int l=s.length();
    if (l==0) return false;
    for (int i=0;i<l;i++)
      {
      char c=s.charAt(i);
      if (Character.isDigit(c))  continue;
      // The l>1 test keeps a lone "-" from counting as a number.
      if (i==0 && c=='-' && l>1) continue;
      return false;
      }
    return true;
    }
  
  /**
   * Created on the first stabilize call and reused afterwards, so its knowledge base keeps the
   * maxmem facts asserted at creation.
   */
  Engine engine;

  /**
  Check if file exists and if its checksum matches
  @param fileName File name
  @return true if file ok
  */
  boolean checkFile(String fileName)
    {
    try
      {
      // The file is loaded through the system class loader, so fileName is a classpath resource
      // path rather than a file system path.
      InputStream file=ClassLoader.getSystemResourceAsStream(fileName);
      if (file==null)
        {
        KQLOG.E("Could not find rules file "+fileName);
        //Not available
        vm.addWarning("1","310",
                      "Could not find rules file","",fileName,"");
        return false;
        }
      DataInputStream in=new DataInputStream(file);
      // The first line must be "%Rule:" followed by a decimal number, and that line is left out of
      // the checksum.
      String line=in.readLine(); //fixed line with checksum on first line
      if (line==null || !line.startsWith("%Rule:"))
        {
        KQLOG.E("Invalid rules file "+fileName);
        //Wrong format
        vm.addWarning("1",
                      "311",
                      "Invalid rules file",
                      "",fileName,"");     
        in.close();
        return false;
        }
      // The number is parsed as a long and cut to an int, so unsigned values above
      // Integer.MAX_VALUE still compare with the int CRC; e.g. 4294967295 and a CRC of 0xFFFFFFFF
      // both become -1. A value that is not a number throws and ends in the catch below, which
      // returns false.
      int fval=(int)Long.parseLong(line.substring(6));
      //now read the rest and calculate the 32bit value
      int len=in.available();
      byte buf[]=new byte[len];
      int gotBytes=0;
      int l;
      // The read loops because read may return fewer bytes than asked for, and it stops early at
      // end of stream.
      while (gotBytes<len)
        {
        l=in.read(buf,gotBytes,len-gotBytes);
        if (l<0) break; //no more
        gotBytes+=l;
        }
      in.close();
      CRC32 crc=new CRC32();
      crc.update(buf,0,gotBytes);
      int val=(int)crc.getValue();
      //compare values, a mismatch only gives a warning
      if (fval!=val)
        {
        // A mismatch adds a warning carrying the computed checksum in hex but still returns true,
        // so the rules are consulted anyway.
        vm.addWarning("2",
                      "312",
                      "Invalid rules file",
                      Integer.toHexString(val),fileName," ");      
        }
      return true;
      }
      
    catch(Exception ex)
      {
      KQLOG.EX("Exception while reading rule file "+fileName,ex);
      return false;
      }
    }
  
/**
Check if and what to tune, then tune
@return false if anything failed
*/
  boolean stabilize() throws Exception
    {
    // Both rule files are checked on every call, and a missing or malformed file stops that cycle.
    if (!checkFile("mvx/res/Stabilizer.rules")) return false;
    if (!checkFile("mvx/res/Constraints.rules")) return false;
    

    KnowledgeBase kb=null;
    // The maxmem limits are asserted only when the engine is first made; they come from static
    // settings fixed at class load.
    if (engine==null)
      {
      engine=new Engine();
      kb=engine.getKnowledge();
      kb.assertFact("maxmem", "Instance", p_maxmemInstance);
      kb.assertFact("maxmem", "I", p_maxmemI);
      kb.assertFact("maxmem", "B", p_maxmemB);
      kb.assertFact("maxmem", "M", p_maxmemM);
      kb.assertFact("maxmem", "A", p_maxmemA);
      kb.assertFact("maxmem", "D", p_maxmemD);
      }
    else kb=engine.getKnowledge();
    // The rules are consulted again each cycle, after the file checks pass.
    engine.consult("mvx/res/Stabilizer.rules");
    engine.consult("mvx/res/Constraints.rules");
    // The cleanup goal runs before the new facts are asserted, and the rules define what it does;
    // its result is not checked.
    engine.setQuery("cleanup");


    //get all information
    try { addSysInfo(kb); }
    catch(IOException ex)
      {
      // A collection failure skips the stabilize goal for this cycle.
      KQLOG.EX("MvxStabilizer:Failed to collect system information",ex);
      return false;
      }

    //stabilize
    KQLOG.DT("Run Stabilizer");
    String goal="stabilize";
    // When setQuery returns false, no warnings are read for this cycle.
    boolean res=engine.setQuery(goal);
    if (!res)
      {
        //failed
      KQLOG.E("Could not stabilize - rule engine failed");
      return false;
      }
  	
    KQLOG.DT("End Stabilizer");
  	
    //parse the result if necessary
    Enumeration en=kb.elements();
    // Every clause chain in the knowledge base is scanned after the goal, and each warning term
    // becomes one semicolon-separated string passed to vm.addWarning.
    while (en.hasMoreElements())
      {
      Object o=en.nextElement();
      if (!(o instanceof Clause)) continue;
      Clause c=(Clause) o;
      do
        {
        Term t=c.getTerm();
        // In a do-while, continue jumps to the loop condition, so a clause without a term or
        // functor just moves on to the next clause.
        if (t==null) continue;
        String functor=t.getfunctor();
        if (functor==null) continue;
        if (functor.equals("warning"))
          {
          // A warning with no arguments ends the scan of the rest of this clause chain.
          if (t.getarity()==0) break;
          // Fewer than six arguments are joined and padded with semicolons; e.g. warning(a,b,c)
          // gives "a;b;c;;;;;;".
          if (t.getarity()<6)
            {
            StringBuffer warning=new StringBuffer(100);
            int count=t.getarity();
            for (int i=0;i<count;i++)
              { warning.append(t.getarg(i).toString());
                warning.append(';');
              }
            for (int i=count;i<8;i++)
              warning.append(';');
            vm.addWarning(warning.toString());
            }
          else
            {
            // Six arguments get one extra trailing semicolon, e.g. "a;b;c;d;e;f;;".
            if (t.getarity()==6)
              {
              StringBuffer warning=new StringBuffer(100);
              warning.append(t.getarg(0).toString());
              warning.append(';');
              warning.append(t.getarg(1).toString());
              warning.append(';');
              warning.append(t.getarg(2).toString());
              warning.append(';');
              warning.append(t.getarg(3).toString());
              warning.append(";");
              warning.append(t.getarg(4).toString());
              warning.append(';');
              warning.append(t.getarg(5).toString());
              warning.append(';');
              warning.append(';');
              vm.addWarning(warning.toString());
              }
            else if (t.getarity()==7)
              {
              StringBuffer warning=new StringBuffer(100);
              warning.append(t.getarg(0).toString());
              warning.append(';');
              warning.append(t.getarg(1).toString());
              warning.append(';');
              warning.append(
              t.getarg(2)+"("+t.getarg(3)+")"+" < "+t.getarg(6)
              );
              warning.append(';');
              warning.append("System");
              warning.append(";");
              warning.append("Configuration");
              warning.append(';');
              warning.append(t.getarg(4).toString());
              warning.append(';');
              warning.append(t.getarg(5).toString());
              vm.addWarning(warning.toString());
              }
            else if (t.getarity()==8) 
              { 
              StringBuffer warning=new StringBuffer(100);
              warning.append(t.getarg(0).toString());
              warning.append(';');
              warning.append(t.getarg(1).toString());
              warning.append(';');
              warning.append(t.getarg(2).toString());
              warning.append(';');
              warning.append(t.getarg(3).toString());
              warning.append(";");
              warning.append(t.getarg(4).toString());
              warning.append(';');
              warning.append(t.getarg(5).toString());
              warning.append(';');
              warning.append(t.getarg(6).toString());
              warning.append(';');
              warning.append(t.getarg(7).toString());
              vm.addWarning(warning.toString());
              }
            else KQLOG.E("Unknown warning/"+t.getarity());
            }
          }
        else if (functor.equals("addlock")) { }
        else if (functor==null){ }
        else if (functor.equals("releaselock")) {}
        else {}
        }
      while ((c=c.nextClause())!=null);
      }
    
    return true;
    }
  


  /**
   * This value is passed to sleepSeconds. initParameters limits it to 60..180 unless it is -1, and
   * the defaults here apply when the directory supplies none.
   */
  static int p_runInterval=60;
  static int p_maxmemInstance=0;  //default no maxmem
  static int p_maxmemI=0;  //default no maxmem
  static int p_maxmemB=0;  //default no maxmem
  static int p_maxmemM=0;  //default no maxmem
  static int p_maxmemA=0;  //default no maxmem
  static int p_maxmemD=0;  //default no maxmem
  static String p_superAddr="127.0.0.1";
  static int p_superPort=6500;


  /**
   * These are the parameter name paths looked up in the "Stabilizer" section of the directory.
   */
  static final String[] pn_runInterval={"stabilizer","interval"};
  static final String[] pn_maxmemInstance={"maxmem","instance"};
  static final String[] pn_maxmemI={"maxmem","substype","I"};
  static final String[] pn_maxmemB={"maxmem","substype","B"};
  static final String[] pn_maxmemM={"maxmem","substype","M"};
  static final String[] pn_maxmemA={"maxmem","substype","A"};
  static final String[] pn_maxmemD={"maxmem","substype","D"};

  /**
   * Runs once at class load, so directory changes made after that are not picked up.
   */
  static
    {
    initParameters();
    }

  private static void initParameters()
    {
     MvxDirectoryShim mdir=MvxDirectoryProvider.getDirectory();
     p_runInterval=mdir.getParameterInt("Stabilizer", pn_runInterval, p_runInterval);
     // The else binds to the inner if, so only values above -1 are clamped: 30 becomes 60 and 300
     // becomes 180, while -1 passes through and disables runThread.
     if (p_runInterval>-1)
       if (p_runInterval<60) p_runInterval=60;
       else if (p_runInterval>180) p_runInterval=180;
     p_maxmemInstance=mdir.getParameterInt("Stabilizer", pn_maxmemInstance, p_maxmemInstance);
     p_maxmemI=mdir.getParameterInt("Stabilizer", pn_maxmemI, p_maxmemI);
     p_maxmemB=mdir.getParameterInt("Stabilizer", pn_maxmemB, p_maxmemB);
     p_maxmemM=mdir.getParameterInt("Stabilizer", pn_maxmemM, p_maxmemM);
     p_maxmemA=mdir.getParameterInt("Stabilizer", pn_maxmemA, p_maxmemA);
     p_maxmemD=mdir.getParameterInt("Stabilizer", pn_maxmemD, p_maxmemD);
     // The supervisor address and port always come from the directory, replacing the defaults
     // above.
     p_superAddr=mdir.getSupervisorAddress();
     p_superPort=mdir.getSupervisorPort();
     try
       {
       // A loopback value is swapped for this host's address; if that lookup fails, the loopback
       // address is kept and only a warning is logged.
       if (p_superAddr.equals("127.0.0.1"))
         p_superAddr=InetAddress.getLocalHost().getHostAddress();
       }
     catch(Exception ex)
     	{
     	KQLOG.WX(ex);
     	}
     }


    public static String version="$Revision: /main/DEV_12/SP_12.4.6/16 $";

}
