/*
 * Turns one row of field metadata into a typed field and emits Java source fragments for it. The
 * constructor copies the row's columns and validates them, recording each problem in the error
 * text and the ERROR flag. It then picks a type code from the type letter, length and decimals,
 * and registers the field either with MetaData as a local variable or with OutFormat as a
 * reference-file field. getDim, getMethod, setMethod and getWriteMethod later build source text
 * from that state. Every access expression they emit comes from getReferenceMdbAndField.
 */
package tools.generator.out;

public class Field{

	String name;
	int javaType;
	String fieldLength;
	String nrOfDecimals;
	String editCode;
	String programName;
	String printerFileName;
	String format;
	String refFile;
	String refField;
	String visible;
	String unvisible;
	/**
	 * Two-character prefix of the reference file, taken from MetaData. getReferenceField strips it
	 * from refField.
	 */
	String refPrefix;
	/**
	 * Messages accumulate with one line per problem. ERROR is set alongside each one, and isOK
	 * reports its inverse.
	 */
	String error = "";

	MetaData meta;
	OutFormat outformat;
	
	boolean ERROR = false;

	/**
	 * Creates a new <code>Field</code> instance.
	 *
	 * @param _meta a <code>MetaData</code> value
	 * @param _outformat an <code>OutFormat</code> value
	 * @param fieldRow a <code>String[]</code> value
	 */
	public Field(MetaData _meta, OutFormat _outformat, String[] fieldRow){
		// fieldRow must hold at least 12 entries, laid out in the column order of
		// Constants.HEADINGS.
		meta = _meta;
		outformat = _outformat;
		name=fieldRow[3];
		fieldLength=fieldRow[5];
		nrOfDecimals=fieldRow[6];
		editCode = fieldRow[9];
		// A blank edit code becomes a single space, so getWriteMethod emits ' ' rather than the
		// invalid char literal ''.
		if(editCode.equals(""))
			editCode = " ";
		// Only the first six characters are kept. A shorter value is kept whole and is checked
		// by the missing-name check below.
		programName=fieldRow[0].substring(0,Math.min(6,fieldRow[0].length()));
		printerFileName=fieldRow[1];
		format=fieldRow[2];
		refFile=fieldRow[7];
		refField=fieldRow[8];
		visible=fieldRow[10];
		unvisible=fieldRow[11];

		// Prefixes every "IN" with "PB.", so "IN01" becomes "PB.IN01".
		if(visible!=null && !visible.equals(""))
			visible=replace(visible,"IN","PB.IN");
		if(unvisible!=null && !unvisible.equals(""))
			unvisible=replace(unvisible,"IN","PB.IN");
		
		// Validation failures do not stop construction. The object is still built and callers must
		// check isOK.
		if( programName == null || programName.length()==0 ){
			ERROR = true;
			addError("program name missing for field "+name);
		}
		
		if( format == null || format.length()==0 ){
			ERROR = true;
			addError("format missing for field "+name);
		}
		if( name == null || name.length()==0 ){
			ERROR = true;
			addError("field name missing");		
		}
		
		// A length of "0" is flagged like a missing length.
		if( fieldLength == null || fieldLength.length()==0 ){
			ERROR = true;
			addError("field length missing for "+name+".");
		}
		else if( fieldLength.equals("0") ){
			ERROR = true;
			addError("field length = 0 for "+name+".");
		}
		
		if( fieldRow[4]==null || fieldRow[4].length() == 0 ){
			ERROR = true;
			addError("field type missing for "+name);
			javaType = Constants.NOTYPE;
		}
		else
				
		switch( (fieldRow[4]).charAt(0) ) {
	
		// Only a length written exactly as "1" gives CHAR. Any other length, including "01", gives
		// STRING.
		case 'A':	
			// get length information
	    	if( fieldLength.length() == 1 && fieldLength.charAt(0) == '1'){
	        	javaType = Constants.CHAR;
	    		break;
	    	}
	    	else
	        	javaType = Constants.STRING;
	    	break;
	
		// The length test counts characters, not value. A zero-decimal length of "1" to "9" gives
		// INTEGER, "10" to "18" gives LONG, and "19" or more gives DOUBLE. Any non-zero decimal
		// count gives DOUBLE regardless of length.
		case 'P':
	    	if(nrOfDecimals.equals("0")){
	        	if(fieldLength.length() < 2){
		        	javaType = Constants.INTEGER;
		        	break;
	        	}
	    		else{
	    			if(Integer.parseInt(fieldLength) > 18){
	    				javaType = Constants.DOUBLE;
	    				break;
	    			}
	        		javaType = Constants.LONG;
	    			break;
	    		}
	    	}
	    	else{
	        	javaType = Constants.DOUBLE;
	        	break;
	    	}
	
		// Follows the same type rules as 'P'.
		case 'S':
			if(nrOfDecimals.equals("0")){
				if(fieldLength.length() < 2){
					javaType = Constants.INTEGER;
					break;
				}
	    		else{
	      			if(Integer.parseInt(fieldLength) > 18){
	        			javaType = Constants.DOUBLE;
	    				break;
	        		}
	        		javaType = Constants.LONG;
	        		break;
	    		}
			}
			else{
				javaType = Constants.DOUBLE;
				break;
			}

					
		default:
	        javaType = Constants.NOTYPE;
			ERROR = true;
			addError("Wrong field type for "+name+" (A or S instead of "+fieldRow[4].charAt(0)+")");
		}


		// With no reference file the field is a local variable. Otherwise its file is registered
		// with the OutFormat and its prefix is fetched, which getReferenceField relies on later.
		if( refFile==null || refFile.equals("") ){
			meta.addLocalVariable(this);
		}
		else{
			// A reference field shorter than two characters is flagged here, but the file is still
			// registered.
			if(refField.length() < 2){
				ERROR = true;
				addError("Reference file exist ("+refFile+"), but no reference field"+
				", (for program "+programName+")");
			}
			outformat.addReferenceFile(refFile);			
			refPrefix = meta.getPrefix(refFile);		
		}
	}

