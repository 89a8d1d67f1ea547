/*
 * JSON payload for TYPE_SFM2_STRING pages: font names, text lines and per-line effects held as
 * plain lists.
 */
package com.seltanex.formats;

import java.util.List;

public class JsonMessagePageSfm2Data {
        public List<String> fonts;

        public List<String> lines;
        public List<MessagePageLineEffect> effects;

        /**
         * Effect for one line: an optional flash with on and off times in deciseconds, and a
         * graphic code that defaults to GRAPHIC_NONE.
         */
        public static final class MessagePageLineEffect {
            public boolean flash = false;
            public int flashOnDeciseconds;
            public int flashOffDeciseconds;
            public int graphic = GRAPHIC_NONE;

            /**
             * This -1 is the same no-graphic value that LineEffects.usesEffects skips.
             */
            public static final int GRAPHIC_NONE = -1;
            public static final int GRAPHIC_LEFT_STATIC_ARROW = 0;
            public static final int GRAPHIC_RIGHT_STATIC_ARROW = 1;
            public static final int GRAPHIC_LEFT_ANIMATED_ARROW = 2;
            public static final int GRAPHIC_RIGHT_ANIMATED_ARROW = 3;
            public static final int GRAPHIC_LEFT_ANIMATED_CHEVRON = 4;
            public static final int GRAPHIC_RIGHT_ANIMATED_CHEVRON = 5;
        }
}
