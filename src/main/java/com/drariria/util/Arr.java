/*
 * Static helpers for arrays and lists: concatenating and joining arrays, parsing string elements
 * into numeric arrays, removing duplicates, moving a list element, and pulling one column out of a
 * table. The numeric converters return null for the whole result when an element fails to parse,
 * rather than a partial array.
 */
package com.drariria.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class Arr {
    /**
     * Placeholder map value in distinct, where only the keys matter.
     */
    private static final Object VALUE = new Object();

    /**
     * The result has a's runtime component type, so an element of b that this type cannot hold
     * makes System.arraycopy throw ArrayStoreException.
     */
    public static final Object[] contact(Object[] a, Object[] b) {
        Object[] re = (Object[]) Array.newInstance(a.getClass().getComponentType(), a.length + b.length);
        System.arraycopy(a, 0, re, 0, a.length);
        System.arraycopy(b, 0, re, a.length, b.length);
        return re;
    }

    /**
     * The separator goes only between elements: {"a","b"} with "," gives "a,b", and an empty array
     * gives an empty string.
     */
    public static final String join(String[] a, String b) {
        int len = a.length;
        StringBuilder re = new StringBuilder(300);

        for (int i = 0; i < len; ++i) {
            if (i != 0) {
                re.append(b);
            }

            re.append(a[i]);
        }

        return re.toString();
    }

    public static final String[] contact(String[] a, String[] b) {
        String[] re = (String[]) Array.newInstance(a.getClass().getComponentType(), a.length + b.length);
        System.arraycopy(a, 0, re, 0, a.length);
        System.arraycopy(b, 0, re, a.length, b.length);
        return re;
    }

    /**
     * Each element is cast to String first, so a non-string element throws ClassCastException
     * instead of giving null.
     */
    public static final float[] toFloatArray(Object[] obj) {
        int len = obj.length;
        float[] re = new float[len];

        try {
            for (int i = 0; i < len; ++i) {
                re[i] = Float.parseFloat((String) obj[i]);
            }

            return re;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static final double[] toDoubleArray(Object[] obj) {
        int len = obj.length;
        double[] re = new double[len];

        try {
            for (int i = 0; i < len; ++i) {
                re[i] = Double.parseDouble((String) obj[i]);
            }

            return re;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Decimals such as "1.5", values outside int range and null elements all raise
     * NumberFormatException, so the whole result is null.
     */
    public static final int[] toIntArray(String[] obj) {
        int[] arr = new int[obj.length];

        try {
            for (int i = 0; i < arr.length; ++i) {
                arr[i] = Integer.parseInt(obj[i]);
            }

            return arr;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static final String[] toStringArray(Object[] obj) {
        String[] arr = new String[obj.length];

        for (int i = 0; i < arr.length; ++i) {
            if (obj[i] == null) {
                arr[i] = "";
            } else {
                arr[i] = obj[i].toString();
            }
        }

        return arr;
    }

    /**
     * Keeps the first occurrence of each value in input order: {"a","b","a"} gives {"a","b"}.
     */
    public static final String[] distinct(String[] obj) {
        Map map = Factory.newHashMap();
        ArrayList list = new ArrayList();

        for (int i = 0; i < obj.length; ++i) {
            if (!map.containsKey(obj[i])) {
                map.put(obj[i], VALUE);
                list.add(obj[i]);
            }
        }

        String[] arr = new String[list.size()];
        list.toArray(arr);
        return arr;
    }

    /**
     * dis must have at least src.length slots. It is filled from index 0 and returned.
     */
    public static final Object[] cloneArray(Object[] src, Object[] dis) {
        System.arraycopy(src, 0, dis, 0, src.length);
        return dis;
    }

    /**
     * Shifts the elements between src and des by one and stores the moved element at des. A
     * negative des counts from the end (−1 is the last), a too-large des is clamped to the last
     * index, and a des still negative after that leaves the list unchanged. src is read before any
     * check, so an invalid src throws. Example: [a,b,c,d] with src 1 and des 3 becomes [a,c,d,b].
     */
    public static final void move(List list, int src, int des) {
        int len = list.size();
        Object o = list.get(src);
        if (des < 0) {
            des = len + des;
        }

        if (des >= 0 && len != 0) {
            if (des >= len) {
                des = len - 1;
            }

            int i;
            if (src < des) {
                for (i = src; i < des; ++i) {
                    list.set(i, list.get(i + 1));
                }

                list.set(des, o);
            } else if (src > des) {
                for (i = src; i > des; --i) {
                    list.set(i, list.get(i - 1));
                }

                list.set(des, o);
            }

        }
    }

    /**
     * Every row must have an element at index, or ArrayIndexOutOfBoundsException is thrown.
     */
    public static final String[] getColumn(String[][] obj, int index) {
        int size = obj.length;
        String[] re = new String[size];

        for (int i = 0; i < size; ++i) {
            re[i] = obj[i][index];
        }

        return re;
    }
}
