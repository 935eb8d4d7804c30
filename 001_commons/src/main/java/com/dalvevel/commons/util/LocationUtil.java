package com.dalvevel.commons.util;

public class LocationUtil 
{
    
    /**
     * Lists the integer part of coord, then coord+1..coord+howMany, then coord-1..coord-howMany,
     * with a trailing space; e.g. 12.5, 1 gives "12 13 11 ".
     */
    public static String formatCoord(double coord, int howMany)
    {
        howMany++;
        
        StringBuffer buffer = new StringBuffer();
        
        String c = String.valueOf(coord);
        buffer.append(c.substring(0, c.indexOf(".")));
        buffer.append(" ");
        
        for (int i=1; i<howMany; i++)
        {
            c = String.valueOf(coord+i);
            buffer.append(c.substring(0, c.indexOf(".")));
            buffer.append(" ");
        }
        
        for (int i=1; i<howMany; i++)
        {
            c = String.valueOf(coord-i);
            buffer.append(c.substring(0, c.indexOf(".")));
            buffer.append(" ");
        }
        
        String result = buffer.toString();
        // Minus signs become 'm', so -1.5 appears as "m1".
        result = result.replace('-', 'm');
        
        return result;
    }
}
