/*
 * Plain JSON holder for a whole message: its title, ordered pages and annotations.
 */
package com.seltanex.formats;

import java.util.List;

public class JsonMessage {
    public String title;
    public List<JsonMessagePage> pages;
    public List<JsonMessageAnnotation> annotations;
}
