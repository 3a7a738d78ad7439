package mvx.db.common;

/**
 * The read position of one lf in a RAM table: the slot in the lf's index and where the read
 * stands relative to that slot (-2 end of scan, -1 before, 0 on, 1 after). A new pointer stands
 * before slot 0, so a READ without positioning starts at the first row.
 */
public class RamPointer
{
	public static final int END_OF_SCAN = -2;

	public static final int BEFORE = -1;

	public static final int ON = 0;

	public static final int AFTER = 1;

	private int lfn;

	private int pointer = 0;

	private int pointerPosition = BEFORE;

	public RamPointer(int lfn)
	{
		this.lfn = lfn;
	}

	public int getLfn()
	{
		return lfn;
	}

	public int getPointer()
	{
		return pointer;
	}

	public void setPointer(int pointer)
	{
		this.pointer = pointer;
	}

	public int getPointerPosition()
	{
		return pointerPosition;
	}

	public void setPointerPosition(int pointerPosition)
	{
		this.pointerPosition = pointerPosition;
	}
}
