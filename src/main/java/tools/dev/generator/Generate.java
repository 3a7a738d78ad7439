package tools.dev.generator;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**This class is responsible for generating a string using a template
 * and a supplied model and writing them to an appropriate writer.
 * The differences in target files are abstracted by the 
 * <code>GenWriter</code> class and its sub classes.
 */
public class Generate {
    /**the end of line separator on the current platform */
    static String LINE_SEP=System.getProperty("line.separator");
    /**character used to denote entry to blocks in templates */
    static char TYPE_BLOCK='\u00a7';
    /**character used to denote entry to variables in templates */
    static char TYPE_VARIABLE='@';
    /**string used to recognise if blocks */
    static String IF_BLOCK="if";
    /**string used to recognise else blocks */
    static String ELSE_BLOCK="else";
    /**string used to recognise foreach blocks */
    static String LOOP_BLOCK="foreach";
    /**string used to recognise end blocks */
    static String END_BLOCK="end";
    /**number of spaces a TAB is expanded to */
    static int NUM_SPACES_FOR_TAB=4;
    /**TAB as spaces */
    static String TAB="";
    static {
	// Builds TAB once as NUM_SPACES_FOR_TAB spaces, so four spaces by default.
	for(int i=0;i<NUM_SPACES_FOR_TAB;i++) {
	    TAB=TAB+' ';
	}
    }
    public static final String version="$Revision: /main/DEV_12/SP_12.4.6/1 $";
    /**This method creates a template from a file.
     * Will look for file through method  <code>findFile(..)</code>
     * in the <code>Main</code> class.
     * @param  fileName name of the file containing the template
     * @throws FileNotFoundException if the specified file is not found
     * @throws IOException if someting goes wrong with reading
     * @return the template as a string
     * @see Main
     * @see tools.dev.generator.Main
     */
    public static String createTemplate(String fileName) throws FileNotFoundException,IOException {
	InputStream in=Main.findFile(fileName);
	try {
	    return createTemplate(in);
	} finally {
	    if(in!=null) in.close();
	}
    }
    /**This method creates a template from a stream.
     * This function is charset defined and supports the full Latin1 8-bit
     * 0-255 charset(jvm dependent).
     * 
     * @param fin the inputfile
     * @return the read string representation of the template, or null if the stream is null
     * @throws IOException if someting goes wrong with reading
     */
    public static String createTemplate(InputStream fin) throws FileNotFoundException,IOException {
	String template=null;
	if(fin!=null) {
	    template="";
	    // ISO-8859-1 maps every byte to one char, so the byte 0xA7 reads as the block character
	    // TYPE_BLOCK.
	    BufferedReader br = new BufferedReader(new InputStreamReader(fin, "ISO-8859-1"));
	    for(String line="";(line=br.readLine())!=null;) {
		line=fixLine(line);
		// A line whose fixed text ends with the block character gets no line separator. Lines
		// holding only a block tag therefore leave no empty line in the output. An empty line
		// still gets one.
		if(line.length()==0||line.charAt(line.length()-1)!=TYPE_BLOCK) line=line+LINE_SEP;
		template=template+line;
	    }
	}
	return template;
    }
    /**This method generates a string from a template. It does so by jumping
     * around the template and controlling if-blocks and for-each blocks.
     * Variables are replaced with their actual values.
     * @param  template the template
     * @param  rootNode the model
     * @param  bw the writer to write generated output to
     * @throws IOException if an error occurs during writing
     */
    public static void generate(String template, Model.Type rootNode,GenWriter bw) throws IOException {
	HashMap vars=new HashMap();
	Calendar cal=Calendar.getInstance(TimeZone.getDefault());
	String DATE_FORMAT="yyyy-MM-dd HH:mm:ss '('z')'";
	SimpleDateFormat sdf=new SimpleDateFormat(DATE_FORMAT);
	// Templates can print the run time as @Generator_Time@.
	vars.put("Generator_Time",sdf.format(cal.getTime()));
	if(rootNode!=null) {
	    // The root model is stored under its own name, so templates reach it as name.attribute.
	    vars.put(rootNode.getName(),rootNode);
	    readBlock(vars,template,0,bw,true,0);
	}
	if(bw!=null) bw.flush();
    }
    /**This method replaces tabs &lt;\t&gt; with spaces and strips the spaces
     * in front of a leading block character and after a trailing block character.
     * 
     * @param s the string to fix
     * @return the fixed string
     */
    public static String fixLine(String s) {
	if(s==null||s.length()==0) return s;
	StringBuffer newS=new StringBuffer();
	for(int i=0;i<s.length();i++) {
	    char c=s.charAt(i);
	    if(c=='\t') newS.append(TAB);
	    else newS.append(c);
	}
	s=newS.toString();
	int startIdx=0,endIdx=s.length();

	// Leading spaces are cut only when the first non-space character is the block character. For
	// example "   §end§" becomes "§end§", while "   text" keeps its indent.
	for(int i=0;i<endIdx;) {
	    if(s.charAt(i)==' ') {
		i++;
	    } else {
		if(s.charAt(i)==TYPE_BLOCK) startIdx=i;
		break;
	    }
	}
	// In the same way, trailing spaces are cut only after a closing block character.
	for(int i=endIdx-1;i>=0;) {
	    if(s.charAt(i)==' ') {
		i--;
	    } else {
		if(s.charAt(i)==TYPE_BLOCK) endIdx=(i+1);
		break;
	    }
	}
	
	Main.log.trace("--"+s.substring(startIdx,endIdx)+"--");
	return s.substring(startIdx,endIdx);
    }
    /**This method loops over a block, handles variables and
     * calls itself recursivly to read sub blocks in the template.
     * The generated string is written character by character through
     * the  <code>GenWriter</code> interface.
     * @param localVars variables stored in a hashmap containing all varaibles
     * currently in scope
     * @param template the template a string
     * @param bw the writer to write generated output to
     * @return the index after the block, or a negative index when an else block was reached
     * @throws IOException if something goes wrong during writing
     */
    public static int readBlock(HashMap localVars,String template, int startIndex, GenWriter bw, boolean doIt,int level) throws IOException {
	boolean elseMode=false;
	boolean ifChosen=false;
	// Reads until the matching "end" tag and returns the index just past it. When an "else" tag is
	// met, it returns a negative index that the caller in the if-branch turns back into an else
	// branch. When doIt is false, text is still parsed to find the block bounds, but nothing is
	// written.
	for(;startIndex<template.length();) {
	    char c=template.charAt(startIndex++);
	    // "@name@" is a variable. "@@" writes a single "@", because evalVar returns "@" for an
	    // empty name.
	    if(c==TYPE_VARIABLE) {
		int begCond=startIndex;
		while((c=template.charAt(startIndex++))!=TYPE_VARIABLE) ;
		int endCond=startIndex;
		String cond=template.substring(begCond,endCond-1);
		Main.log.trace(new Trc("VAR:"+cond,level,elseMode,ifChosen));
		if(doIt) {
		    String s=evalVar(localVars,cond);
		    if(s!=null) bw.writeVariable(s);
		}
	    } else if(c==TYPE_BLOCK||elseMode) {
		int begCond=startIndex;
		while((c=template.charAt(startIndex++))!=TYPE_BLOCK) ;
		int endCond=startIndex;
		String cond=template.substring(begCond,endCond-1);
		Main.log.trace(new Trc("BLK:"+cond,level,elseMode,ifChosen));
		if(cond.equals(END_BLOCK)) {
		    Main.log.trace(new Trc("END",level,elseMode,ifChosen));
		    return startIndex;
		} else if(cond.startsWith(ELSE_BLOCK)) {
		    Main.log.trace(new Trc("ELSE",level,elseMode,ifChosen));
		    // For "§else§" with § at p, the result is -(p+4), which points at the last 'e'. That
		    // 'e' then acts as the opener, and the closing § gives the empty condition of the else
		    // body. For "§else if x§" the result is -(p+5), which points at the space. The text
		    // "if x" is then read as a chained if that keeps ifChosen.
		    if(cond.length()==ELSE_BLOCK.length()) {
			return -(begCond+ELSE_BLOCK.length()-1);
		    } else {
			// This is an "else <if_exp>" case
			return -(begCond+ELSE_BLOCK.length());
		    }
		} else {
		    int _startIndex=startIndex;
		    // An empty condition only comes from a plain else. Its body runs only if no earlier
		    // branch of the chain was taken.
		    if(cond.equals("")) {
			startIndex=readBlock(localVars,template,_startIndex,bw,doIt&&!ifChosen,level+1);
			elseMode=false;
			// The chain ends here, so a following if or foreach at this level is not skipped.
			ifChosen=false;
		    } else if(cond.startsWith(LOOP_BLOCK)) {
			// Syntax: "foreach v in list" or "foreach v in list if cond". Tokens are split on
			// whitespace, so cond itself must not contain spaces.
			StringTokenizer st=new StringTokenizer(cond);
			// Read loop descriptor
			st.nextToken();			// discard "foreach"
			String vName=st.nextToken();	// NEXT: vName
			st.nextToken();			// discard "in"	
			String attListName=st.nextToken();
			String ifCond=null;
			if(st.hasMoreTokens()) {
			    st.nextToken(); 		// discard "if"
			    ifCond=st.nextToken();
			}
			if(doIt&&!ifChosen) {
			    ArrayList al=evalVarList(localVars,attListName);
			    if(ifCond!=null) {
				ArrayList al2=new ArrayList();
				//exclude untrue elements
				if(al!=null) {
				    // Each element is bound to the loop name only while its if-clause is tested,
				    // then removed.
				    for(int i=0;i<al.size();i++) {
					// put value to test in place
					localVars.put(vName,al.get(i));
					// test
					if(evaluateIf(localVars,ifCond)) al2.add(al.get(i));
					// remove it again so that it does not
					// stay in scope after the test
					localVars.remove(vName);
				    }
				}
				al=al2;
			    }
			    // An empty or missing list still reads the body inactively, to move startIndex
			    // past its "end".
			    if(al==null||al.size()==0) {
				// If no info do nothing
				startIndex=readBlock(localVars,template,_startIndex,bw,false,level+1);
			    } else {
				// Loop helpers are strings. With 3 elements, v_end is "2", v_first is "0", and
				// v_index runs "0".."2", so a template can test "v_index=v_end".
				localVars.put(vName+"_end",""+(al.size()-1));
				localVars.put(vName+"_first","0");
				for(int i=0;i<al.size();i++) {
				    localVars.put(vName,al.get(i));
				    localVars.put(vName+"_index",""+i);
				    // Every pass re-reads the body from the same start. startIndex ends just past
				    // the body's "end".
				    startIndex=readBlock(localVars,template,_startIndex,bw,doIt,level+1);
				    localVars.remove(vName);
				    localVars.remove(vName+"_index");
				}
				// These names are removed, not restored, so an outer variable with the same name
				// is gone after the loop.
				localVars.remove(vName+"_end");
				localVars.remove(vName+"_first");
			    }
			} else {
			    //no info -> inactive read, i.e., no writes
			    startIndex=readBlock(localVars,template,_startIndex,bw,false,level+1);
			}
			elseMode=false;
			ifChosen=false;
		    } else if(cond.startsWith(IF_BLOCK)) {
			// Skips "if" and the one separator character after it.
			String ifCond=cond.substring(IF_BLOCK.length()+1);
			if(doIt&&!ifChosen&&evaluateIf(localVars,ifCond)) {
			    startIndex=readBlock(localVars,template,_startIndex,bw,doIt,level+1);
			    ifChosen=true;
			} else {
			    startIndex=readBlock(localVars,template,_startIndex,bw,false,level+1);
			}
			// A negative index means the branch stopped at an else. The sign is flipped and
			// elseMode carries on; ifChosen stays set so later branches are skipped.
			if(startIndex<0) {
			    startIndex=-startIndex;
			    elseMode=true;
			} else {
			    elseMode=false;
			    ifChosen=false;
			}
		    }
		}
	    } else if(doIt) bw.write(c);
	}
	return startIndex;
    }
    /**This method evaluates a supplied expression to a string,
     * either a constant string if quoted (e.g., "some string"),
     * a variable in scope, or an attribute of a model type in scope
     * written as typeName.attributeName.
     * @param  localVars the variables currently in scope
     * @param  var a variable or constant
     * @return the string value or null
     */
    public static String evalVar(HashMap localVars, String var) {
	// The empty name is how "@@" yields a literal "@".
	if(var.length()==0) return "@";
	// Only the first character is checked; the first and last characters are dropped. For example
	// "\"abc\"" gives abc.
	if(var.charAt(0)=='\"') return var.substring(1,var.length()-1);
	// The text is split at the first dot, so "a.b.c" looks up attribute "b.c" on type "a".
	int pos=var.indexOf(".");
	if(pos<0) return (String)localVars.get(var);
	String typeName=var.substring(0,pos);
	String varName=var.substring(pos+1);
	Model.Type st=(Model.Type)localVars.get(typeName);
	if(st!=null) return st.getAttribString(varName);
	Main.log.debug("Failed to get "+var+" from "+localVars+" ->typeName="+typeName+" varName="+varName);
	return null;
    }
    /**This method evaluates a supplied list expression to an arraylist,
     * either an element list within {..,..} (e.g., {"some string","some other string"})
     * or a list attribute of a model type in scope written as
     * typeName.attributeName.
     * @param  localVars the variables currently in scope
     * @param  var the list expression
     * @return the arraylist or null
     */
    public static ArrayList evalVarList(HashMap localVars, String var) {
	// "{x,\"y\"}" is split on commas. Each trimmed item goes through evalVar, and StringTokenizer
	// skips empty items.
	if(var.charAt(0)=='{') {
	    StringTokenizer st=new StringTokenizer(var.substring(1,var.length()-1),",");
	    ArrayList al=new ArrayList();
	    while(st.hasMoreTokens()) al.add(evalVar(localVars,st.nextToken().trim()));
	    return al;
	}
	int pos=var.indexOf(".");
	if(pos<0) {
	    Main.log.debug("Failed to get \""+var+"\" from "+localVars.keySet()+" type name is missing (e.g. "+var+".fields)");
	    return null;
	}
	String typeName=var.substring(0,pos);
	String varName=var.substring(pos+1);
	Model.Type st=(Model.Type)localVars.get(typeName);
	if(st!=null) return st.getAttribList(varName);
	Main.log.debug("Failed to get "+var+" from "+localVars+" ->typeName="+typeName+" varName="+varName);
	return null;
    }
    /**This method evaluates an if-clause.
     * A if-clause consists of two expressions connected
     * with an equal or none equal sign (e.g., a=b or a!=b). Expressions may be
     * strings enclosed within double quotes or variables.
     * @see #evalVar(HashMap,String)
     * @param  localVars the variables currently in scope
     * @param  cond the if-clause as a string.
     * @return whether result evaluated to true
     */
    public static boolean evaluateIf(HashMap localVars, String cond) {
	if(cond==null) return true;
	String c1,c2;
	String s=cond;
	// The condition must contain '='. The text before "!=" or "=" is taken as it stands, with no
	// trimming, so "a = b" looks up "a ".
	int index=s.indexOf('=');
	boolean neg=s.charAt(index-1)=='!';
	if(neg) c1=s.substring(0,index-1);
	else c1=s.substring(0,index);
	c2=s.substring(index+1);
	Main.log.trace("c1='"+c1+"' c2='"+c2+"'");
	String _c1=evalVar(localVars,c1);
	String _c2=evalVar(localVars,c2);
	Main.log.trace("c1='"+c1+"' c2='"+c2+"'");
	if(_c1==null||_c2==null) {
	    Main.log.error("cond:"+cond);
	    Main.log.error("c1='"+c1+"' c2='"+c2+"'");
	    Main.log.error("_c1='"+_c1+"' _c2='"+_c2+"'");
	    Main.log.error(localVars);
	}
	// Comparing with the quoted constant "\"null\"" tests whether the left side is unset: "=" then
	// gives true and "!=" gives false.
	if("null".equals(_c2)&&_c1==null) return !neg;

	if(neg) {
	    return !(_c1==null?_c2==null:_c1.equals(_c2));
	} else {
	    return (_c1==null?_c2==null:_c1.equals(_c2));
	}
    }
    /**
     * Trace record that indents its text by one space per nesting level.
     */
    static class Trc {
	String s;
	int level;
	boolean elseMode;
	boolean ifChosen;
	public Trc(String s,int level,boolean elseMode,boolean ifChosen) {
	    this.s=s;    this.level=level;    this.elseMode=elseMode;    this.ifChosen=ifChosen;
	}
	public String toString() {
	    StringBuffer sb=new StringBuffer();
	    for(int i=0;i<level;i++) sb.append(" ");
	    sb.append("'").append(s).append("' else:").append(elseMode).append(" chosen:").append(ifChosen);
	    return sb.toString();
	}
    }

}
