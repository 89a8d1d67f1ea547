package com.seltanex.formats;

import com.seltanex.render.OperatingEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parsed MULTI text (NTCIP 1203 markup). parseString returns a ROOT node whose children are the
 * PAGE nodes ([np] starts a new page); a page's children are TEXT and TAG nodes in text order.
 * [[, ]] and [hcN] become text. A TAG node holds the tag's lower-case name (a closing tag keeps
 * its '/', e.g. "/fl"), the raw parameter text after the name and the numbers found in it:
 * [flt5o3] is name "fl", value "t5o3", args {5, 3}; [cf255,0,0] is "cf", "255,0,0", {255, 0, 0};
 * [nl] is "nl", "", {}. Errors throw IllegalArgumentException("MULTI code position text"), with
 * the codes of NTCIP's multiSyntaxError (1 other, 3 unsupported tag, 4 unsupported tag value).
 */
public final class MultiNode
{
    public static final int ROOT = 0, PAGE = 1, TEXT = 2, TAG = 3;

    /** The tags parseString accepts. */
    public static final String[] TAGS = { "/fl", "/sc", "nl", "np", "jl", "jp", "fo", "fl", "pt", "cf", "cb", "pb",
        "sc", "tr", "cr", "mv", "hc", "g", "f" };

    public final int type;
    /** Tag name (TAG only). */
    public final String name;
    /** The text of a TEXT node, or a TAG's parameters. */
    public final String value;
    /** The numbers in a TAG's parameters, in order. */
    public final int[] args;
    /** Index in the MULTI string where this node starts. */
    public final int position;
    public final List<MultiNode> children = new ArrayList<MultiNode>();
    /** Set on the root by adjustForSinglePageIfThereIsOnlyOnePage when the text has one page. */
    public boolean singlePage = false;

    private MultiNode(int type, String name, String value, int[] args, int position)
    {
        this.type = type;
        this.name = name;
        this.value = value;
        this.args = args;
        this.position = position;
    }

    public static MultiNode parseString(OperatingEnvironment env, String multi)
    {
        MultiNode root = new MultiNode(ROOT, null, "", new int[0], 0);
        MultiNode page = new MultiNode(PAGE, null, "", new int[0], 0);
        root.children.add(page);
        StringBuilder text = new StringBuilder();
        int textStart = 0;
        int i = 0;
        while (i < multi.length()) {
            char c = multi.charAt(i);
            if ((c == '[' || c == ']') && i + 1 < multi.length() && multi.charAt(i + 1) == c) {
                if (text.length() == 0) textStart = i;
                text.append(c);
                i += 2;
                continue;
            }
            if (c == ']') throw error(1, i, "unmatched ]");
            if (c != '[') {
                if (text.length() == 0) textStart = i;
                text.append(c);
                i++;
                continue;
            }
            int end = multi.indexOf(']', i);
            if (end < 0) throw error(1, i, "unterminated tag");
            String tag = multi.substring(i + 1, end).toLowerCase();
            String tagName = tagName(tag);
            String param = tag.substring(tagName.length());
            if (tagName.equals("hc")) {
                try {
                    if (text.length() == 0) textStart = i;
                    text.append((char) Integer.parseInt(param, 16));
                } catch (NumberFormatException ex) {
                    throw error(4, i, "bad value in [" + tag + "]");
                }
                i = end + 1;
                continue;
            }
            if (tagName.isEmpty()) throw error(3, i, "unsupported tag [" + tag + "]");
            int[] args = numbers(param);
            if ((tagName.equals("jl") && args.length > 0 && (args[0] < 1 || args[0] > 5))
                || (tagName.equals("jp") && args.length > 0 && (args[0] < 1 || args[0] > 4))) {
                throw error(4, i, "unsupported value in [" + tag + "]");
            }
            if (text.length() > 0) {
                page.children.add(new MultiNode(TEXT, null, text.toString(), new int[0], textStart));
                text.setLength(0);
            }
            if (tagName.equals("np")) {
                page = new MultiNode(PAGE, null, "", new int[0], end + 1);
                root.children.add(page);
            } else {
                page.children.add(new MultiNode(TAG, tagName, param, args, i));
            }
            i = end + 1;
        }
        if (text.length() > 0) page.children.add(new MultiNode(TEXT, null, text.toString(), new int[0], textStart));
        return root;
    }

    /** Marks the root as single-page when there is one page: it is shown steadily, with no off time between repeats. */
    public void adjustForSinglePageIfThereIsOnlyOnePage()
    {
        singlePage = (type == ROOT && children.size() == 1);
    }

    /** The PAGE nodes of a root. */
    public List<MultiNode> getPages()
    {
        return children;
    }

    public boolean isTag(String tagName)
    {
        return type == TAG && name.equals(tagName);
    }

    /** The n-th number of a tag, or def when it has fewer. */
    public int arg(int n, int def)
    {
        return n < args.length ? args[n] : def;
    }

    /** The tag name that tag starts with: a closing or two-letter tag first, then "g" or "f"; "" if none. */
    private static String tagName(String tag)
    {
        for (String t : TAGS) {
            if (t.length() > 1 && tag.startsWith(t)) return t;
        }
        return tag.startsWith("g") || tag.startsWith("f") ? tag.substring(0, 1) : "";
    }

    /** The runs of digits in a tag's parameters. */
    private static int[] numbers(String param)
    {
        ArrayList<Integer> found = new ArrayList<Integer>();
        Matcher m = DIGITS.matcher(param);
        while (m.find()) {
            try {
                found.add(Integer.parseInt(m.group()));
            } catch (NumberFormatException ex) {
                found.add(Integer.MAX_VALUE);
            }
        }
        int[] ret = new int[found.size()];
        for (int k = 0; k < ret.length; k++) ret[k] = found.get(k);
        return ret;
    }

    private static final Pattern DIGITS = Pattern.compile("\\d+");

    private static IllegalArgumentException error(int code, int position, String text)
    {
        return new IllegalArgumentException("MULTI " + code + " " + position + " " + text);
    }

    @Override
    public String toString()
    {
        switch (type) {
        case TEXT: return value;
        case TAG: return "[" + name + value + "]";
        default: return (type == ROOT ? "root" : "page") + children;
        }
    }
}
