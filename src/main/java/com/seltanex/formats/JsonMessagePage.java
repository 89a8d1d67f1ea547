/*
 * JSON form of one message page: type holds one of the TYPE_ constants below and decides which
 * payload field is filled; for TYPE_IMAGE, Image.fillOutJsonMessagePage fills image.
 */
package com.seltanex.formats;

public class JsonMessagePage {
        public static final int TYPE_STATIC_STRING = 0;
        public static final int TYPE_DYNAMIC_STRING = 1;
        public static final int TYPE_MULTI_STRING = 2;
        public static final int TYPE_IMAGE = 3;
        public static final int TYPE_LONG_STRING = 4;
        public static final int TYPE_SFM_STRING = 5;
        public static final int TYPE_SCROLL_STRING = 6;
        public static final int TYPE_SFM2_STRING = 7;

        public double displayTime;
        public int transitionEffect;

        public int type;

        public String text;
        /**
         * Image's JSON constructor reads this field without a null check.
         */
        public JsonMessagePageImage image;
        public JsonMessagePageSfm2Data sfmData;
}
