package mvx.app.util;

import java.util.Vector;

import mvx.app.common.MvxCoreFunc;

/**
 * Base of the common subroutines (copy source) that a program holds: each works on the
 * program's fields. MvxEnv clears them with clear() and then clears and frees the variables
 * that getVarList adds.
 */
public class GenericCPY
{
	/** The program the subroutines work for. */
	protected MvxCoreFunc mcf;

	public GenericCPY(MvxCoreFunc mcf)
	{
		this.mcf = mcf;
	}

	public void clear()
	{
	}

	/** Adds the variables to clear and free to v; there are none here. */
	public String getVarList(Vector v)
	{
		return "";
	}
}
