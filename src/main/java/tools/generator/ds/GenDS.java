/*
 * Command-line entry point that reads the options, then uses Data to list the matching files. For
 * each file it loads the field info, optionally prints it with Type.printMatrix and passes it to
 * GenJava. Java generation is on by default, but when -t or -m is given it stays on only together
 * with -j. Bad arguments end the process with status 0 via usage, and lookup failures end it with
 * status 1.
 */
package tools.generator.ds;

import java.util.Vector;

public class GenDS
{
	private String 		outDir=null;
	private String 		inFile; 
	private boolean 	verbose=false;
	private	boolean		matrix=false;
	private	boolean		genJava=true;
	private	boolean		xgenJava=false;
	private	String		syid=" ";
	private	String		cuno=" ";
	private	String		userName= "MVXDBUSR";
	private	String		passwd= "PASSWORD_PLACEHOLDER";
	private	String		version= "12";
	private	String		indSpace= "\t";
	private	String		dbSrc	= "MVXR2J";
	private	String		library	= "";
	private boolean		ids=false;

	public static void main( String args[])
	{		
		new GenDS( args).parse();
	}

	public GenDS( String args[])
	{ 
		// Must run before the verbose report below, which prints the parsed settings.
		parseArgs( args); 
		if( verbose)
		{
			if( genJava)
				if( outDir != null)
					System.err.println( "Generating java code to: " + outDir+ " file name: "+ inFile+".java");
				else
					System.err.println( "Generating java code to standard out");
		
			System.err.println( "System '"+ syid+ "' customer '"+ cuno+"' version '"+ version+"'");
			System.err.println( "IDS data: "+ ids);
			System.err.println( "Database source: "+	dbSrc);
			System.err.println( "Database library: "+library);
			System.err.println( "User name: "+ userName);
			System.err.println( "Password: ******");
			System.err.println( "Verbouse: "+ verbose);
			System.err.println( "Print matrix: "+ matrix);
			System.err.println( "Generate java code: "+ genJava);
			System.err.println( "Indent space: "+ (indSpace.charAt(0) == '\t' ? "tab" : indSpace.length()+ " spaces"));
			System.err.println( );
		}
	} 

	private void parse()
	{
		// One Data instance, and so one connection, serves the listing and every file.
		// getFieldInfo must run before printMatrix and gj.parse for each name, because it
		// refreshes the arrays held by data, which both calls receive.
		Data	data= new Data( dbSrc, library, syid, cuno, version, ids, userName, passwd); 
		data.verbose= verbose;
		Vector	files= data.getFiles( inFile);
		if( files == null || files.size()== 0)
		{
 			System.err.println( "Error: No external datastructurs found.");
 			System.exit( 1);  
		}

		// Without -o the output goes to standard out, which can take only one file.
		if( genJava && outDir ==null && files.size() > 1)
		{
 			System.err.println( "Error: Can not generate multiple files to standrd out");
 			System.exit( 1);  
		}

		GenJava gj=null;
		if(genJava) 
		{
			gj= new GenJava( outDir, data);
			gj.indSpace= indSpace;
		}
	
		for( int i=0; i< files.size(); i++)
		{
			String	name= (String)files.elementAt( i);

			data.getFieldInfo( name);
			if( matrix)
				Type.printMatrix( data, name);
			if( genJava)
				gj.parse( name);
		}
	}

	/**
	 * Options must come before the single input name, and value-taking options consume the next
	 * argument. For example, "-s X -c Y FILE" leaves i at the last index.
	 */
	private	void parseArgs( String args[])
	{
		if( args == null || args.length < 1)
			usage();

		int		last= -1;
		int		i	= 0;
		
		options:
		while( i < args.length && args[i].charAt(0) == '-')		
		{
			if   ( args[i].equals( "-o"))    
			{ 
				i+= 1; 
				outDir	= args[ i];
				i+= 1;
			}
			else if( args[i].equals( "-d"))    
			{ 
				i+= 1; 
				dbSrc	= args[ i];	
				i+= 1;		
			}
			else if( args[i].equals( "-l"))    
			{ 
				i+= 1; 
				library	= args[ i];	
				i+= 1;		
			}
			else if( args[i].equals( "-i"))    
			{
				i+= 1; 
				// "-i 4" gives four spaces, while "-i 0" falls back to a single space instead of
				// an empty indent.
				int	nr=Integer.parseInt( args[ i]);				 
				indSpace= "";
				for( int ix=0; ix< nr; ix++)
					indSpace+= " ";
				if( indSpace.length() == 0) 
					indSpace= " ";
				i+= 1;		
			}
			else if( args[i].startsWith( "-t") || args[i].startsWith( "-j") || args[i].startsWith( "-m"))    
			{ 
				// Letters after the dash combine, so "-tm" sets both verbose and matrix.
				for( int n=1; n < args[i].length(); n++)
					switch( args[ i].charAt( n))
	 				{
	 				case 't' :	verbose= true;	break;
	 				case 'm' :	matrix= true;	break;
	 				case 'j' :	xgenJava= true;	break;
	 				// an unknown flag letter ends option parsing
	 				default :	break options;
	 				}				
				i+= 1;		
			}
			else if( args[i].equals( "-s"))    
			{ 
				i+= 1; 
				syid	= args[ i];	
				i+= 1;		
			}
			else if( args[i].equals( "-c"))    
			{ 
				i+= 1; 
				cuno	= args[ i];	
				i+= 1;		
			}
			else if( args[i].equals( "-v"))    
			{ 
				i+= 1; 
				version	= args[ i];	
				i+= 1;		
			}
			else if( args[i].equals( "-u"))    
			{ 
				i+= 1; 
				userName= args[ i];	
				i+= 1;		
			}
			else if( args[i].equals( "-p"))    
			{ 
				i+= 1; 
				passwd	= args[ i];	
				i+= 1;		
			}
			else if( args[i].equals( "-ids"))    
			{ 
				ids		= true;	
				i+= 1;		
			}
	 		
	 		// An argument starting with '-' that matched no branch leaves i unchanged, which this
	 		// check turns into a usage exit.
	 		if( last == i)
	 			usage();
	 			
	 		last = i;
		}
	
		// Exactly one argument must remain after the options, and it is taken as the input name.
		if( i != args.length -1)
			usage();

		inFile= args[i]; 
	
		if( genJava && outDir != null)
			;

		if( verbose || matrix)
		{
			// Here genJava takes the -j choice only in trace or matrix mode; otherwise it stays
			// true.
			genJava= xgenJava;
		}

		return;

	} 	 


	/**
	 * Prints help and ends the process with status 0, and is also reached for malformed arguments.
	 */
	private	static	void	usage()
	{
		System.out.println( "usage: tools.generator.ds.GenDS [-OPTIONS] INFILE\n"+
							"\n"+
							"where options include:\n"+
							"\n"+
							"\ts\tSystem\n"+
							"\tc\tCustomer\n"+
							"\tv\tVersion\n"+
							"\n"+
							"\tids\tRead ids data\n"+
							"\n"+
							"\to\tOutput directory DIRECTORY\n"+
							"\td\tDatabase source\n"+
							"\tl\tDatabase library\n"+
							"\tu\tUser name\n"+
							"\tp\tPassword\n"+
							"\n"+
							"\tj\tGenerate java code (is set to TRUE if not m or t is used)\n"+
							"\ti\tIndent nuber of spaces\n"+
							"\n"+
							"\tm\tPrint matrix\n"+
							"\tt\tPrint trace (verbose)\n"
							);
		System.exit( 0);
	}

}
