/*
 * Tagged value that holds null, a long, a string, a list of Variants, or a map from string keys to
 * lists of Variants, with m_type choosing which field is live. Each setter switches the tag and
 * clears the other fields. The typed getters throw TypeException on a mismatched tag, except that
 * integers and strings convert toward each other. getSubValue walks nested property maps along
 * slash-separated paths, while equals, hashCode and toString recurse through lists and maps.
 * Initializing the class runs the native nativeInit, so the native library must already be loaded.
 */
package com.belrito.rest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Variant {

    static {
        // Runs once, on class initialization; Manager's static block loads the library and then
        // constructs a Variant to trigger this.
        nativeInit();
    }

    public final static int TYPE_NULL = 0;
    public final static int TYPE_INTEGER = 1;
    public final static int TYPE_STRING = 2;
    public final static int TYPE_LIST = 3;
    public final static int TYPE_PROPERTY_MAP = 4;

    /**
     * Only the field that matches m_type carries data, and every setter resets the other fields to
     * null or zero.
     */
    private int m_type;
    private long m_intVal;
    private String m_strVal;
    private List<Variant> m_listVal;
    /**
     * Each key maps to a list, so one key can hold several values, and getSubValue picks among
     * them by index.
     */
    private HashMap<String, List<Variant>> m_propMapVal;

    private static native boolean nativeInit();

    public static class TypeException extends Exception {

        private static final long serialVersionUID = 1L;

        public TypeException(String msg) {
            super(msg);
        }
    }

    public Variant() {
        setNull();
    }

    public Variant(long value) {
        setInt(value);
    }

    public Variant(String value) {
        setString(value);
    }

    public Variant(List<Variant> value) {
        setList(value);
    }

    public Variant(HashMap<String, List<Variant>> value) {
        setPropertyMap(value);
    }

    public void setNull() {
        m_type = TYPE_NULL;
        m_intVal = 0;
        m_strVal = null;
        m_listVal = null;
        m_propMapVal = null;
    }

    public void setInt(long value) {
        m_type = TYPE_INTEGER;
        m_intVal = value;
        m_strVal = null;
        m_listVal = null;
        m_propMapVal = null;
    }

    public void setString(String value) {
        m_type = TYPE_STRING;
        m_intVal = 0;
        m_strVal = value;
        m_listVal = null;
        m_propMapVal = null;
    }

    /**
     * Stores the caller's list reference itself, so later changes to that list show through
     * getList.
     */
    public void setList(List<Variant> value) {
        m_type = TYPE_LIST;
        m_intVal = 0;
        m_strVal = null;
        m_listVal = value;
        m_propMapVal = null;
    }

    public void setPropertyMap(HashMap<String, List<Variant>> value) {
        m_type = TYPE_PROPERTY_MAP;
        m_intVal = 0;
        m_strVal = null;
        m_listVal = null;
        m_propMapVal = value;
    }

    public int getType() {
        return m_type;
    }

    /**
     * Returns what getString gives, but yields null instead of throwing for null, list and map
     * variants; a string variant holding null also yields null.
     */
    public String asString() {
        String res = null;
        try {
            res = getString();
        } catch (Exception e) {
        }
        return res;
    }

    public long getInt() throws TypeException {
        // String variants are parsed as base-10 longs: "42" gives 42, while "abc" or a null string
        // fails parsing and falls through to the TypeException below.
        if(m_type == TYPE_STRING){
            try{
                return Long.parseLong(m_strVal, 10);
            }catch(NumberFormatException e){
                // Ignore
            }
        }
        if (m_type != TYPE_INTEGER) {
            throw new TypeException("Wrong variant type");
        }
        return m_intVal;
    }

    public String getString() throws TypeException {
        if (!((m_type == TYPE_STRING) || (m_type == TYPE_INTEGER))) {
            throw new TypeException("Wrong variant type");
        }
        // Integer variants are formatted in decimal, so 42 gives "42".
        return ((m_type == TYPE_STRING) ? (m_strVal) : (Long.toString(m_intVal)));
    }

    public List<Variant> getList() throws TypeException {
        if (m_type != TYPE_LIST) {
            throw new TypeException("Wrong variant type");
        }
        return m_listVal;
    }

    public HashMap<String, List<Variant>> getPropertyMap() throws TypeException {
        if (m_type != TYPE_PROPERTY_MAP) {
            throw new TypeException("Wrong variant type");
        }
        return m_propMapVal;
    }

    public Variant getSubValue(String path) {
        return getSubValue(path, -1);
    }

    /**
     * A type of -1 accepts any value at the end of the path; any other type must match the final
     * value, or null is returned.
     */
    public Variant getSubValue(String path, int type) {

        try {
            // An empty path ends the recursion at the current value.
            if (path == null || path.isEmpty()) {
                if (type == -1 || type == getType()) {
                    return this;
                } else {
                    return null;
                }
            }

            if (getType() != TYPE_PROPERTY_MAP){
                return null;
            }

            String currName, remainingPath;
            boolean toList = false,
                    idxSupported = true;
            // The path is split at its first slash, so "a/b/c" gives currName "a" and
            // remainingPath "b/c". A trailing "a/" leaves an empty remainder, which returns the
            // selected element itself.
            int idx = 0, pos = path.indexOf('/', 0);

            currName = ((pos == -1) ? (path) : (path.substring(0, pos)));

            remainingPath = ((pos == -1) ? ("") : (path.substring(pos + 1)));

            // A leading slash or "//" makes an empty segment, which resolves to null.
            if (currName == null || currName.isEmpty()){
                return null;
            }

            // "name*" selects every value under the key and is allowed only when the caller asks
            // for TYPE_LIST. Setting idx to Integer.MAX_VALUE lets the loop cover the whole list.
            if (currName.charAt(currName.length() - 1) == '*') {
                idx = Integer.MAX_VALUE;
                toList = true;
                idxSupported = (type == TYPE_LIST);
                currName = currName.substring(0, currName.length() - 1);
            } else if (currName.charAt(currName.length() - 1) == ']') {

                // "name[n]" selects the nth value. A missing '[' or a non-integer index gives
                // null, and a plain name keeps idx 0, which is the first value.
                pos = currName.indexOf('[', 0);

                if (pos == -1) {
                    idxSupported = false;
                } else {
                    String idxStr = currName.substring(pos + 1,
                                                        currName.length() - 1);

                    currName = currName.substring(0, pos);

                    try {
                        idx = Integer.parseInt(idxStr);
                    } catch (NumberFormatException _e) {
                        idxSupported = false;
                    }
                }
            }

            if (!idxSupported) {
                return null;
            }

            HashMap<String, List<Variant>> prop = getPropertyMap();

            List<Variant>   list = ((prop == null) ? (null)
                                                : (prop.get(currName))),
                            resList = ((toList) ? (new ArrayList<Variant>())
                                                : (null));
            Variant currVal;

            if ((list == null) || (list.isEmpty())) {
                return null;
            }

            // With a map of {"a": [v0, v1]}, the path "a[1]/b" skips cntr 0 and returns
            // v1.getSubValue("b", type). A negative index never enters the loop, and an index past
            // the end never matches, so both end with null.
            for (int cntr = 0; cntr < list.size() && cntr <= idx; ++cntr) {

                currVal = list.get(cntr);

                if (!toList && (cntr != idx)) {
                    continue;
                }

                if (!toList) {
                    return currVal.getSubValue(remainingPath, type);
                }

                // Wildcard elements are resolved with -1, so values of any type are collected, and
                // elements where the rest of the path fails are skipped.
                if ((currVal =
                            currVal.getSubValue(remainingPath, -1)) != null) {
                    resList.add(currVal);
                }
            }

            // A wildcard that matched nothing gives null rather than an empty list.
            return ((toList) ? ((resList.isEmpty()) ? (null)
                                                : (new Variant(resList)))
                            : (null));

        } catch (TypeException e) {
            return null;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof Variant)) {
            return false;
        }

        Variant other = (Variant) obj;

        // Tags must match, so integer 42 and string "42" are unequal even though getString returns
        // "42" for both.
        if (getType() != other.getType()) {
            return false;
        }

        try {
            switch (m_type) {
            case TYPE_INTEGER:
                return (getInt() == other.getInt());
            case TYPE_STRING:
                // Goes through the null-tolerant helper, so two string variants holding null
                // compare equal.
                return (equals(getString(), other.getString()));
            case TYPE_LIST:
                // List and map equality compare element by element, which recurses back into
                // Variant.equals.
                return (equals(getList(), other.getList()));
            case TYPE_PROPERTY_MAP:
                return (equals(getPropertyMap(), other.getPropertyMap()));
            case TYPE_NULL:
                return true;
            default:
                return false;
            }
        } catch (TypeException e) {
            return false;
        }
    }

    @Override
    public int hashCode() {
    
        // Hashes only the live field, matching what equals compares. For example, integer 5 gives
        // 1 + 527 = 528, then 528 * 31 + 5 = 16373, while a null variant stays at 527.
        int result = m_type + 17 * 31;
        switch (m_type) {
        case TYPE_INTEGER:
            result = result * 31 + Long.valueOf(m_intVal).hashCode();
            break;
        case TYPE_STRING:
            result = result * 31
                    + ((m_strVal == null) ? (0) : (m_strVal.hashCode()));
            break;
        case TYPE_LIST:
            result = result * 31 + ((m_listVal == null) ? (0) : (m_listVal
                    .hashCode()));
            break;
        case TYPE_PROPERTY_MAP:
            result = result * 31 + ((m_propMapVal == null) ? (0) : (m_propMapVal
                    .hashCode()));
            break;
        }
        return result;
    }

    @Override
    public String toString() {
        // Output nests recursively; a list of integer 1 and string "x" prints as
        // (List/(Integer/1); (String/x)).
        StringBuilder sb = new StringBuilder();
        sb.append('(');
        switch (m_type) {
        case TYPE_INTEGER:
            sb.append("Integer/").append(m_intVal);
            break;
        case TYPE_STRING:
            sb.append("String/").append(m_strVal);
            break;
        case TYPE_LIST:
            boolean first = true;
            sb.append("List/");
            for (Variant var : m_listVal) {
                if (!first) {
                    sb.append("; ");
                }
                sb.append(var);
                first = false;
            }
            break;
        case TYPE_PROPERTY_MAP:
            first = true;
            sb.append("PropertyMap/");
            // Every value under every key prints as key=>value, in the HashMap's own iteration
            // order.
            for (Map.Entry<String, List<Variant>> entry : m_propMapVal
                    .entrySet()) {
                for (Variant var : entry.getValue()) {
                    if (!first) {
                        sb.append("; ");
                    }
                    sb.append(entry.getKey()).append("=>").append(var);
                    first = false;
                }
            }
            break;
        case TYPE_NULL:
            sb.append("Null");
            break;
        default:
            sb.append("Invalid");
            break;
        }
        sb.append(')');
        return sb.toString();
    }

    /**
     * Returns true for the same reference or two nulls, false when exactly one side is null, and
     * otherwise defers to obj1.equals.
     */
    private static boolean equals(Object obj1, Object obj2) {
        return (obj1 == obj2) ? (true)
                : ((obj1 == null || obj2 == null) ? (false) : (obj1
                        .equals(obj2)));
    }
}
