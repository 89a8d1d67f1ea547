package com.seltanex.formats;

import static org.junit.jupiter.api.Assertions.*;

import com.seltanex.render.DisplayFont;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.LocalDisplayFontManager;
import com.seltanex.util.GsonFactory;
import com.seltanex.util.MessageBoardDisplayInfo;
import com.seltanex.util.SignPanelDescription;
import com.seltanex.util.TextDoesNotFitOnDisplayException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Set;

import org.junit.jupiter.api.Test;

class MessageFormatsTest
{
    static final LocalDisplayFontManager FONTS = new LocalDisplayFontManager(null, "allFonts.txt");

    /** A sign of the given size that takes every MULTI tag and the shipped fonts. */
    static MessageBoardDisplayInfo sign(int width, int height)
    {
        return new MessageBoardDisplayInfo() {
            public String[] getFontList() { return new String[0]; }
            public DisplayFont getFont(String name) { return FONTS.getFont(name); }
            public DisplayFont getSolartechFont(String name) { return FONTS.getFont(name); }
            public DisplayFontManager getUnitDisplayFontManager() { return FONTS; }
            public SignPanelDescription getSignPanelDescription(int index) { return new SignPanelDescription(width, height); }
            public Set<String> getSupportedMultiTags() { return null; }
        };
    }

    static SequenceBuffer sample()
    {
        SequenceBuffer inner = new SequenceBuffer("inner");
        inner.addStage(new Message(new ScrollingText("MOVING"), "", 3000));
        SequenceBuffer b = new SequenceBuffer("sample");
        b.addStage(new Message(new MultiString("[jl2]ONE[np]TWO"), "multi", 2000), 2000, 0,
            new Annotation[] { new PageFlashAnnotation(Annotation.TYPE_PAGE_FLASH, 500, 250) });
        b.addStage(new Message(new StaticString("three"), "", 1500), 1500, 1);
        b.addStage(new Message(new DynamicString("<Radar>"), "", 1000), 1000, 0);
        b.addStage(new Message(new Sfm2String(sfm2Page()), "", 2500), 2500, 0);
        b.addStage(new NestedSequence(inner), 3000, 0);
        b.addAnnotations(new Annotation[] { new FlashingBeaconsAnnotation(), new PageFlashAnnotation(Annotation.TYPE_PAGE_FLASH, 400, 300) });
        return b;
    }

    static JsonMessagePage sfm2Page()
    {
        JsonMessagePage p = new JsonMessagePage();
        p.sfmData = new JsonMessagePageSfm2Data();
        p.sfmData.fonts = java.util.Arrays.asList("7pxPlain", "7pxPlain");
        p.sfmData.lines = java.util.Arrays.asList("SLOW", "DOWN");
        JsonMessagePageSfm2Data.MessagePageLineEffect flash = new JsonMessagePageSfm2Data.MessagePageLineEffect();
        flash.flash = true;
        flash.flashOnDeciseconds = 5;
        flash.flashOffDeciseconds = 3;
        p.sfmData.effects = java.util.Arrays.asList(new JsonMessagePageSfm2Data.MessagePageLineEffect(), flash);
        return p;
    }

    @Test
    void writtenSequenceReadsBackEqual() throws Exception
    {
        SequenceBuffer b = sample();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        b.write(new DataOutputStream(bytes), 1);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        assertEquals(1, in.readUnsignedByte());
        NestedSequence back = new NestedSequence(in);
        assertEquals(-1, in.read());

        assertEquals(back, b);
        assertEquals(b, back);
        assertEquals(new PageFlashAnnotation(Annotation.TYPE_PAGE_FLASH, 500, 250), back.getStages()[0].getAnnotations()[0]);
        assertNotEquals(new PageFlashAnnotation(Annotation.TYPE_PAGE_FLASH, 500, 251), back.getStages()[0].getAnnotations()[0]);
        assertTrue(back.getAnnotations()[0] instanceof FlashingBeaconsAnnotation);
        assertSame(back.getDataBlocks()[1], back.getStages()[1].getTarget());
        LineEffects effects = ((Sfm2String) ((Message) back.getDataBlocks()[3]).getData()).getLineEffects();
        assertArrayEquals(new boolean[] { false, true }, effects.flashing);
    }

