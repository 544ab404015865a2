/*
 * Serialises a pattern to digits, with cell (row, column) written as row*3+column+1; a stroke down
 * the left column, (0,0),(1,0),(2,0), gives "147".
 */
package org.syvarel.hybridx.views.lockpattern;

import java.util.List;

/**
 * Conversions of lock patterns.
 */
public class PatternUtils {

    /**
     * One digit per cell in drawing order, the cells numbered 1 to 9 row by row.
     */
    public static String patternToString(List<LockPatternView.Cell> pattern) {
        StringBuilder sb = new StringBuilder();
        for (LockPatternView.Cell cell : pattern) {
            sb.append(cell.row * 3 + cell.column + 1);
        }
        return sb.toString();
    }
}
