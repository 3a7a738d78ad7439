/*
 * Reads and writes the properties of a GenericMDB object by name through reflection, pairing getX
 * and setX methods for each property name X. newParam must run first: it stores the object and its
 * class, then scans the object's declared getters. That scan builds a table from property name to
 * one of the type codes below and a list of the array-typed names. fill and check look up that
 * code and dispatch to the typed set and get helpers, which find the accessor with Class.getMethod
 * and invoke it on the stored object.
 */
package tools.generator.xml;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Vector;

import mvx.db.common.GenericMDB;
import mvx.util.MvxIndexHashtable;
import mvx.util.MvxString;

public class ParamsByName {
  /**
   * These hold the object being read and written and its runtime class. Both are null until
   * newParam runs, so any set or get call before then fails on c.
   */
  GenericMDB p;
  Class c;

  /**
   * These are the type codes stored in typs. Each odd code is a scalar and the next even code is
   * the array of the same element type; NO_TYPE marks a getter whose return type is none of these.
   */
  public final static int LONG     = 1;
  public final static int  LONG_A  = 2;
  public final static int INTEGER  = 3;
  public final static int  INTEGER_A = 4;
  public final static int DOUBLE   = 5;
  public final static int  DOUBLE_A  = 6;
  public final static int STRING   = 7;
  public final static int  STRING_A  = 8;
  public final static int CHAR     = 9;
  public final static int  CHAR_A  = 10;
  public final static int NO_TYPE  = 0;

  /**
   * Maps a property name (the getter name without its get prefix) to a type code; each newParam
   * rebuilds it.
   */
  MvxIndexHashtable typs = new MvxIndexHashtable();
  /**
   * Holds the names of array-typed properties in the order their getters were found; newParam
   * clears and refills this same Vector instance.
   */
  Vector<String> arrays = new Vector<String>();

  public final static String version = "$Revision: /main/DEV_12/SP_12.4.6/SP_1.2.5/1 $";

  /**
   * Resetting typs and arrays before ensureMeta keeps names from a previously bound object out of
   * the lookup.
   */
  public void newParam(GenericMDB p) {
    this.p = p;
    c = p.getClass();
    typs = new MvxIndexHashtable();
    arrays.clear();
    ensureMeta();
  }

  /**
   * Only getDeclaredMethods is scanned, so getters inherited from a superclass are not registered.
   * The set and get helpers use getMethod, which does reach inherited public methods.
   */
  private void ensureMeta() {
    try {
      Class c = p.getClass();
      c.getFields();
      Method []ms = c.getDeclaredMethods();
      for(int i = 0;i < ms.length; i++) {
        String methodName = ms[i].getName();
        if(methodName.startsWith("get")) {
          // For example, getCUNO yields the key CUNO.
          String var = methodName.substring(3);
          Class rs = ms[i].getReturnType();
          // The comparisons are exact class checks, so a boxed Integer or a java.lang.String
          // return type falls through to NO_TYPE. Each array match also appends the name to
          // arrays.
          if       (rs == int.class)        { typs.put(var, INTEGER);
          } else if(rs == int[].class)      { typs.put(var, INTEGER_A);
	                                          arrays.addElement(var); }
          else if(rs == long.class)         { typs.put(var, LONG);
          } else if(rs == long[].class)     { typs.put(var, LONG_A);
	                                          arrays.addElement(var); }
          else if(rs == double.class)       { typs.put(var, DOUBLE);
          } else if(rs == double[].class)   { typs.put(var, DOUBLE_A);
	                                          arrays.addElement(var); }
          else if(rs == char.class)         { typs.put(var, CHAR);
          } else if(rs == char[].class)     { typs.put(var, CHAR_A);
	                                          arrays.addElement(var); }
          else if(rs == MvxString.class)    { typs.put(var, STRING);
          } else if(rs == MvxString[].class){ typs.put(var, STRING_A);
	                                          arrays.addElement(var); }
          else { typs.put(var, NO_TYPE);
	           };
        }
      }
    } catch (Throwable t) {
      // A failure is only printed, so typs and arrays keep whatever was registered before it.
      t.printStackTrace();
    }
  }

  public Vector<String> getAllArrayFields() {
    // Returns the field itself, so a later newParam clears the Vector the caller holds.
    return arrays;
  }
  public int getType(String varName) {
    // Unboxes the stored code, so the name must have been registered by ensureMeta.
    return (int)typs.get(varName);
  }