	/**
	 *
	 *
	 * @return a <code>String</code> value
	 */
	public String getDim(){
		// Builds a declaration fragment such as "QTY = 0". For NOTYPE only the bare name is
		// returned.
		StringBuffer dim = new StringBuffer(getName());
		
		switch(getJavaType()) {
	    case Constants.CHAR:
	    	dim.append(" = ' '");
	    	break;
	    case Constants.STRING:
	    	dim.append(" = null");
	    	break;
	    case Constants.INTEGER:
	    	dim.append(" = 0");
	    	break;
		case Constants.DOUBLE:
	    	dim.append(" = 0");
	    	break;
		case Constants.LONG:
			dim.append(" = 0");
	    	break;
	    default:
	    	break;
	    }	    
		return dim.toString();
	}

	/**
	 *
	 *
	 * @param genInst a <code>boolean</code> value
	 * @return a <code>String</code> value
	 */
	public String getMethod(boolean genInst){
		// Emits a public getter for the field. With genInst each body first calls ensureInst()
		// before reading the expression. For NOTYPE only the method prefix and closing brace are
		// produced.
		StringBuffer get = new StringBuffer("\tpublic ");
	
	    switch(getJavaType()) {
	    	case Constants.CHAR:
		    	get.append("char ");
	 			get.append("get"+getName()+"(){\n");
	 			if( genInst )
	 				get.append("\t\tensureInst();\n");
	 			get.append("\t\treturn "+getReferenceMdbAndField(genInst)+";\n");
	 			break;
	 		case Constants.STRING:
	 			get.append("MvxString ");
	 			get.append("get"+getName()+"(){\n");
	 			// Non-"PB." string expressions are created on first access as an MvxString of the
	 			// field length. "PB." expressions are returned as they are.
	 			if(!getReferenceMdbAndField(genInst).startsWith("PB.")){
	 				if( genInst )
	 					get.append("\t\tensureInst();\n");
	 				get.append("\t\tif("+getReferenceMdbAndField(genInst)+"==null){\n\t\t\t"+
	 							getReferenceMdbAndField(genInst)+"=new MvxString("+getFieldLength()+");\n\t\t}\n");
	 			}					
				get.append("\t\treturn "+getReferenceMdbAndField(genInst)+";\n");
	 			break;
			case Constants.INTEGER:
		    	get.append("int ");
	 			get.append("get"+getName()+"(){\n");
	 			if( genInst )
	 				get.append("\t\tensureInst();\n");
	 			get.append("\t\treturn "+getReferenceMdbAndField(genInst)+";\n");
	 			break;
	 		case Constants.DOUBLE:
		    	get.append("double ");
	 			get.append("get"+getName()+"(){\n");
	 			if( genInst )
	 				get.append("\t\tensureInst();\n");
	 			get.append("\t\treturn "+getReferenceMdbAndField(genInst)+";\n");
				break;
	 		case Constants.LONG:
		    	get.append("long ");
	 			get.append("get"+getName()+"(){\n");
	 			if( genInst )
	 				get.append("\t\tensureInst();\n");
	 			get.append("\t\treturn "+getReferenceMdbAndField(genInst)+";\n");
	 			break;
		    default:
		    	break;
		}
		get.append("\t}\n");

		return get.toString();
	}

