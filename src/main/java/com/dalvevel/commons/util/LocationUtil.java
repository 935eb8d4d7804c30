/*
 * Turns a coordinate into a space-separated string of whole-number parts: its own, then coord+1 up
 * to coord+howMany, then coord-1 down to coord-howMany, with every minus sign written as 'm'.
 */
package com.dalvevel.commons.util;

import java.math.BigDecimal;

public class LocationUtil 
{
    
    public static String formatCoord(double coord, int howMany)
    {
        // Raised by one so both loops run i from 1 to the original howMany; e.g. 12.34 with 2
        // gives "12 13 14 11 10 ".
        howMany++;
        
        StringBuffer buffer = new StringBuffer();
        
        // The plain form keeps the '.' near zero, where String.valueOf writes 1.0E-4.
        String c = BigDecimal.valueOf(coord).toPlainString();
        buffer.append(c.substring(0, c.indexOf(".")));
        buffer.append(" ");
        
        for (int i=1; i<howMany; i++)
        {
            c = BigDecimal.valueOf(coord+i).toPlainString();
            buffer.append(c.substring(0, c.indexOf(".")));
            buffer.append(" ");
        }
        
        for (int i=1; i<howMany; i++)
        {
            c = BigDecimal.valueOf(coord-i).toPlainString();
            buffer.append(c.substring(0, c.indexOf(".")));
            buffer.append(" ");
        }
        
        String result = buffer.toString();
        result = result.replace('-', 'm');
        
        return result;
    }
}
