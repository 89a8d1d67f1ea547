/*
 * Holds per-line flashing flags and graphic codes for a message, with a shared empty instance;
 * usesEffects reports whether any line actually flashes or shows a graphic.
 */
package com.seltanex.formats;

import com.seltanex.util.Utilities;

public class LineEffects {
    public int lineCount;

    // Optional and could be null or partially populated.
    public boolean[] flashing;
    public int[] graphics;

    public LineEffects(boolean[] flash, int[] graph) {
        // lineCount follows the flash array only, -1 when it is null; the length of graph is not
        // checked against it.
        lineCount = flash != null ? flash.length : -1;
        flashing = flash;
        graphics = graph;
    }

    // Check through the flashing and graphics arrays and see if any of them have
    // data other than no flashing or no graphic (-1).
    public boolean usesEffects() {
        // A null array counts as having no effects, so NO_LINE_EFFECTS always reports false.
        if ( flashing != null ) {
            for ( boolean f : flashing ) {
                if ( f ) {
                    return true;
                }
            }
        }

        if ( graphics != null ) {
            for ( int g : graphics ) {
                if ( g != -1 ) {
                    return true;
                }
            }
        }

        return false;
    }

    public String toString() {
        // This is an identity check, so a separate instance built from two nulls prints "{-1 []
        // []}" instead.
        if ( this == NO_LINE_EFFECTS ) {
            return ("NO_LINE_EFFECTS");

        } else {
            // A negative lineCount means flashing is null, so that branch prints empty brackets
            // without reading either array.
            if ( lineCount >= 0 ) {
                return ("{" + lineCount + " [" + Utilities.join(",", flashing) + "] " + "[" + Utilities.join(", ", graphics) + "]}");
            } else {
                return ("{" + lineCount + " [] []}");
            }
        }
    }

    // Empty static data that represents no flashing or graphics at all.
    // Always use these attributes when you can.
    public static LineEffects NO_LINE_EFFECTS = new LineEffects(null, null);
}
