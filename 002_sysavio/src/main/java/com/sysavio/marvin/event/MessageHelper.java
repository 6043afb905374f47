/*
 * Converts lists of numbers to and from the bracketed text that List.toString produces, such as
 * "[4, 7]". The reading methods accept only that format, and null passes through unchanged in both
 * directions.
 */
package com.sysavio.marvin.event;

import java.util.ArrayList;
import java.util.List;

public class MessageHelper
{
    public static String marshallList(List<Long> list)
    {
        if (list == null)
            return null;

        return list.toString();
    }

    public static List<Integer> unmarshallListInts(String string)
    {
        if (string == null)
            return null;

        List<Integer> list = new ArrayList<Integer>();
        // Brackets are stripped and the text split on comma-space, so "[4, 7]" gives "4" and "7",
        // while "4,7" stays one unparsable part.
        String[] longs = string.replaceAll("\\[|\\]", "").split(", ");

        // One bad part makes the whole result null, never a partial list.
        try {
            for (String str : longs) {
                list.add(Integer.parseInt(str));
            }
        } catch(NumberFormatException nfe) {
            //NOTE: write something here if you need to recover from formatting errors
            return null;
        }

        return list;
    }

    public static List<Long> unmarshallList(String string)
    {
        if (string == null)
            return null;

        List<Long> list = new ArrayList<Long>();
        // Same parsing as above, but each part is read as a long.
        String[] longs = string.replaceAll("\\[|\\]", "").split(", ");

        try {
            for (String str : longs) {
                list.add(Long.parseLong(str));
            }
        } catch(NumberFormatException nfe) {
            //NOTE: write something here if you need to recover from formatting errors
            return null;
        }

        return list;
    }
}
