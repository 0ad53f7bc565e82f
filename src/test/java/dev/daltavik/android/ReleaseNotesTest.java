/*
 * Parses a Markdown sample with ReleaseNotes.parse and compares one rendered line per block with
 * the expected list.
 */
package dev.daltavik.android;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Release notes in the Markdown the release page draws. */
public class ReleaseNotesTest {
    static String show(ReleaseNotes.Block b) {
        StringBuilder s = new StringBuilder(b.kind + "" + b.level + " " + b.label + "|" + b.text);
        for (ReleaseNotes.Span sp : b.spans)
            s.append(" ").append(sp.style).append("=").append(b.text, sp.start, sp.end).append(sp.url != null ? "->" + sp.url : "");
        return s.append(b.url != null ? " @" + b.url : "").toString();
    }

    @Test
    public void blocksAndInlineStylesComeOutWithoutTheirMarks() {
        List<String> got = new ArrayList<>();
        // Lines are joined with CRLF, so no text may keep a stray carriage return.
        for (ReleaseNotes.Block b : ReleaseNotes.parse(String.join("\r\n",
                "## What's new ##", "",
                "With **bold**, *italic*, `co_de` and a [link](https://example.org/),",
                "one paragraph over two lines; file_name_here stays.", "",
                "- first", "  - nested **deep**", "* second", "",
                "1. one", "12) twelve", "",
                "![Home](https://raw.githubusercontent.com/o/r/main/a.png)",
                "<img width=\"80\" alt='Settings' src=\"https://x.test/b.png\">",
                "A *mark with no end")))
            got.add(show(b));
        // The heading loses its trailing hashes, and the two lines merge with one space.
        // Underscores inside words stay literal, and a two-space indent gives level 1. The label
        // keeps "." or ")", both image forms give IMAGE with the alt text, and an unclosed "*"
        // stays as written.
        assertEquals(List.of(
                "HEADING2 |What's new",
                "PARAGRAPH0 |With bold, italic, co_de and a link, one paragraph over two lines; file_name_here stays."
                        + " BOLD=bold ITALIC=italic CODE=co_de LINK=link->https://example.org/",
                "BULLET0 |first", "BULLET1 |nested deep BOLD=deep", "BULLET0 |second",
                "NUMBER0 1.|one", "NUMBER0 12)|twelve",
                "IMAGE0 |Home @https://raw.githubusercontent.com/o/r/main/a.png",
                "IMAGE0 |Settings @https://x.test/b.png",
                "PARAGRAPH0 |A *mark with no end"), got);
    }
}
