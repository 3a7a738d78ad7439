/*
 * Turns command-line arguments into a Properties map, or prints usage. Each dash option becomes a
 * key, and the plain words after it are joined with spaces as its value. The required keys and the
 * help key are then checked, and the metadata provider class named in the arguments is loaded by
 * reflection so its own usage text can be shown. Callers get the map, or null once usage has been
 * printed.
 */
package tools.dev.generator;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ArgHandler {
    static String demandStrings[]={"metadataprovider","template","model","outdirectory"};
    public static final String version="$Revision: /main/DEV_12/SP_12.4.6/1 $";
    public static Properties handleArgs(String[] args) {
	Properties props=new Properties();
	String newArg=null;
	String value=null;
	boolean flagExist=false;
	for(int i=0;i<args.length;i++) {
	    if(args[i].startsWith("-")) {
		// -verbose sets no key and leaves the previous option current, so words after it still
		// extend that option's value.
		if(args[i].equals("-verbose")) {
		    Logger root=Logger.global.getParent();
		    root.setLevel(Level.ALL);
		    root.getHandlers()[0].setLevel(Level.ALL);
		} else {
		    newArg=args[i].substring(1);
		    value=null;
		    flagExist=true;
		    props.setProperty(newArg,"true");
		}
	    } else {
		// Words before the first option are ignored. For example, -model a b -x gives model="a b"
		// and x="true".
		if(flagExist) {
		    String word=args[i].trim();
		    if(value==null) {
			value=word;
		    } else {
			value=value+" "+word;
		    }
		    props.setProperty(newArg,value);
		}
	    }
	}
	boolean usage=props.get("?")!=null;
	if(!usage&&demandStrings!=null) {
	    for(int j=0;j<demandStrings.length;j++) {
		if(props.get(demandStrings[j])==null) {
		    usage=true;
		    break;
		}
	    }
	}
	String mdpProp=(String)props.get("metadataprovider");
	IMetaDataProvider imdp=null;
	if(mdpProp!=null) {
	    try {
		imdp=(IMetaDataProvider)Class.forName(mdpProp).newInstance();
	    } catch(Throwable t) {
		Main.log.error("Class not found: "+mdpProp,t);
		usage(null);
		return null;
	    }
	}
	if(!usage&&(mdpProp==null||imdp!=null)) return props;
	usage(imdp!=null?imdp.getUsage():null);
	return null;
    }
    public static void usage(String metaProviderUsage) {
	System.out.println("Usage: tools.dev.generator.Main [-options]\n\n"
                          +"where options include:\n"
			  +"  -outdirectory <output directory>\n"
			  +"  -metadataprovider <metadata provider class name>\n"
			  +"  -template <template file name>\n"
			  +"  -model <model file name>\n"
			  +"  [-logfile <log file name>]      (absolute path)\n");
	if(metaProviderUsage!=null) {
	    System.out.println(" metadataprovider specific options:");
	    System.out.println(metaProviderUsage);
	}
    }
}
