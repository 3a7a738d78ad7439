package mvx.util;

import mvx.runtime.IClearable;

/**
 * This routine is comparable with the char operations from C
 */
public class CString implements IClearable
{
    /**
     * Holds a '\0'-terminated string, and chars after the first '\0' are ignored. Nothing here
     * grows buf, so every write needs room for the terminator. A buf with no '\0' makes the scans
     * throw ArrayIndexOutOfBoundsException.
     */
    public char[] buf;

    static boolean bOldJava = false;

    static
    {
	bOldJava = System.getProperty("java.version").startsWith("1.1");
    }

    public int strstr(CString s1)
    {
	return strstr(buf, s1.buf);
    }

    /**
     * Implement C strstr. Returns the index of s1 in s, -1 if not found.
     */
    public int strstr(char[] s, char[] s1)
    {
	// Both arrays must be '\0'-terminated, and an empty needle returns 0. The code finds the first
	// char, then the pair of first and second, then compares from the third. Example: "bc" in
	// "xxabcd" gives 3.
	int i = 0;
	int j = 0;

	char c = s1[j];// first caracter from needed string
	if (c != 0)
	{
	    i--;
	    char c1;
	    do
	    {
		i++;
		c1 = s[i];
		if (c1 == 0)
		{
		    return -1;
		}
	    }
	    while (c1 != c);

	    j++; // go to second caracter from needed string
	    c1 = s1[j];
	    if (c1 == 0)
	    {
		return i;
	    }
	    j++; // go to 3 caracter from needed string
	    boolean bScanned = false;
	    boolean bScanFirst = true;
	    char c2;
	    do
	    {
		c2 = 0; // invalid caracter
		while (true)
		{
		    if (bScanned)
		    {
			// search for the next occurrence of the first caracter
			do
			{
			    if (bScanFirst)
			    {
				i++;
				if ((c2 = s[i]) == 0)
				{
				    return -1;
				}
				if (c2 == c)
				{
				    break;
				}
				i++;
				if ((c2 = s[i]) == 0)
				{
				    return -1;
				}
			    }
			    bScanFirst = true;
			}
			while (c2 != c);
		    }
		    bScanned = true;
		    // the second caracter must follow
		    i++;
		    if ((c2 = s[i]) == 0)
		    {
			return -1;
		    }
		    if (c2 == c1)
		    {
			break;
		    }
		    bScanFirst = false;
		}

		// compare the rest of the needed string
		int i1 = i + 1;
		// i moves back to the start of the matched pair, which is the index returned.
		i--;
		int j1 = j;// go back to the 3 caracter
		c2 = s1[j1];
		if (s[i1] == c2)
		{
		    do
		    {
			if (c2 == 0)
			{
			    return i;
			}
			i1++;
			j++;
			c2 = s1[j];
			if (s[i1] != c2)
			{
			    break;
			}
			if (c2 == 0)
			{
			    return i;
			}
			i1++;
			j++;
			c2 = s1[j];
		    }
		    while (s[i1] == c2);
		}
		j = j1;
	    }
	    while (c2 != 0);
	    return i;
	}
	return i;
    }

    public CString(String s)
    {
	// The new array is zero-filled, so the extra slot is the terminator.
	int l = s.length();
	buf = new char[l + 1];
	s.getChars(0, l, buf, 0);
    }

    public CString(String s, int l)
    {
	// l must exceed s.length() to leave a terminator. For example, ("abc", 7) leaves four zeros
	// for later strcat calls.
	buf = new char[l];
	int ll = s.length();
	s.getChars(0, ll > l ? l : ll, buf, 0);
    }

    public CString(int l)
    {
	buf = new char[l];
    }

    /**
     * Implement C strcat(), Optimized to make no garbage.
     */
    public CString strcat(int i)
    {
	// Digits are written right to left behind the sign. Example: "NUM" plus -1 puts '-' at 3, '1'
	// at 4 and '\0' at 5.
	int pos = 0;
	while (buf[pos++] != '\0');
	pos--;

	boolean neg = i < 0;
	if (neg)
	{
	    buf[pos] = '-';
	    i = -i;
	    pos++;
	}

	int val = i;
	int nrDigits = 1;
	// At least one digit is counted, so 0 is written as "0".
	while ((val /= 10) != 0)
	    nrDigits++;

	pos += nrDigits;
	buf[pos] = '\0';

	while (nrDigits > 0)
	{
	    buf[--pos] = (char) ('0' + i % 10);
	    nrDigits--;
	    i /= 10;
	}

	return this;
    }

