/*
 * JSON form of a message annotation, whose type holds one of the TYPE_ constants below.
 */
package com.seltanex.formats;

public class JsonMessageAnnotation {
        public static final int TYPE_FLASHING_BEACONS = 0;
        public static final int TYPE_PAGE_FLASH = 1;

        public int type;
}
