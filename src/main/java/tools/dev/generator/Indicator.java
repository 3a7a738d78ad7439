/*
 * Simplifies a boolean expression over two-character IN names into an OR of AND terms. Names are
 * swapped for the letters A, B, C..., brackets are checked, and the expression is evaluated for
 * every combination of letter values through parseExp and parseFlat. The true rows become full
 * terms, which are merged pairwise until no two differ in one variable, and the letters are then
 * mapped back to names.
 */
package tools.dev.generator;

import java.util.ArrayList;
import java.util.Vector;

public class Indicator {
    private static final String BLANK="                                                                        ";
    public static final String version="$Revision: /main/DEV_12/SP_12.4.6/1 $";
    public static String parse(String exp) {
	return parse(exp,"");
    }
    public static String parse(String exp,String IN_replacement) {
	exp=replace(exp,"&&","&");
	exp=replace(exp,"||","|");
	exp=replace(exp," ","");
	int index=0;
	int counter=0;
	Vector map=new Vector();
	// replace each INxx by a single letter and remember its name
	while((index=exp.indexOf("IN"))>=0) {
	    // The two characters after IN form the name, so IN05 gives 05. Every occurrence is
	    // replaced, so a repeated name shares one letter, and the map index equals the letter's
	    // distance from A.
	    String name=exp.substring(index+2,index+4);
	    char varChar=(char)('A'+(counter++));
	    exp=replace(exp,"IN"+name,""+varChar);
	    map.add(IN_replacement+name);
	}
	Main.log.debug("Parsing="+exp);
	int level=0;
	int maxLevel=0;
	int ix=0;
	String _exp="";
	ArrayList vars=new ArrayList();
	for(;ix<exp.length();ix++) {
	    char c=exp.charAt(ix);
	    if(c=='(') {
		if(++level>maxLevel) maxLevel=level;
	    } else if(c==')') {
		if(--level<0) {
		    Main.log.error("Bad expression:");
		    Main.log.error(exp);
		    Main.log.error(BLANK.substring(0,Math.min(ix,BLANK.length()))+'^');
		    return null;
		}
	    } else {
		// Any character other than an operator, a space or a control character counts as a
		// variable, listed once in order of first appearance.
		if(!(c=='&'||c=='|'||c=='!'||(c<='\n')||(c==' '))&&!vars.contains(""+c)) {
		    vars.add(""+c);
		}
	    }
	    if(!(c==' '||c=='\t')&&!(c<='\n')) {
		_exp+=c;
	    }
	}
	if(level!=0) {
	    Main.log.error("Bad expression:");
	    Main.log.error(exp);
	    Main.log.error(BLANK.substring(0,Math.min(ix,BLANK.length()))+'^');
	    return null;
	}
	exp=_exp;
	int nrVars=vars.size();
	Main.log.debug(">Parsed="+exp+" nrVars="+nrVars+" nestLevel="+maxLevel);
	Main.log.debug(">>Vars="+vars);
	// This is 2 to the power of the variable count, with 0.1 added so rounding cannot cut it
	// short; three variables give 8 rows.
	int nrPos=(int)(Math.pow(2,nrVars)+0.1);
	int nrTrue=0;
	boolean[] vals=new boolean[nrVars];
	boolean[] res=new boolean[nrPos];
	// evaluate the expression for every combination of variable values
	for(int i=0;i<nrPos;i++) {
	    int mask=i;
	    String texp=exp;
	    for(int j=0;j<nrVars;j++) {
		// Bit j of the row number is the value of variable j, so row 5 (binary 101) sets A and C
		// true and B false.
		vals[j]=(mask&1)==1;
		mask=(mask>>>1);
		texp=texp.replace(((String)vars.get(j)).charAt(0),vals[j]?'1':'0');
	    }
	    res[i]=parseExp(vars,vals,texp,maxLevel);
	    if(res[i]) nrTrue++;
	}
	Main.log.debug("Expression is true in "+nrTrue+" of "+nrPos+" possible combinations");
	// An empty string means the expression is never true, and null means it is always true.
	if(nrTrue==0) return "";
	if(nrTrue==nrPos) return null;
	
	ArrayList snubbs=new ArrayList();
	for(int i=0;i<nrPos;i++) {
	    if(res[i]) {
		// Each term gives three characters per variable: the sign (space or !) at 0, 3, 6... and
		// the letter at 1, 4, 7..., joined by &, as in " A&!B".
		String t="";
		int mask=i;
		for(int j=0;j<nrVars;j++) {
		    if((mask&1)==1) {
			if(t.length()!=0) t+="& ";
			else t+=" ";
			t+=vars.get(j);
		    } else {
			if(t.length()!=0) t+="&!";
			else t+="!";
			t+=vars.get(j);
		    }
		    mask=(mask>>>1);
		}
		if(t.length()!=0) snubbs.add(t);
	    }
	}
	// merge terms differing in a single variable until nothing changes
	for(;;) {
	    Main.log.debug(exp+"------>"+snubbs2S(snubbs));
	    ArrayList newSnubbs=new ArrayList();
	    boolean[] marked=new boolean[snubbs.size()];
	    for(int i=0;i<snubbs.size();i++) {
		String e1=(String)snubbs.get(i);
		Main.log.debug("CHK:"+e1);
		for(int j=i+1;j<snubbs.size();j++) {
		    String e2=(String)snubbs.get(j);
		    boolean same=true;
		    Main.log.debug("   :"+e2);
		    // Only terms with the same letters in the same slots are compared; diffC then counts
		    // the sign positions that differ.
		    for(int n1=1;n1<e1.length();n1+=3) {
			if(e1.charAt(n1)!=e2.charAt(n1)) {
			    same=false;break;
			}
		    }
		    if(same) {
			int diffC=0;
			int diffP=-1;
			for(int n1=0;n1<e1.length();n1+=3) {
			    if(e1.charAt(n1)!=e2.charAt(n1)) {
				diffC++;
				diffP=n1;
			    }
			}
			if(diffC==1) {
			    marked[i]=true;
			    marked[j]=true;
			    String newSnubb="";
			    // This drops the differing variable. For " A& B" and " A&!B" the cut at 3 keeps "
			    // A"; for " A& B" and "!A& B" the cut at 0 keeps " B".
			    if(diffP>0) {
				newSnubb+=e1.substring(0,diffP-1);
			    } else diffP++;
			    if(diffP+2<e1.length()) {
				newSnubb+=e1.substring(diffP+2);
			    }
			    if(newSnubb.length()>0&&!newSnubbs.contains(newSnubb)) {
				newSnubbs.add(newSnubb);
				Main.log.debug("--merged-->"+newSnubb+" (diffP="+diffP+")");
			    }
			}
		    }
		}
	    }
	    if(newSnubbs.size()==0) {
		String indicators=snubbs2S(snubbs);
		String restored="";
		for(int i=0;i<indicators.length();i++) {
		    char letter=indicators.charAt(i);
		    int n=letter-'A';
		    restored+=(n>=0&&n<map.size())?(String)map.get(n):""+letter;
		}
		return restored;
	    }
	    for(int i=0;i<snubbs.size();i++) {
		if(!marked[i]) {
		    newSnubbs.add(snubbs.get(i));
		}
	    }
	    snubbs=newSnubbs;
	}
    }
    private static String snubbs2S(
      ArrayList s) {
	String ss="";
	for(int i=0;i<s.size();i++) {
	    String e=(String)s.get(i);
	    for(int j=0;j<e.length();j++) {
		if(e.charAt(j)==' ') e=e.substring(0,j)+e.substring(j+1);
	    }
	    if(i!=0) ss+="|";
	    ss+=e;
	}
	return ss;
    }
    private static boolean parseExp(ArrayList vars,boolean[] vals,String exp,int maxLevel) {
	String tempExp="";
	// Innermost brackets are reduced first: each group at the deepest level becomes 1 or 0, and
	// then the next level out is done.
	for(;maxLevel>0;maxLevel--) {
	    int start=-1;
	    int stop=-1;
	    int level=0;
	    for(int ix=0;ix<exp.length();ix++) {
		char c=exp.charAt(ix);
		if(c=='(') {
		    if((++level)==maxLevel) {
			start=ix;
		    }
		} else if(c==')') {
		    if(level==maxLevel) {
			stop=ix;
			String flatSub=exp.substring(start+1,stop);
			boolean v=parseFlat(flatSub);
			String vv=v?"1":"0";
			exp=exp.substring(0,start)+vv+exp.substring(stop+1);
			ix-=stop-start;
		    }
		    level--;
		}
	    }
	}
	return parseFlat(exp);
    }
    private static boolean parseFlat(String s) {
	char lc='0';
	// Negations are resolved right to left, so each ! flips the value already resolved to its
	// right, and !!1 becomes 1.
	for(int ix=s.length()-1;ix>=0;ix--) {
	    char c=s.charAt(ix);
	    if(c=='!') {
		char cval=lc=='0'?'1':'0';
		s=s.substring(0,ix)+cval+s.substring(ix+2);
		c=cval;
	    }
	    lc=c;
	}
	boolean val=s.charAt(0)=='1';
	// Operators are applied left to right with no precedence, and a true value reached before a |
	// ends evaluation as true.
	for(int ix=1;ix<s.length();ix++) {
	    char c=s.charAt(ix);
	    if(c=='&') {
		c=s.charAt(++ix);
		if(c=='0') val=false;
	    } else if(c=='|') {
		if(val) return true;
		else {
		    c=s.charAt(++ix);
		    val=c=='1';
		}
	    }
	}
	return val;
    }
    public static String replace(String source,String find,String replace) {
	int index=source.indexOf(find);
	int len=find.length();
	int position=0;

	// The search resumes after the inserted text, so a replacement is not scanned again;
	// replace("a||b","||","|") gives "a|b".
	while((index>=0)&&(position<source.length())) {
	    source=source.substring(0,index)+replace+
	      source.substring(index+len,source.length());
	    position=index+replace.length();
	    index=source.indexOf(find,position);
	}
	return source;
    }
}
