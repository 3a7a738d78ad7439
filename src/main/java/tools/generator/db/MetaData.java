/*
 * Declares what a metadata source offers the generator. It can reload metadata from a Tables
 * object and read single values from the physical, logical, join and select/omit data by column
 * and row. It answers yes/no questions about the file set and returns views, where clauses and its
 * MDBLogg.
 */
package tools.generator.db;

public  interface MetaData{
	
	public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/SP_1.2.5/1 $";
	public String getVersion(); 
	
	public boolean reloadMeta(Tables metaTrans) ;  
	
	public void reloadMPDMOPMeta(Tables metaTrans, String fileId, String[] temp) ;
	
	public void printMatrix(int matrixChoose); 
	
	public boolean isLFnPF() ;

	public boolean onlyJoinFiles(); 
	
	public boolean hasTimeStamp(); 
	
	public boolean containsJoinFile(); 
	
	public boolean hasBLOB(); 
	
	public boolean isJDFile(); 
	
	public String getMPF(int column, int pf);

	public String getMLF(int column, int lf);
	
	public String getMJF(int column, int jf);
	
	public String getMSO(int column, int pf);

	public String getMultFile(int column, int pf, int countNrOfLFs); 

	public String[] getFileTypeDescription();
	
	public String[] getFunctionProgramsMetadata();

	public String[][] getInitValues(String theRecord);
	
	public String getWhere(String atFile);

	public String CreateView(String plfile);
	
	public
	String getIDSInsultString(); 
	
	public MDBLogg logg(); 

} // END MetaData