    /**
     * Implement C strcat(), Optimized to make no garbage.
     */
    public CString strcat(char c)
    {
	// pos ends one past the old '\0'. c replaces the terminator and a new one follows it.
	int pos = 0;
	while (buf[pos++] != '\0');

	buf[pos] = '\0';
	buf[pos - 1] = c;

	return this;
    }

    /**
     * Implement C strcat(), Optimized to make no garbage
     */
    public CString strcat(String src)
    {
	// A null argument is appended as "null".
	if (src == null)
	    src = String.valueOf(src);

	int pos = 0;
	int l = src.length();

	while (buf[pos++] != '\0');
	pos--;

	src.getChars(0, l, buf, pos);
	buf[l + pos] = 0;
	return this;
    }

    /**
     * Implement C strcat(), Optimized to make no garbage
     */
    public CString strcat(CString src)
    {
	strcat(buf, src.buf);
	return this;
    }

    /**
     * Implement C strcat(), Optimized to make no garbage.
     */
    char[] strcat(char[] dst, char[] src)
    {
	int dPos = 0;
	int sPos = 0;
	while (dst[dPos++] != '\0');
	dPos--;
	while ((dst[dPos++] = src[sPos++]) != '\0');
	return dst;
    }

    /**
     * Implement C strcpy(), Optimized to make no garbage.
     */
    public CString strcpy(String src)
    {
	int l = src.length();
	src.getChars(0, l, buf, 0);
	buf[l] = 0;
	return this;
    }

    /**
     * copy a string like strcpy at an offset.
     */
    public CString strocpy(String src, int o)
    {
	// Chars before o are kept as they are. Text at o is visible only if there is no '\0' before o.
	int l = src.length();
	src.getChars(0, l, buf, o);
	buf[l + o] = 0;
	return this;
    }

    /**
     * Implement C strcpy(), Optimized to make no garbage
     */
    public CString strcpy(CString src)
    {
	strcpy(buf, src.buf);
	return this;
    }

    /**
     * Implement C strcpy(), Optimized to make no garbage
     * 
     * @see String
     */
    public static char[] strcpy(char[] dst, char[] src)
    {
	int i = 0;
	while ((dst[i] = src[i]) != '\0')
	    i++;
	return dst;
    }

    /**
     * Implement C strncpy. Optimized to make no garbage
     * 
     * @see String
     */
    public CString strncpy(CString src, int n)
    {
	strncpy(buf, src.buf, n);
	return this;
    }

    /**
     * Implement C strncpy. Optimized to make no garbage
     * 
     * @see String
     */
    public static char[] strncpy(char[] dst, char[] src, int n)
    {
	// Unlike C, this does no padding and writes no terminator once n chars are copied.
	// strncpy("abcde", "cba", 3) gives "cbade". For n <= 0 one char is still copied.
	int i = 0;
	while ((dst[i] = src[i]) != '\0')
	{
	    i++;
	    if (i >= n)
		break;
	}
	return dst;
    }

    /**
     * Implement C strcmp. Optimized to make no garbage
     * 
     * @see String
     */
    public int strcmp(CString src)
    {
	return strcmp(buf, src.buf);
    }

    /**
     * Implement C strcmp. Optimized to make no garbage
     * 
     * @see String
     */
    public int strcmp(String s2)
    {
	// The end of s2 acts as '\0', so the result is buf's char there, which is 0 when buf ends too.
	int i = 0;
	char c1;
	char c2;
	int l = s2.length();
	do
	{
	    c1 = buf[i];
	    if (i == l)
		return c1;
	    c2 = s2.charAt(i++);
	    if (c1 == 0)
		return c1 - c2;
	} while (c1 == c2);
	return c1 - c2;
    }

    /**
     * Implement C strcmp. Optimized to make no garbage
     * 
     * @see String
     */
    public static int strcmp(char[] s1, char[] s2)
    {
	int i = 0;
	char c1;
	char c2;
	do
	{
	    c1 = s1[i];
	    c2 = s2[i++];
	    if (c1 == '\0')
		return c1 - c2;
	} while (c1 == c2);
	return c1 - c2;
    }

