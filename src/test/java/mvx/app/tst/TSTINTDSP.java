package mvx.app.tst;

import mvx.app.common.Interactive;
import mvx.dsp.common.GenericDSP;
import mvx.runtime.MvxPool;
import mvx.util.MvxRecord;
import mvx.util.MvxString;

/**
 * The display of TSTINT, in the form tools.generator.dsp.DSPGen writes: one panel, format E0 of
 * library TSAINT, with the record id, the function key, the customer (input), a quantity (input
 * and output) and a name (output).
 */
public class TSTINTDSP extends GenericDSP
{
	private static MvxPool pool = new MvxPool("TSTINTDSP");

	private static String[] formats = { "E0" };
	private static String[] fieldNames = { "X0RCID", "PXFKEY", "WECUNO", "WEQTY", "WENAME" };
	private static long[] fieldMetadata = { 8L<<8, 1L<<8, 10L<<8, DATA_TYPE_NUMERIC|5L<<8, 20L<<8 };
	private static long[][] recFormats = { { 0L<<48|0L<<32|0L<<16|HIDDEN, 1L<<48|16L<<32|8L<<16|CONTROL,
		2L<<48|18L<<32|9L<<16|INPUT, 3L<<48|38L<<32|19L<<16|BOTH, 4L<<48|43L<<32|24L<<16|OUTPUT } };
	private static int[][] lengthOfFormats = { { 44 }, { 83 } };

	public MvxString WECUNO = new MvxString(10);
	public int WEQTY;
	public MvxString WENAME = new MvxString(20);

	public TSTINTDSP( Interactive WW)
	{
		super(WW,formats,null,null,pool,fieldNames,null,fieldMetadata,recFormats,lengthOfFormats,null,null);
		formatBuffer.setCharMode(charMode);
	}

	public String formatName()
	{
		return "TSAINT";
	}

	// Loads RecordFormat 'format' from mainprogram and returns the format.
	public MvxRecord load(int formatIndex)
	{
		X0RCID.moveLeftPad( "TSAINTE0");
		formatBuffer.setContents(pool.getBuff(lengthOfFormats[charModeIndex][formatIndex]));
		formatBuffer.reset();
		formatBuffer.setAlfa(X0RCID);
		setPXFKEY(WW.PXFKEY,formatBuffer);
		formatBuffer.setAlfa(WECUNO);
		formatBuffer.setZoned(WEQTY,5);
		formatBuffer.setAlfa(WENAME);
		return formatBuffer;
	}

	// Unloads format info into mainprogram
	public void unload(int formatIndex, byte[] newContents)
	{
		formatBuffer.setContents(newContents);
		formatBuffer.reset();
		formatBuffer.getStringAlfa(X0RCID);
		WW.PXFKEY=getPXFKEY(formatBuffer);
		formatBuffer.getStringAlfa(WECUNO);
		WEQTY=formatBuffer.getIntZoned(5);
		formatBuffer.getStringAlfa(WENAME);
		pool.releaseBuff(newContents);
	}

	public void clear()
	{
		WECUNO.clear();
		WEQTY=0;
		WENAME.clear();
		super.clear();
	}
}
