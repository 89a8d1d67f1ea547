package com.seltanex.formats;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Message data that is one text (a DynamicString or a ScrollingText): it goes on the wire and into
 * JSON as its type and the text, and equals data of its own class with the same text.
 */
public abstract class TextMessageData extends MessageData
{
    String text;

    TextMessageData() {}

    TextMessageData(String text)
    {
        this.text = text;
    }

    /** The page type (Message.TYPE_...) of this data. */
    abstract int type();

    public void write(DataOutput out) throws IOException
    {
        out.writeByte(type());
        out.writeUTF(text);
    }

    public final String getText() { return text; }
    public final String getTitle() { return text; }
    public String toString() { return text; }
    public String getPrettyText() { return text; }
    public String renderingProblem() { return null; }

    protected boolean containsText()
    {
        return !"".equals(text);
    }

    public void fillOutJsonMessagePage(JsonMessagePage page)
    {
        page.type = type();
        page.text = text;
    }

    public boolean equals(Object o)
    {
        return o != null && o.getClass() == getClass() && text.equals(((TextMessageData) o).text);
    }

    public int hashCode()
    {
        return text.hashCode();
    }
}