    @Test
    void exportsToMulti() throws Exception
    {
        SequenceBuffer b = new SequenceBuffer("m");
        b.addStage(new Message(new MultiString("[jl2]ONE"), "", 2000));
        b.addStage(new Message(new StaticString("two | three"), "", 2000));
        NestedSequence n = new NestedSequence(b);
        String multi = n.toMulti(sign(60, 16)).toString();
        assertTrue(multi.matches("\\[jl2\\]ONE\\[np\\]\\[jl3\\]\\[fo\\d+\\]TWO\\[np\\]\\[fo\\d+\\]THREE"), multi);

        String sfm2 = new Message(new Sfm2String(sfm2Page())).toMulti(sign(60, 16)).toString();
        assertTrue(sfm2.matches("\\[jl3\\]\\[fo\\d+\\]SLOW\\[nl\\]\\[flt5o3\\]DOWN\\[/fl\\]"), sfm2);

        Message tooLong = new Message(new StaticString("this text is far too long for a sign this small"));
        assertThrows(TextDoesNotFitOnDisplayException.class, () -> tooLong.toMulti(sign(20, 7)));
    }

    @Test
    void exportsToJson()
    {
        String json = GsonFactory.getDefaultInstance().toJson(sample().toJsonMessage());
        JsonMessage m = GsonFactory.getDefaultInstance().fromJson(json, JsonMessage.class);

        assertEquals("sample", m.title);
        assertEquals(5, m.pages.size());
        assertEquals(Message.TYPE_MULTI_STRING, m.pages.get(0).type);
        assertEquals("[jl2]ONE[np]TWO", m.pages.get(0).text);
        assertEquals(2.0, m.pages.get(0).displayTime);
        assertEquals(1, m.pages.get(1).transitionEffect);
        assertEquals(Message.TYPE_DYNAMIC_STRING, m.pages.get(2).type);
        assertEquals(Message.TYPE_SFM2_STRING, m.pages.get(3).type);
        assertEquals(Message.TYPE_SCROLL_STRING, m.pages.get(4).type);
        assertEquals(JsonMessageAnnotation.TYPE_FLASHING_BEACONS, m.annotations.get(0).type);
        assertEquals(JsonMessageAnnotation.TYPE_PAGE_FLASH, m.annotations.get(1).type);

        NestedSequence back = new NestedSequence(m);
        assertEquals("three", back.getStages()[1].getTarget().getMessageText());
        assertEquals(new Sfm2String(sfm2Page()), ((Message) back.getDataBlocks()[3]).getData());
    }

    @Test
    void sfmStringsWithAFontOnEveryLineExportToMultiWithoutFontCodes() throws Exception
    {
        String d = SfmString.calculateFontDesignator("7pxPlain");
        String multi = new Message(new SfmString(2, d + "SLOW\n" + d + "DOWN\n")).toMulti(sign(60, 16)).toString();
        assertTrue(multi.matches("\\[jl3\\]\\[fo\\d+\\]SLOW\\[nl\\]DOWN"), multi);

        String blankFirst = new Message(new SfmString(2, d + "\nDOWN\n")).toMulti(sign(60, 16)).toString();
        assertTrue(blankFirst.matches("\\[jl3\\]\\[fo\\d+\\]\\[nl\\]DOWN"), blankFirst);
    }

    @Test
    void replacedTextKeepsEachPagesAnnotationsAndAnInvalidSensorValueIsRefused() throws Exception
    {
        SequenceBuffer b = sample();
        PageFlashAnnotation flash = new PageFlashAnnotation(Annotation.TYPE_PAGE_FLASH, 500, 250);
        for (Sequence original : new Sequence[] { b, new NestedSequence(b) })
        {
            Sequence replaced = original.replaceText(t -> t.equals("three") ? "four" : t);
            assertEquals("four", replaced.getStages()[1].getTarget().getMessageText());
            assertArrayEquals(new Annotation[] { flash }, replaced.getStages()[0].getAnnotations());
        }
        assertThrows(SensorValueInvalidException.class, () -> b.replaceText(t -> t.contains("SLOW") ? null : t));
    }
}
