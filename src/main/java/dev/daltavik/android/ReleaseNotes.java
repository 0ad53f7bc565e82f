/*
 * Reads a release's Markdown notes into blocks the release page draws: headings, paragraphs,
 * bulleted and numbered list items with their nesting, and pictures (Markdown images or HTML img
 * tags). Inline bold, italic, code and links become spans over the block's text with the markup
 * taken out.
 */
package dev.daltavik.android;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ReleaseNotes {
    private ReleaseNotes() {}

    /** What a block is. */
    enum Kind { HEADING, PARAGRAPH, BULLET, NUMBER, IMAGE }

    /** An inline style. */
    enum Style { BOLD, ITALIC, CODE, LINK }

    /** A styled range of a block's text. */
    static final class Span {
        final int start, end;
        final Style style;
        /** The target of a link, else null. */
        final String url;

        Span(int start, int end, Style style, String url) {
            this.start = start;
            this.end = end;
            this.style = style;
            this.url = url;
        }
    }

    /** One block of the notes. */
    static final class Block {
        final Kind kind;
        /** The text without markup; an image's alt text. */
        final String text;
        /** A numbered item's marker as written, "1." or "2)"; else "". */
        final String label;
        /** A heading's level 1..6, a list item's nesting depth from 0. */
        final int level;
        final List<Span> spans;
        /** An image's address, else null. */
        final String url;

        Block(Kind kind, String text, String label, int level, List<Span> spans, String url) {
            this.kind = kind;
            this.text = text;
            this.label = label;
            this.level = level;
            this.spans = spans;
            this.url = url;
        }
    }

    private static final Pattern HEADING = Pattern.compile("(#{1,6})\\s+(.*?)(?:\\s+#+)?\\s*");
    private static final Pattern BULLET = Pattern.compile("([ \\t]*)[-*+]\\s+(.*)");
    private static final Pattern NUMBER = Pattern.compile("([ \\t]*)(\\d{1,9}[.)])\\s+(.*)");
    /** A line that is only a Markdown image, with an optional title after the address. */
    private static final Pattern IMAGE = Pattern.compile("\\s*!\\[([^\\]]*)]\\(\\s*(\\S+?)(?:\\s+\"[^\"]*\")?\\s*\\)\\s*");
    private static final Pattern IMG_TAG = Pattern.compile("\\s*<img\\s[^>]*>\\s*", Pattern.CASE_INSENSITIVE);

    /** The blocks of the notes in order; none for null. */
    static List<Block> parse(String markdown) {
        List<Block> out = new ArrayList<>();
        if (markdown == null) return out;
        // Lines of one paragraph, joined with spaces when the paragraph ends.
        StringBuilder para = new StringBuilder();
        for (String raw : markdown.split("\n", -1)) {
            String line = raw.endsWith("\r") ? raw.substring(0, raw.length() - 1) : raw;
            Matcher m;
            Block b = null;
            if ((m = HEADING.matcher(line.trim())).matches()) {
                b = inline(Kind.HEADING, m.group(2), "", m.group(1).length());
            } else if ((m = IMAGE.matcher(line)).matches()) {
                b = new Block(Kind.IMAGE, m.group(1).trim(), "", 0, new ArrayList<>(), m.group(2));
            } else if (IMG_TAG.matcher(line).matches()) {
                String src = attribute(line, "src");
                if (src != null) {
                    String alt = attribute(line, "alt");
                    b = new Block(Kind.IMAGE, alt == null ? "" : alt.trim(), "", 0, new ArrayList<>(), src);
                }
            } else if ((m = BULLET.matcher(line)).matches()) {
                b = inline(Kind.BULLET, m.group(2), "", indent(m.group(1)) / 2);
            } else if ((m = NUMBER.matcher(line)).matches()) {
                b = inline(Kind.NUMBER, m.group(3), m.group(2), indent(m.group(1)) / 2);
            }
            // A blank line or any block line ends the paragraph before it.
            if (b != null || line.trim().isEmpty()) {
                if (para.length() > 0) out.add(inline(Kind.PARAGRAPH, para.toString(), "", 0));
                para.setLength(0);
                if (b != null) out.add(b);
            } else {
                para.append(para.length() > 0 ? " " : "").append(line.trim());
            }
        }
        if (para.length() > 0) out.add(inline(Kind.PARAGRAPH, para.toString(), "", 0));
        return out;
    }

    /** Columns of leading white space, a tab counting four. */
    private static int indent(String lead) {
        int n = 0;
        for (char c : lead.toCharArray()) n += c == '\t' ? 4 : 1;
        return n;
    }

    /** The value of an HTML attribute in double or single quotes, or null. */
    private static String attribute(String tag, String name) {
        Matcher m = Pattern.compile("\\s" + name + "\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')",
                Pattern.CASE_INSENSITIVE).matcher(tag);
        if (!m.find()) return null;
        return m.group(1) != null ? m.group(1) : m.group(2);
    }

    /** A block whose text has its inline markup turned into spans. */
    private static Block inline(Kind kind, String source, String label, int level) {
        StringBuilder text = new StringBuilder();
        List<Span> spans = new ArrayList<>();
        inline(source.trim(), text, spans);
        return new Block(kind, text.toString(), label, level, spans, null);
    }

    /**
     * Appends s to out without its markup, adding a span per styled run: `code`, **bold** or
     * __bold__, *italic* or _italic_, [text](address), and a backslash before a literal mark.
     * A mark with no closing one stays as text.
     */
    private static void inline(String s, StringBuilder out, List<Span> spans) {
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            int start = out.length();
            if (c == '\\' && i + 1 < s.length() && "\\`*_[]()#!<>-+.".indexOf(s.charAt(i + 1)) >= 0) {
                out.append(s.charAt(i + 1));
                i += 2;
                continue;
            }
            if (c == '`') {
                int close = s.indexOf('`', i + 1);
                if (close > i + 1) {
                    out.append(s, i + 1, close);
                    spans.add(new Span(start, out.length(), Style.CODE, null));
                    i = close + 1;
                    continue;
                }
            } else if ((c == '*' || c == '_') && s.startsWith("" + c + c, i)) {
                int close = s.indexOf("" + c + c, i + 2);
                if (close > i + 2) {
                    inline(s.substring(i + 2, close), out, spans);
                    spans.add(new Span(start, out.length(), Style.BOLD, null));
                    i = close + 2;
                    continue;
                }
            } else if ((c == '*' || c == '_') && i + 1 < s.length() && !Character.isWhitespace(s.charAt(i + 1))
                    // an underscore inside a word, as in file_name, is no mark
                    && (c == '*' || i == 0 || !Character.isLetterOrDigit(s.charAt(i - 1)))) {
                int close = s.indexOf(c, i + 1);
                if (close > i + 1 && !Character.isWhitespace(s.charAt(close - 1))) {
                    inline(s.substring(i + 1, close), out, spans);
                    spans.add(new Span(start, out.length(), Style.ITALIC, null));
                    i = close + 1;
                    continue;
                }
            } else if (c == '[') {
                int mid = s.indexOf(']', i + 1), close = mid < 0 || !s.startsWith("](", mid) ? -1 : s.indexOf(')', mid + 2);
                if (close > 0) {
                    inline(s.substring(i + 1, mid), out, spans);
                    spans.add(new Span(start, out.length(), Style.LINK, s.substring(mid + 2, close).trim()));
                    i = close + 1;
                    continue;
                }
            }
            out.append(c);
            i++;
        }
    }
}
