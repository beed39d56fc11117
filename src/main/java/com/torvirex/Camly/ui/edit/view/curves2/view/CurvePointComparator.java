/*
 * Orders curve points by ascending x; null sorts before any non-null point, and equal x values or
 * the same reference compare as 0.
 */
package com.torvirex.Camly.ui.edit.view.curves2.view;

import java.util.Comparator;

public class CurvePointComparator implements Comparator<CurvePoint>
{
    @Override
    public int compare(CurvePoint lhs, CurvePoint rhs)
    {
        int result = 0;
        
        // If both arguments are null or the same object, the result stays 0. Collections.sort is
        // stable, so points with equal x keep their insertion order.
        if (lhs != rhs && (lhs != null || rhs != null))
        {
            if (lhs == null && rhs != null)
            {
                result = -1;
            }
            else if (lhs != null && rhs == null)
            {
                result = 1;
            }
            else if (lhs.x > rhs.x)
            {
                result = 1;
            }
            else if (lhs.x < rhs.x)
            {
                result = -1;
            }
        }
        
        return result;
    }
}
