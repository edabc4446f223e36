/*
 * Turns a native SQL pattern into text by substituting call arguments. The constructor parses the
 * pattern once into an array of sections: literal strings, Integer argument indexes and bracketed
 * Parameter groups. getSQL optionally runs the ParamFilter over the arguments, then joins the
 * sections.
 */
package com.evdedex.sql;

import com.drariria.util.Search;

import java.util.ArrayList;

class DefaultFunctionAdapter implements FunctionAdapter
{
    /**
     * Each element is a String copied as is, an Integer naming one argument, or a Parameter that
     * wraps one or more arguments.
     */
    private final Object[] sections;// 三种类型
    
    private final ParamFilter filter;

    public DefaultFunctionAdapter(String pattern, ParamFilter filter)
    {
        this.filter= filter;
        String[] array = Search.splitKey(pattern, '[', ']');

        ArrayList<Object> list = new ArrayList<Object>();
        // Holds the last brace index read, not the largest, so a "." group refers to the arguments
        // after the most recent numbered one.
        int max = 0;
        for (int i = 0; i < array.length; i++)
        {
            if (!array[i].equals(""))
            {
                String[] arr = Search.splitKey(array[i], '{', '}');
                // Even pieces lie outside brackets: inside them, even brace pieces are literal
                // text and odd ones are argument indexes.
                if (i % 2 == 0)
                {
                    for (int j = 0; j < arr.length; j++)
                    {
                        if (j % 2 == 0)
                            list.add(arr[j]);
                        else
                            list.add(max = Integer.valueOf(arr[j]));
                    }
                } else
                {
                    // Inside brackets the brace pieces are prefix, id and suffix. "." becomes
                    // -(max + 1); after index 0 that is -1, meaning every argument from 1 on.
                    int id= arr[1].equals(".") ? -(max + 1) : Integer
                            .parseInt(arr[1]);
                    list.add(new Parameter(id, arr[0], arr[2]));
                }
            }
        }
        sections = list.toArray();
    }

    @Override
    public String getSQL(String name, String[] args)
    {
        if( filter!= null ) {
            // The filter runs before substitution, so any change it makes to args appears in the
            // result.
            filter.doFilter(args);
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < sections.length; i++)
        {
            Object o = sections[i];
            // Plain indexes are read without a bounds check, so args must be long enough for every
            // Integer section.
            if (o instanceof Integer)
                sb.append(args[((Integer) o).intValue()]);
            else if (o instanceof Parameter)
                sb.append(((Parameter) o).getString(args));
            else
                sb.append(o);
        }
        return sb.toString();
    }

    private static final class Parameter
    {
        final String prefix;

        final String suffix;

        final int id;

        Parameter(int id, String prefix, String suffix)
        {
            this.id = id;
            this.prefix = prefix;
            this.suffix = suffix;
        }

        String getString(String[] args)
        {
            // For a negative id this is the start index. With id -1, prefix ", " and args
            // {"a","b","c"}, the result is ", b, c".
            int i = Math.abs(id);
            // A group whose argument is missing contributes nothing instead of failing.
            if (i >= args.length)
                return "";
            else if (id < 0)
            {
                StringBuffer sb = new StringBuffer();
                for (; i < args.length; i++)
                {
                    sb.append(prefix).append(args[i]).append(suffix);
                }
                return sb.toString();
            } else
                return prefix + args[id] + suffix;
        }
    }
}