	/**
	 *
	 *
	 * @param genInst a <code>boolean</code> value
	 * @return a <code>String</code> value
	 */
	public String setMethod(boolean genInst){
		// Emits a public setter that assigns the value to the expression from
		// getReferenceMdbAndField.
		StringBuffer set = new StringBuffer("\tpublic ");
		
	    switch(getJavaType()) {
	    	case Constants.CHAR:
		    	set.append("void ");
	 			set.append("set"+getName()+"(char value){\n");
				if( genInst )
	 				set.append("\t\tensureInst();\n");
	 			set.append("\t\t" + getReferenceMdbAndField(genInst) + " = value;\n");
	 			break;
	 		case Constants.STRING:
	 			set.append("MvxString ");
	 			set.append("set"+getName()+"(){\n");
	 			// For strings the emitted setter takes no argument and returns the same object as
	 			// the getter.
	 			set.append("\t\treturn get"+getName()+"();\n");
	 			break;
			case Constants.INTEGER:
		    	set.append("void ");
	 			set.append("set"+getName()+"(int value){\n");
				if( genInst )
	 				set.append("\t\tensureInst();\n");
	 			set.append("\t\t"+ getReferenceMdbAndField(genInst) +" = value;\n");
	 			break;
	 		case Constants.DOUBLE:
		    	set.append("void ");
	 			set.append("set"+getName()+"(double value){\n");
				if( genInst )
	 				set.append("\t\tensureInst();\n");
	 			set.append("\t\t"+ getReferenceMdbAndField(genInst) +" = value;\n");
				break;
	 		case Constants.LONG:
		    	set.append("void ");
	 			set.append("set"+getName()+"(long value){\n");
				if( genInst )
	 				set.append("\t\tensureInst();\n");
	 			set.append("\t\t"+ getReferenceMdbAndField(genInst) +" = value;\n");
	 			break;
		    default:
		    	break;
	    }
	   	set.append("\t}\n");
		return set.toString();
	}	

	/**
	 *
	 *
	 * @return a <code>String</code> value
	 */
	public String getName(){
		return name;
	}

	/**
	 *
	 *
	 * @return a <code>int</code> value
	 */
	public int getJavaType(){
		return javaType;
	}

	/**
	 *
	 *
	 * @return a <code>String</code> value
	 */
	public String getFieldLength(){
		return fieldLength;
	}

	/**
	 *
	 *
	 * @return a <code>String</code> value
	 */
	public String getNrOfDecimals(){
		return nrOfDecimals;
	}

	/**
	 *
	 *
	 * @return a <code>String</code> value
	 */
	public String getEditCode(){
		return editCode;
	}

	/**
	 *
	 *
	 * @return a <code>String</code> value
	 */
	public String getIndicators(){
		// With visible "PB.IN01" and unvisible "PB.IN02" the result is "(PB.IN01)&& !(PB.IN02)".
		// With only unvisible set it is " !(PB.IN02)", with its leading space.
		String indicators = "";
		if( visible != null && !visible.equals("") ){
			indicators = visible;
		}

		if( unvisible != null && !unvisible.equals("") ){
			if( !indicators.equals("") ){
				indicators = "("+indicators+")"+"&&";
			}
			indicators += " !("+unvisible+")";
		}
		return indicators;			
	}

	/**
	 *
	 *
	 * @return a <code>String</code> value
	 */
	public String getReferenceFile(){
		return refFile;
	}

	/**
	 *
	 *
	 * @return a <code>String</code> value
	 */
	public String getReferenceField(){
		// If refField begins with refPrefix, those two characters are removed. For example, prefix
		// "AB" turns "ABCUNO" into "CUNO".
		if(refPrefix.equals(refField.substring(0,2)))
			return refField.substring(2);
		return refField;
	}

	/**
	 *
	 *
	 * @return a <code>String</code> value
	 */
	public String getProgramName(){
		return programName;
	}

	/**
	 *
	 *
	 * @return a <code>String</code> value
	 */
	public String getFormatName(){
		return format;
	}

	/**
	 *
	 *
	 * @return a <code>boolean</code> value
	 */
	public boolean isOK(){
		return !ERROR;
	}

	/**
	 *
	 *
	 * @param err a <code>String</code> value
	 */
	public void addError(String err){
		error+=err+"\n";
	}

	/**
	 *
	 *
	 * @return a <code>String</code> value
	 */
	public String getError(){
		return error;
	}

	// PRIVATE
	
	private String getReferenceMdbAndField(boolean genInst){

	    // A reference field becomes "[inst.]<refFile>_dir.get<refField>()". Anything else is
	    // resolved by Constants.getDimField.
	    StringBuffer buf = new StringBuffer();
		if(!getReferenceFile().equals("")){
			if( genInst )
				buf.append("inst.");
			buf.append(getReferenceFile()+"_dir"+".get"+
					       getReferenceField()+"()");
		}else{
			buf.append(Constants.getDimField(getName(), genInst));
		}
	   	return buf.toString();
	}