    /**
     * Implement C strncmp. Optimized to make no garbage
     * 
     * @see String
     */
    public int strncmp(CString src, int n)
    {
	return strncmp(buf, src.buf, n);
    }

    /**
     * Implement C strncmp. Optimized to make no garbage
     * 
     * @see String
     */
    public static int strncmp(char[] s1, char[] s2, int n)
    {
	// Returns 0 when the first n chars match. For n <= 0 the first char is still compared.
	int i = 0;
	char c1;
	char c2;
	for (;;)
	{
	    c1 = s1[i];
	    c2 = s2[i];
	    if (c1 == '\0')
		return c1 - c2;
	    if (c1 != c2)
		return c1 - c2;
	    i++;
	    if (i >= n)
		return c1 - c2;
	}
    }

    /**
     * Implement C strchr.
     * 
     * @see String
     */
    public int strchr(char c)
    {
	return strchr(buf, c);
    }

    /**
     * Implement C strchr.
     * 
     * @see String
     */
    public static int strchr(char[] s, char c)
    {
	return strochr(s, c, 0);
    }

    /**
     * Implement C strochr. Starts searching at offset o.
     * 
     * @see String
     */
    public int strochr(char c, int o)
    {
	return strochr(buf, c, o);
    }

    /**
     * Implement C strchr. Starts searching at offset o.
     * 
     * @see String
     */
    public static int strochr(char[] s, char c, int o)
    {
	// o must lie within buf. Searching for '\0' returns the terminator's index.
	int i = o;
	while (s[i] != c)
	{
	    if (s[i++] == '\0')
		return -1;
	}
	return i;
    }

    /**
     * Implement C strrchr. Finds last instance of c.
     * 
     * @see String
     */
    public int strrchr(char c)
    {
	return strrchr(buf, c);
    }

    /**
     * Implement C strrchr. Finds last instance of c.
     * 
     * @see String
     */
    public static int strrchr(char[] s, char c)
    {
	// The backward scan starts before the terminator, so searching for '\0' returns -1.
	int i = strlen(s);
	while (i > 0)
	{
	    i--;
	    if (s[i] == c)
		return i;
	}
	return -1;
    }

    /**
     * Number of characters till '\0'
     */
    public int strlen()
    {
	return strlen(buf);
    }

    /**
     * Number of characters till '\0'
     */
    public static int strlen(char[] s)
    {
	int i = 0;
	while (s[i] != '\0')
	    i++;
	return i;
    }

    /**
     * convert buffer to string object
     */
    public String toString()
    {
	return new String(buf, 0, strlen());
    }

    /**
     * Calculate a hashcode for this object. This must be equal to
     * the hashcode of the correspondent string.
     */
    public int hashCode()
    {
	// Same 31*h+c formula as String.hashCode, so "abc" gives 96354 for both.
	int h = 0;
	for (int i = 0; buf[i] != 0; i++)
	{
	    h = 31 * h + buf[i];
	}
	return h;
    }

    public boolean equals(Object anObject)
    {
	if (this == anObject)
	{
	    return true;
	}
	if (anObject instanceof CString)
	{
	    CString s2 = (CString) anObject;
	    return strcmp(s2) == 0;
	}
	// String.equals is never true for a CString, which is why HashCalculator.equals calls equals
	// on the side that is not a String.
	if (anObject instanceof String)
	{
	    String s2 = (String) anObject;
	    return strcmp(s2) == 0;
	}
	return false;
    }

    /**
     * return -1 if not found
     */
    public int indexOf(String s)
    {
	if (s == null)
	    return -1;
	if (s.length() == 0)
	    return 0;

	// The bound keeps buf[i + j] inside the array, and any real match ends before the slot the
	// terminator needs.
	int len = buf.length - s.length();
	char starter = s.charAt(0);

	for (int i = 0; i < len; i++)
	{
	    char c = buf[i];
	    if (c == '\0')
		return -1;
	    if (c == starter)
	    {
		for (int j = 1; j < s.length(); j++)
		{
		    char cc = buf[i + j];
		    if (cc == '\0' || cc != s.charAt(j))
		    {
			// '\0' here only flags a mismatch so that i is not returned.
			c = '\0';
			break;
		    }
		}
		if (c != '\0')
		    return i;
	    }
	}
	return -1;
    }

