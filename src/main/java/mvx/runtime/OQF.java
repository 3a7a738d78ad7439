package mvx.runtime;

/**
 * An open query file of a program level: the lf it was opened over and how (0 unordered, 1 by
 * arrival/relative record, 2 keyed).
 */
public class OQF {

	private final int lf;
	private final int oqfType;

	public OQF(int lf, int oqfType) {
		this.lf = lf;
		this.oqfType = oqfType;
	}

	public int getLF() {
		return lf;
	}

	public int getOQFType() {
		return oqfType;
	}
}
