package com.seltanex.formats;

import com.seltanex.render.DisplayBuffer;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.DisplayFrame;
import com.seltanex.render.MultiBuilder;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.util.MessageBoardDisplayInfo;
import com.seltanex.util.TextReplacer;

import dev.morphia.annotations.Embedded;
import dev.morphia.annotations.Transient;

import java.awt.Rectangle;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * An SfmString whose lines may carry effects. Each line of the text is: its font designator, then
 * optionally '\u000b' and a two-digit graphic number, and '\f' with two digits (flash on and off
 * time in tenths of a second, less one), then the line's text and '\n'. Flashing lines are drawn
 * in one frame and left out of the next.
 */
@Embedded
public class Sfm2String extends SfmString
{
    @Transient
    DisplayFrame[] frames = null;

    public Sfm2String() {}

    public Sfm2String(DataInput in) throws IOException
    {
        super(in);
    }

    public Sfm2String(Sfm2String s)
    {
        super(s);
    }

    public Sfm2String(JsonMessagePage page)
    {
        super(page);
    }

    @Override
    public void write(DataOutput out) throws IOException
    {
        out.writeByte(Message.TYPE_SFM2_STRING);
        out.writeByte(lineCount);
        out.writeUTF(text);
    }

    /** One line split into its font designators, its text and its effects. */
    private static final class Line
    {
        final StringBuilder fonts = new StringBuilder(), body = new StringBuilder();
        boolean flash = false;
        int flashOn, flashOff;
        int graphic = -1;
    }

