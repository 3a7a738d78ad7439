package mvx.os.wm;

import java.util.Enumeration;

import mvx.os.MvxJob;
import mvx.runtime.MvxSession;
import mvx.util.KQLOG;
import mvx.util.MvxCalendar;

public class MvxFineTrace
{
	public static final int START = 1;
	public static final int STOP = 2;

	private static final String FINETRACE = "FINETRACE";
	static MvxCalendar cal = new MvxCalendar();
	private String fileName = null; //log file where to write the trace
	private int indent = -1; //entry nesting level, used for formating the log
	public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/1 $";
		
	public MvxFineTrace (MvxJob job) 
	{
		// fine-trace path set -> creates a local log file
		fileName = KQLOG.startLocalLog(FINETRACE, job);
		
		printInitialEntry(job);
	}
	
	/*
	*	This will print the callstack on init - ideally it should match the actual ACF callstack
	*/
	private void printInitialEntry(MvxJob job) 
	{
		Enumeration callStack = job.getSession().getCallStack();
		while (callStack.hasMoreElements())
		{	
			indent++;
			Object object = callStack.nextElement();
			String programName = MvxSession.getProgramName(object);
			log(programName, job);
		}
	}
	
	public String getFileName() 
	{
		return fileName;		
	}
		
	public void setEntry () 
	{	
		indent++; //increase nesting
		if (indent < 0) {
			return;
		}
		MvxJob job = MvxJob.currentMvxJob();
		log( job.getSession().getCurrentProgramName(), job);
	}
	
		/**
	*	Leave the entrypoint within trace
	*/
	public void resetEntry ()
	{
		indent--; //decrease nesting
		if (indent < 0) {
			return;
		}
		MvxJob job = MvxJob.currentMvxJob();
		log(job.getSession().getCurrentProgramName(), job);
	}
	
	private void log (String programName, MvxJob job) 
	{		 
		//indent
		String ind = "";
		for (int i=0; i<indent; i++) {
			ind+=".";
		}
		
		//write the stack into the local log
		KQLOG.logLocal(FINETRACE, ind+SysInfo.findClassFile(programName), job);
	}
	
	public void stop (MvxJob job) 
	{
		KQLOG.stopLocalLog(FINETRACE,job);
	}
}
