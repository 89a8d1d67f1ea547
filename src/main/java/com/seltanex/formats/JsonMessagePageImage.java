/*
 * JSON form of an image page, written by Image.fillOutJsonMessagePage and read back by Image's
 * JSON constructor.
 */
package com.seltanex.formats;

import java.util.List;

public class JsonMessagePageImage {
        public int width;
        public int height;
        public int bitsPerPixel;
        public int bitsPerColor;

        /**
         * Row-major, at index row*width+column; at 1 bit per pixel 0 is black and any positive
         * value is white.
         */
        public int[] pxData; // one int per pixel
        public List<JsonTextArea> textAreas;

        public static final class JsonTextArea {
            public int topLeftX;
            public int topLeftY;
            public int width;
            public int height;
            public String text;
        }
}