    /** The lines of the text; the part after the last '\n' is the last element, usually empty. */
    private List<Line> lines()
    {
        List<Line> ret = new ArrayList<Line>();
        for (String s : text.split("\n", -1)) {
            Line l = new Line();
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c >= 1 && c <= 7) {
                    l.fonts.append(c);
                } else if (c == 8 && i + 2 < s.length()) {
                    int end = Math.min(s.length(), i + 3 + Integer.parseInt(s.substring(i + 1, i + 3)));
                    l.fonts.append(s, i, end);
                    i = end - 1;
                } else if (c == 0x0b && i + 2 < s.length()) {
                    l.graphic = Integer.parseInt(s.substring(i + 1, i + 3));
                    i += 2;
                } else if (c == 0x0c && i + 2 < s.length()) {
                    l.flash = true;
                    l.flashOn = s.charAt(i + 1) - '0' + 1;
                    l.flashOff = s.charAt(i + 2) - '0' + 1;
                    i += 2;
                } else {
                    l.body.append(c);
                }
            }
            ret.add(l);
        }
        return ret;
    }

    /** The text without effect codes; with withoutFlashing, flashing lines keep only their fonts. */
    private String plainText(List<Line> lines, boolean withoutFlashing)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lines.size(); i++) {
            Line l = lines.get(i);
            if (i > 0) sb.append('\n');
            sb.append(l.fonts);
            if (!(withoutFlashing && l.flash)) sb.append(l.body);
        }
        return sb.toString();
    }

    @Override
    public LineEffects getLineEffects()
    {
        List<Line> lines = lines();
        boolean[] flash = new boolean[lineCount];
        int[] graphics = new int[lineCount];
        Arrays.fill(graphics, -1);
        for (int i = 0; i < lineCount && i < lines.size(); i++) {
            flash[i] = lines.get(i).flash;
            graphics[i] = lines.get(i).graphic;
        }
        return new LineEffects(flash, graphics);
    }

    @Override
    public void dispose()
    {
        frames = null;
    }

    @Override
    public void invalidateDisplayCaches()
    {
        frames = null;
    }

    /**
     * Without flashing lines there is one frame of displayTime. Otherwise the frames alternate
     * between all lines (the first flashing line's on time) and the other lines only (its off time)
     * until displayTime is used up.
     */
    @Override
    public Iterator<DisplayFrame> frameIterator(int width, int height, int displayTime, DisplayBuffer buffer,
        DisplayFontManager fontManager, OperatingEnvironment env, int drawDelay)
    {
        if (frames == null) {
            List<Line> lines = lines();
            Line flashing = null;
            for (Line l : lines) {
                if (l.flash && flashing == null) flashing = l;
            }
            DisplayFrame on = draw(buffer, plainText(lines, false), env);
            if (flashing == null) {
                on.setDisplayTime(displayTime);
                frames = new DisplayFrame[] { on };
            } else {
                DisplayFrame off = draw(buffer, plainText(lines, true), env);
                on.setDisplayTime(flashing.flashOn * 100);
                off.setDisplayTime(flashing.flashOff * 100);
                int cycles = Math.max(1, displayTime / (on.displayTime + off.displayTime));
                frames = new DisplayFrame[cycles * 2];
                for (int i = 0; i < cycles; i++) {
                    frames[2 * i] = on;
                    frames[2 * i + 1] = off;
                }
            }
        }
        return Arrays.asList(frames).iterator();
    }

    private DisplayFrame draw(DisplayBuffer buffer, String t, OperatingEnvironment env)
    {
        Rectangle[][] cc = env == null ? null : env.getCharacterCells();
        if (cc == null || cc.length == 0 || cc[0].length == 0) {
            buffer.drawFormattedText(lineCount, t);
        } else {
            buffer.drawFormattedText(lineCount, t, cc);
        }
        return new DisplayFrame(buffer.getBuffer(), true);
    }

    @Override
    public String getPrettyText()
    {
        StringBuilder sb = new StringBuilder();
        for (Line l : lines()) {
            if (sb.length() > 0 && l.body.length() > 0) sb.append(" / ");
            sb.append(l.body);
        }
        return sb.toString().trim();
    }

    private static boolean supports(Set<String> tags, String tag)
    {
        return tags == null || tags.isEmpty() || tags.contains(tag);
    }

    /** Lines are joined with [nl]; a flashing line is wrapped in [fltXoY]...[/fl]. Graphics have no MULTI form here. */
    @Override
    public MultiBuilder toMulti(MessageBoardDisplayInfo mbDisplayInfo)
    {
        List<Line> lines = lines();
        if (lines.size() > 1 && lines.get(lines.size() - 1).body.length() == 0) lines.remove(lines.size() - 1);
        Set<String> tags = mbDisplayInfo.getSupportedMultiTags();
        StringBuilder sb = new StringBuilder();
        if (supports(tags, "jl")) sb.append("[jl3]");
        if (supports(tags, "fo")) {
            StringBuilder all = new StringBuilder();
            for (Line l : lines) all.append(l.body.toString().toUpperCase()).append('\n');
            sb.append("[fo").append(getClosestFontMatch(mbDisplayInfo, getFirstFont(), all.toString().trim())).append("]");
        }
        for (int i = 0; i < lines.size(); i++) {
            Line l = lines.get(i);
            if (i > 0) sb.append("[nl]");
            String body = l.body.toString().toUpperCase();
            if (l.flash && supports(tags, "fl")) {
                sb.append("[flt").append(l.flashOn).append("o").append(l.flashOff).append("]").append(body).append("[/fl]");
            } else {
                sb.append(body);
            }
        }
        return new MultiBuilder().add(sb.toString());
    }

    @Override
    public MessageData replaceText(TextReplacer r) throws SensorValueInvalidException
    {
        String newText = r.replace(text);
        if (newText == null) throw new SensorValueInvalidException();
        if (newText == text) return this;
        Sfm2String s = new Sfm2String(this);
        s.text = newText;
        return s;
    }

    @Override
    public void fillOutJsonMessagePage(JsonMessagePage page)
    {
        super.fillOutJsonMessagePage(page);
        page.type = Message.TYPE_SFM2_STRING;
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof Sfm2String)) return false;
        Sfm2String s = (Sfm2String) o;
        return lineCount == s.lineCount && text.equals(s.text);
    }

    @Override
    public int hashCode()
    {
        return super.hashCode();
    }
}

