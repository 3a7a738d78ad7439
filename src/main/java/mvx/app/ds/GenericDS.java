package mvx.app.ds;

import mvx.app.common.MvxCoreFunc;

/**
 * Base of the generated data structures (tools.generator.ds.GenJava): a structure kept both as
 * one whole field and as its subfields. dsDirty tells that a subfield changed since the whole
 * field was built, varsDirty that the whole field changed since the subfields were read.
 */
public class GenericDS
{
	protected MvxCoreFunc mcf;
	protected boolean dsDirty = false;
	protected boolean varsDirty = false;

	public GenericDS(MvxCoreFunc mcf)
	{
		this.mcf = mcf;
	}

	public void clear()
	{
		dsDirty = false;
		varsDirty = false;
	}
}