    // clear the string
    public final void clear()
    {
	// Only the first char is reset. The old chars stay but are ignored.
	buf[0] = '\0';
    }

    public final char charAt(int pos)
    {
	return buf[pos];
    }

    public final void setCharAt(int pos, char c)
    {
	buf[pos] = c;
    }

    /**
     * Hash Calculator for equal behavior between CStrings and Javas Strings
     */
    public static class HashCalculator implements MvxHashtable.IHashCalculator
    {
	public int hashCode(Object o)
	{
	    // On 1.1 runtimes the same formula as CString.hashCode is applied, so equal String and
	    // CString texts hash alike.
	    if (bOldJava && o instanceof String)
	    {
		// mimic the Java 1.2 algorithm in order to get same values
		String s = (String) o;
		int h = 0;
		int l = s.length();
		for (int i = 0; i < l; i++)
		{
		    h = 31 * h + s.charAt(i);
		}
		return h;
	    }
	    return o.hashCode();
	}

	public boolean equals(Object o1, Object o2)
	{
	    boolean b2 = o2 instanceof String;
	    if (!b2)
		return o2.equals(o1);
	    return o1.equals(o2);
	}
    }

    public static void main(String[] args)
    {
	// 17 slots fit "NUM-1-987654321" (15 chars) plus its terminator.
	CString sn = new CString("NUM", 17);
	sn.strcat(-1);
	System.out.println("'" + sn + "'");
	sn.strcat(-987654321);
	System.out.println("'" + sn + "'");

	System.out.println(sn.indexOf(null));
	System.out.println(sn.indexOf(""));
	System.out.println(sn.indexOf("NUM"));
	System.out.println(sn.indexOf("1-9"));
	System.out.println(sn.indexOf("321"));
	System.out.println(sn.indexOf("210"));
	System.out.println(sn.indexOf("978"));
	System.out.println(sn.indexOf("98765433"));

	CString s0 = new CString("abc", 7);
	CString s1 = new CString("abc");
	CString s2 = new CString("abc");
	CString s3 = new CString("cba");
	CString s4 = new CString("abcde");
	CString s5 = new CString("aabbccdd");
	CString s6 = new CString("aabbccbbccaa");
	CString s7 = new CString("abcba");

	System.err.println("strlen(" + s1 + ")=" + s1.strlen());
	System.err.println("strcmp(" + s1 + "," + s2 + ")=" + s1.strcmp(s2));
	System.err.println("strcmp(" + s3 + "," + s2 + ")=" + s3.strcmp(s2));
	System.err.println("strcmp(" + s1 + "," + s3 + ")=" + s1.strcmp(s3));
	System.err.println("strchr(" + s5 + "," + 'b' + ")=" + s5.strchr('b'));
	System.err.println("strochr(" + s6 + "," + 'b' + ",4)=" + s6.strochr('b', 4));
	System.err.println("strrchr(" + s5 + "," + 'b' + ")=" + s5.strrchr('b'));
	System.err.println("strcat(" + s0 + "," + s1 + ")=" + s0.strcat(s1));
	System.err.println("strcpy(" + s0 + "," + s3 + ")=" + s0.strcpy(s3));
	System.err.println("strncmp(" + s1 + "," + s7 + ",3)=" + s1.strncmp(s7, 3));
	System.err.println("strncmp(" + s4 + "," + s7 + ",4)=" + s4.strncmp(s7, 4));
	System.err.println("strncpy(" + s4 + "," + s3 + ",3)=" + s4.strncpy(s3, 3));
	System.err.println("strcpy(" + s0 + "," + "aa" + ")=" + s0.strcpy("aa"));
	System.err.println("strcat(" + s0 + "," + "bb" + ")=" + s0.strcat("bb"));
	System.err.println("strcpy(" + s6 + "," + "abccbaabc" + ")=" + s6.strcpy("abccbaabc"));
	System.err.println("strstr(" + s6 + "," + s3 + ")=" + s6.strstr(s3));
	System.err.println("" + s1 + ".hashCode()=" + s1.hashCode() + " "
		+ "\"abc\".hashCode()=" + "abc".hashCode());
    }

    public final static String version = "$Revision: /main/DEV_12/SP_12.4.6/4 $";
}
