package mvx.out.common;

/**
 * Writes the contents of a printer file for one media type (CCTLSF.MVIF) through its GenericOUT.
 * Implementations are loaded by name and need a public no-argument constructor.
 */
public interface OUTFormatter {

	/** The output the formatter writes through; set once, before the first open. */
	void setOutWriter(GenericOUT gOut);

	/** Writes the head of the stream file stmfName. */
	void open(String stmfName);

	void closeActive();

	void clear();

	void swapStreams(int stream1, int stream2);

	void setStream(int stream);

	void newEvent();

	void newEvent(String format);

	void newLine();

	void newLine(String format);

	/** Writes the indicators ind ('1'/'0' from IN01) of the format. */
	void writeInd(String format, String ind);

	void writeField(String fieldname, String dat, boolean metaSend);
}
