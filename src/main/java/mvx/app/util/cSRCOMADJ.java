package mvx.app.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

import mvx.app.common.MvxCoreFunc;

/**
 * Rounding of numbers to dec decimals: half adjust (a half goes away from zero), up (away from
 * zero) and down (towards zero).
 */
public class cSRCOMADJ extends GenericCPY
{
	public cSRCOMADJ(MvxCoreFunc mcf)
	{
		super(mcf);
	}

	public static double halfAdjust(double num, int dec)
	{
		return round(num, dec, RoundingMode.HALF_UP);
	}

	public static double upAdjust(double num, int dec)
	{
		return round(num, dec, RoundingMode.UP);
	}

	public static double downAdjust(double num, int dec)
	{
		return round(num, dec, RoundingMode.DOWN);
	}

	/** Works on the decimal text of num, so 2.675 is seen as 2.675 and not as 2.67499…. */
	private static double round(double num, int dec, RoundingMode mode)
	{
		return BigDecimal.valueOf(num).setScale(dec, mode).doubleValue();
	}
}