  /**
   * Writes tal into the named property, converted to the property's type. Scalars go through the
   * typed setter, except CHAR, which always receives '1', and STRING, whose object from
   * set(variable) gets "1" via moveLeftPad. For arrays, each element of the array the setter
   * returns is overwritten, so tal=7 on an int[] of length 3 gives {7,7,7}. Exceptions are printed
   * and swallowed, so callers get no failure signal.
   */
  public void fill(String variable, int tal) {
    try {
      switch (getType(variable)) {
	case LONG:
		 set(variable, (long)tal); break;
        case INTEGER:
		 set(variable, tal); break;
        case DOUBLE:
		 set(variable, (double)tal); break;
        case CHAR:
		 set(variable, '1'); break;
        case STRING:
		 set(variable).moveLeftPad("1"); break;
        case INTEGER_A:
                 // The new int[]{1} only selects the int[] overload; its contents are never read.
                 int[]ints = set(variable, new int[]{1});
                 for(int i = 0;i<ints.length;i++)
                    ints[i] = tal;
		 break;
        case LONG_A:
                 long[]longs = set(variable, new long[]{1});
                 for(int i = 0;i<longs.length;i++)
                    longs[i] = tal;
		 break;
        case DOUBLE_A:
                 double[]doubles = set(variable, new double[]{1});
                 for(int i = 0;i<doubles.length;i++)
                    doubles[i] = tal;
		 break;
        case STRING_A:
                 // Each MvxString element receives the decimal text of tal, so tal=12 passes "12"
                 // to moveLeftPad.
                 MvxString[]strings = set(variable, new String[]{"1"});
                 for(int i = 0;i<strings.length;i++)
                    strings[i].moveLeftPad(""+tal);
		 break;
        case CHAR_A:
                 char[]chars = set(variable, new char[]{'1'});
                 // The cast gives the char whose code is tal.
                 for(int i = 0;i<chars.length;i++)
                    chars[i] = (char)tal;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Reads a scalar property back as an int. It returns -1 for array or NO_TYPE codes, and also
   * when any reflection or parse step throws. LONG and DOUBLE values are narrowed by a cast, so
   * 3.9 gives 3.
   */
  public int check(String variable) {
    int t = -1;
    char u;
    try {
      switch (getType(variable)) {
	case LONG:
		t =  (int)getLong(variable); break;
        case INTEGER:
		t =  getInt(variable); break;
        case DOUBLE:
		t = (int)getDouble(variable); break;
        case CHAR:
                // A blank char counts as 0; any other char is taken as its offset from '0', so '5'
                // gives 5.
                u = getChar(variable);
                if(u==' ')
                   t = 0;
                else
		   t =  u-'0'; break;
        case STRING:
                // The trimmed text is parsed, so "42  " gives 42 and an empty result gives 0. Text
                // that Integer.parseInt rejects throws, and the catch below turns that into -1.
                String s = getString(variable).toStringRTrim();
                if(s.equals("")) {
                t =  0;
                }
                else {
                t =  Integer.parseInt(s); 
                }; break;
        default:
              {
                 System.out.println(variable+" does not exist");
                 t = -1;
              }
      }
    } catch (Exception e) {
    	e.printStackTrace();
	t = -1;
    }
    return t;
  }
  
//-------------------------- Write Methods ------------------  
  public void set(String variable, int value)
  throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
    // Finds a public setX(int) on the bound class, including inherited ones, and invokes it on p.
    // The long, double and char setters below work the same way. A missing method surfaces as
    // NoSuchMethodException.
    Method m = c.getMethod("set"+variable,new Class[]{int.class});
    m.invoke(p,new Object[]{new Integer(value)});
  }
  public void set(String variable, long value)
  throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
    Method m = c.getMethod("set"+variable,new Class[]{long.class});
    m.invoke(p,new Object[]{new Long(value)});
  }
  public void set(String variable, double value)
  throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
    Method m = c.getMethod("set"+variable,new Class[]{double.class});
    m.invoke(p,new Object[]{new Double(value)});
  }
  public void set(String variable, char value)
  throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
    Method m = c.getMethod("set"+variable,new Class[]{char.class});
    m.invoke(p,new Object[]{new Character(value)});
  }
  public MvxString set(String variable)
  throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
    // The string and array overloads call a no-argument setX and return its result for the caller
    // to modify in place. Their second parameter only picks the overload, and the cast fixes the
    // expected return type.
    Method m = c.getMethod("set"+variable,(Class[])null);
    return (MvxString)m.invoke(p,(Object[])null);
  }
  public int[] set(String variable,int[]nul)
  throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
    Method m = c.getMethod("set"+variable,(Class[])null);
    return (int[])m.invoke(p,(Object[])null);
  }
  public long[] set(String variable,long[]nul)
  throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
    Method m = c.getMethod("set"+variable,(Class[])null);
    return (long[])m.invoke(p,(Object[])null);
  }
  public double[] set(String variable,double[]nul)
  throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
    Method m = c.getMethod("set"+variable,(Class[])null);
    return (double[])m.invoke(p,(Object[])null);
  }
  public MvxString[] set(String variable,String[]nul)
  throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
    Method m = c.getMethod("set"+variable,(Class[])null);
    return (MvxString[])m.invoke(p,(Object[])null);
  }
  public char[] set(String variable,char[]nul)
  throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
    Method m = c.getMethod("set"+variable,(Class[])null);
    return (char[])m.invoke(p,(Object[])null);
  }
//-------------------------- Get Methods ------------------
  public int getInt(String variable)
  throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
    Method m = c.getMethod("get"+variable,(Class[])null);
    // Reflection boxes the primitive return value, and this cast unboxes it. A getter with another
    // return type makes the cast throw ClassCastException, which is not among the declared
    // exceptions.
    return ((Integer)m.invoke(p,(Object[])null)).intValue();
  }
  public long getLong(String variable)
  throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
    Method m = c.getMethod("get"+variable,(Class[])null);
    return ((Long)m.invoke(p,(Object[])null)).longValue();
  }
  public double getDouble(String variable)
  throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
    Method m = c.getMethod("get"+variable,(Class[])null);
    return ((Double)m.invoke(p,(Object[])null)).doubleValue();
  }
  public char getChar(String variable)
  throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
    Method m = c.getMethod("get"+variable,(Class[])null);
    return ((Character)m.invoke(p,(Object[])null)).charValue();
  }
  public MvxString getString(String variable)
  throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
    Method m = c.getMethod("get"+variable,(Class[])null);
    return (MvxString)m.invoke(p,(Object[])null);
  }
}
