/*
 * Parses a line-based model description into type definitions and makes Type objects whose
 * attribute values are checked against them. buildStructure reads "[Name]" lines as type headers
 * and the following lines as attribute declarations, skipping blanks and "//" comments and
 * stopping at a "!" line; each finished definition map goes into global under its name. getType
 * wraps a stored definition in a new Type, whose putAttrib accepts only declared keys, pads string
 * values by their width codes and collects child Types of the declared type into lists, linking
 * each child back to its parent. compareTo orders Types by the attribute chosen with
 * setCompareKey.
 */
package tools.dev.generator;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Utility class to build and compare with model structure.
 */
public class Model {
    private LinkedHashMap global = new LinkedHashMap();

    public void buildStructure(String file) {
        try {
            // A failed lookup is caught here and logged as fatal, leaving global unchanged.
            buildStructure(Main.findFile(file));
        } catch (Exception e) {
        	Main.log.fatal("Build structure failed!", e);
        }
    }

    public void buildStructure(InputStream fin) {
        try (BufferedReader myInput = new BufferedReader(new InputStreamReader(fin))) {
            String thisReadLine;
            LinkedHashMap currentType = null;

            while ((thisReadLine = myInput.readLine()) != null) {
                thisReadLine = thisReadLine.trim();

                if ((thisReadLine.length() == 0) || (thisReadLine.startsWith("//"))) {// Check for empty or comment
                    continue;
                } else if (thisReadLine.startsWith("!")) {
                    // A "!" line ends parsing; the type being built is still stored after the
                    // loop.
                    break;
                } else if (thisReadLine.startsWith("[")) {
                    // The previous type is only stored when the next header starts, since its
                    // attributes follow its header.
                    if (currentType != null)
                        global.put(currentType.get("@TYPE_NAME"), currentType);
                    currentType = createType(thisReadLine);
                } else
                    createAttrib(currentType, thisReadLine);
            }

            // The last type has no following header, so it is stored here.
            if (currentType != null)
                global.put(currentType.get("@TYPE_NAME"), currentType);
        } catch (Exception e) {
        	Main.log.error("Can not create Model.", e);
        }
    }

    public void dumpGlobal() {
        Iterator it = global.keySet().iterator();

        while (it.hasNext()) {
            String s = (String) it.next();
            Object o = global.get(s);
            if (o instanceof LinkedHashMap) {
                LinkedHashMap h = (LinkedHashMap) o;
                Iterator it2 = h.keySet().iterator();
                while (it2.hasNext()) {
                    Object oo = it2.next();
                    System.out.println(" " + oo + "=" + h.get(oo));
                }
            } else
                System.out.println("_" + o + " " + o.getClass());
        }

    }

    /**
     * Declarations look like "<name:format>[Type]", the first character being skipped. For example
     * "<City:20l>" stores "City"="" and "City_FORMAT"="20l", and "<Items>[Item]" stores "Items"=""
     * and "Items_TYPE"="Item". A ':' after '>' is logged and the attribute is named "_ERROR_".
     */
    private void createAttrib(LinkedHashMap inType, String attribDecl) {
        int formatCodeIndex = attribDecl.indexOf(':');
        int index = attribDecl.indexOf('>');

        String attribName;

        if (formatCodeIndex < 0)
            attribName = attribDecl.substring(1, index);
        else if (formatCodeIndex < index) {
            String formatCode = attribDecl.substring(formatCodeIndex + 1, index);
            attribName = attribDecl.substring(1, formatCodeIndex);
            inType.put(attribName + "_FORMAT", formatCode);
        } else {
            Main.log.error("Formatcode appeared after closing >");
            attribName = "_ERROR_";
        }

        inType.put(attribName, "");

        int indexType = attribDecl.indexOf('[');
        int indexTypeEnd = attribDecl.indexOf(']');

        if ((indexType > 0) && (indexTypeEnd > 0)) {
            String attribType = attribDecl.substring(indexType + 1, indexTypeEnd);
            inType.put(attribName + "_TYPE", attribType);
        }
    }

    /**
     * Takes the text between the first character and the first ']', so "[Customer]" names the type
     * "Customer".
     */
    private LinkedHashMap createType(String typeDecl) {
        int index = typeDecl.indexOf(']');
        String typeName = typeDecl.substring(1, index);
        LinkedHashMap hm = new LinkedHashMap();
        hm.put("@TYPE_NAME", typeName);
        return hm;
    }

    public void setAttrib(LinkedHashMap type, String attribName, String value) {
    }

    /**
     * Each call returns a new Type that shares the stored definition map; an unknown name gives
     * null.
     */
    public Type getType(String typeName) {
        if (global.containsKey(typeName))
            return new Type((LinkedHashMap) global.get(typeName));
        return null;
    }

    public static class Type implements Comparable {
        /**
         * Source of padding for attributeFormatter and of indentation for dump.
         */
        private static final String blanks = "                                      ";
        protected String typeName;

        public void dump() {
            Type.dump(this, 0);
        }

        public ArrayList getAttribList(String name) {
            return (ArrayList) attribs.get(name);
        }

        /**
         * An absent attribute yields the text "null" and a child list its list text.
         */
        public String getAttribString(String name) {
            Object s = attribs.get(name);
            if (s == null)
                return "null";
            if (s instanceof String)
                return (String) s;
            else if (s instanceof ArrayList)
                return s.toString();
            return null;
        }