	/**
	 *
	 *
	 * @param genInst a <code>boolean</code> value
	 * @return a <code>String</code> value
	 */
	public String getWriteMethod(boolean genInst){
	    StringBuffer write = new StringBuffer();

		String indicators = getIndicators();	

		// When vers is "11", the write call is wrapped in an if block on the indicators. Otherwise
		// the indicators are passed as the call's last argument.
		if( !indicators.equals("") && Constants.vers.equals("11") )
			write.append("\t\tif("+indicators+"){");

	    write.append("\t\twriteField( \"" + getName() + "\", " + getReferenceMdbAndField(genInst));

	    switch(getJavaType()) {
	    	case Constants.INTEGER:

				write.append(", "+getFieldLength());
				write.append(", '"+(getEditCode()!=null? getEditCode() :" ")+"'");
				
				break;
	    	case Constants.DOUBLE:

		    	write.append(", "+getNrOfDecimals());
		    	write.append(", "+getFieldLength());
		    	write.append(", '"+(getEditCode()!=null? getEditCode() :" ")+"'");
			    // The last two arguments split a total width of 29 between padding and the edited
			    // size. For example, a size of 10 gives ", 19, 10".
			    int size = getDoubleSize(getEditCode(),getNrOfDecimals(),getFieldLength());
				write.append(", " + (29-size) + ", " + size );
				
		    	break;

	    	case Constants.LONG:

		    	write.append(", "+getFieldLength());
		    	break;
	    }

		// For vers "11" with indicators present, the call and its if block are closed here, so no
		// indicator argument is added.
		if( !indicators.equals("") ){
			if(Constants.vers.equals("11"))
				return write.toString()+");}\n";
			write.append(", "+indicators);
		}

		return write.toString()+");\n";
	}




	/**
	 *
	 *
	 * @param editCode a <code>String</code> value
	 * @param deci a <code>String</code> value
	 * @param StrChar a <code>String</code> value
	 * @return an <code>int</code> value
	 */
	private static int getDoubleSize(String editCode, String deci, String StrChar)
	{
	   // Missing values default to edit code "4", zero decimals and zero length.
	   if(editCode == null) editCode = new String("4");
	   if(deci == null) deci = new String("0");
	   if(StrChar == null) StrChar = new String("0");

	   int deciInt = Integer.parseInt(deci);
	   int Chars = Integer.parseInt(StrChar);
	   int numbers = Chars;
	   char code = editCode.charAt(0);

	   // Starts from the length and adds 1 when there are decimals. Codes M, L, K and J add one
	   // more. Codes K, J, 2 and 1 also add one per three integer digits beyond three. For
	   // example, code 'J' with length 7 and decimals 2 gives 7+1+1+5/3 = 10.
	   switch(code)
	   {
		   case 'M':
			   ++numbers;
			   if(deciInt > 0) numbers = numbers + 1;
			   break;
		   case 'L':
			   ++numbers;
			   if(deciInt > 0) numbers = numbers + 1;
			   break;
		   case 'K':
			   ++numbers;
			   if(deciInt > 0) numbers = numbers + 1;
			   if(Chars - deciInt > 3) numbers = numbers + (Chars - deciInt)/3;
			   break;
		   case 'J':
			   ++numbers;
			   if(deciInt > 0) numbers = numbers + 1;
			   if(Chars - deciInt > 3) numbers = numbers + (Chars - deciInt)/3;
			   break;
		   case '4':
			   if(deciInt > 0) numbers = numbers + 1;
			   break;
		   case '3':
			   if(deciInt > 0) numbers = numbers + 1;
			   break;
		   case '2':
			   if(deciInt > 0) numbers = numbers + 1;
			   if(Chars - deciInt > 3) numbers = numbers + (Chars - deciInt)/3;
			   break;
		   case '1':
			   if(deciInt > 0) numbers = numbers + 1;
			   if(Chars - deciInt > 3) numbers = numbers + (Chars - deciInt)/3;
			   break;
		   default:
			   break;
		 }
	   return numbers;
	}

	/**
	 *
	 *
	 * @return a <code>String</code> value
	 */
	public String toString(){
		return "FIELD: "+name;
	}

	public static String replace(String Source, String Find, String Replace)
	{
		// Replaces every occurrence, scanning left to right.
		int Start = Source.indexOf(Find);
		int Aend = Find.length();
		int Astart = 0;

		while((Start >= 0) && (Astart < Source.length()))
		{
			Source = Source.substring(0, Start) + Replace + Source.substring(Start+Aend, Source.length());
			// The search resumes after the inserted text, so "IN" inside a fresh "PB.IN" is not
			// matched again. "IN01 IN02" therefore becomes "PB.IN01 PB.IN02".
			Astart = Start + Replace.length();
			Start = Source.indexOf(Find, Astart);
		}
		return(Source);
	}
}
