package mvx.util;

/** Finds prime table sizes. */
public class PrimeFinder {

	/** The first prime at or above n (2 for n below 2). */
	public static int getPrime(int n) {
		for (int p = Math.max(n, 2);; p++) {
			boolean prime = true;
			for (int d = 2; (long) d * d <= p && prime; d++)
				prime = p % d != 0;
			if (prime)
				return p;
		}
	}
}