        /**
         * Prints the name, then each attribute; child lists recurse with the indent raised by two
         * per level.
         */
        public static void dump(Type t, int indent) {
            String ind = blanks.substring(0, indent);
            System.out.println(ind + t.getName());
            Iterator it = t.attribs.keySet().iterator();
            while (it.hasNext()) {
                String n = (String) it.next();
                Object val = t.attribs.get(n);
                if (val instanceof String)
                    System.out.println(ind + " " + n + "=" + val);
                else if (val instanceof ArrayList) {
                    System.out.println(ind + " " + n);
                    ArrayList al = (ArrayList) val;
                    for (int i = 0; i < al.size(); i++)
                        Type.dump((Type) al.get(i), indent + 2);
                }

            }
        }

        /**
         * A format is a width followed by 'r' or 'l'; values longer than the width are kept whole.
         * With "5r", "42" becomes "   42": the last five characters of blanks plus value. With
         * "5l", "ab" becomes "ab   ".
         */
        private String attributeFormatter(String name, String attribute) {
            String theFormat = (String) typeDef.get(name + "_FORMAT");
            if (theFormat == null) {
                return attribute;
            }

            int index = theFormat.indexOf('r');
            if (index == -1)
                index = theFormat.indexOf('l');

            int length = Integer.parseInt(theFormat.substring(0, index));

            if (attribute.length() > length)
                length = attribute.length();

            boolean leftjustified = theFormat.charAt(index) == 'l';

            String adjusted;
            if (leftjustified) {
                adjusted = (attribute + blanks).substring(0, length);
            } else {
                int totLength = attribute.length() + blanks.length();
                adjusted = (blanks + attribute).substring(totLength - length, totLength);
            }

            return adjusted;
        }

        public String toString() {
            return attribs.toString();
        }

        /**
         * Shared with the Model's stored definition; it decides which keys putAttrib accepts.
         */
        protected LinkedHashMap typeDef = new LinkedHashMap();
        /**
         * Values are formatted Strings or ArrayLists of child Types.
         */
        protected LinkedHashMap attribs = new LinkedHashMap();

        /**
         * Private, so instances come only from getType or clone; a null definition leaves the name
         * null and an empty definition.
         */
        private Type(LinkedHashMap typeDef) {
            if (typeDef != null) {
                this.typeName = (String) typeDef.get("@TYPE_NAME");
                this.typeDef = typeDef;
            }
        }

        public String getName() {
            return this.typeName;
        }

        /**
         * Keys absent from the definition are dropped with only a debug message.
         */
        public void putAttrib(String key, String value) {
            if (typeDef.containsKey(key)) {
                attribs.put(key, attributeFormatter(key, value));
            } else
                Main.log.debug("Trying to put " + key + " into " + this.typeName);
        }

        /**
         * A child is added only when the key is declared and the child's name equals the key's
         * "_TYPE" entry; e.g. with "Items_TYPE"="Item" a Type named "Item" is appended to the
         * "Items" list.
         */
        public void putAttrib(String key, Type value) {
            Object ak = typeDef.get(key);

            if (ak != null) {
                String type = (String) typeDef.get(key + "_TYPE");
                if (type.equals(value.getName())) {
                    ArrayList al = (ArrayList) attribs.get(key);
                    if (al == null)
                        attribs.put(key, al = new ArrayList());
                    al.add(value);
                    value.setParent(this);  // Link the child back to this parent.
                    return;
                }
            }

            Main.log.debug("Trying to put " + key + " type " + value.getName() + " into " + this.typeName);
        }

        Type parent = null;

        public void setParent(Type parent) {
            this.parent = parent;
        }

        public Type getParent() {
            return this.parent;
        }

        /**
         * Prints the lookup and its result to standard output; returns null for an undeclared
         * attribute or one without a type.
         */
        public String getTypeName(String attrName) {
            System.out.println("attrName=" + attrName + " in " + typeDef);
            Object ak = typeDef.get(attrName);
            String type = null;
            if (ak != null) {
                type = (String) typeDef.get(attrName + "_TYPE");
            }

            System.out.println("type = " + type);

            return type;
        }

        /**
         * LinkedHashMap.clone copies only the maps, so child lists and the Types in them are
         * shared with the source; parent and compareKey start as null in the copy.
         */
        public Object clone() {
            Type t = new Type(this.typeDef);
            t.typeName = this.typeName;
            t.typeDef = (LinkedHashMap) this.typeDef.clone();
            t.attribs = (LinkedHashMap) this.attribs.clone();
            return t;
        }

        private String compareKey = null;

        public void setCompareKey(String compareName) {
            this.compareKey = compareName;
        }

        /**
         * Both sides are read with this object's compareKey and compared as strings, e.g. "Apple"
         * before "Banana"; a missing attribute compares as the text "null".
         */
        public int compareTo(Object modelType) {
            String value = ((Type) modelType).getAttribString(compareKey);
            String thisvalue = getAttribString(compareKey);

            if ((value != null) && (thisvalue != null))
                return thisvalue.compareTo(value);
            else if (value == null)
                return -1;
            else
                return 1;
        }
    }

    public static void main(String[] args) {
    }

    public final static String version = "$Revision: /main/DEV_12/SP_12.4.6/1 $";

}
