/*
 * Checks the rules Cheats applies to cheat files for one title and one build. Unparsable text is
 * refused with that text in the message, and so is a file named for a build outside the given set
 * or not named for a build. A second import for the same build keeps the existing cheats and adds
 * only new names. The test then reads build ids out of a build string and exports a zip, which is
 * refused when read for another title or taken with a build set that lacks BUILD.
 */
package dev.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules cheat files are taken by: builds, refusals, merging. (The job runs in SettingsPageTest.) */
@RunWith(RobolectricTestRunner.class)
public class CheatsTest {
    /**
     * T is the title id and BUILD the 16-hex-digit build the cheat files are named after.
     */
    static final String T = "0100000000010000";
    static final String BUILD = "0123456789ABCDEF";
    /**
     * One cheat section and one master block, the shape a valid cheat file has here.
     */
    static final byte[] FILE = "[Inf Health]\n04000000 00112233 00000063\n\n{Master}\n580F0000 01234567\n"
            .getBytes(StandardCharsets.UTF_8);

    @Test
    public void refusalsNameWhatIsWrong() throws IOException {
        File folder = CheatsUi.folder(NxApp.app, T);
        // The builds the title accepts; an import must name one of them.
        Set<String> two = Set.of(BUILD, "FEDCBA9876543210");
        IOException e = assertThrows(IOException.class,
                () -> Cheats.importFile(folder, "hello\n".getBytes(StandardCharsets.UTF_8), BUILD + ".txt", two));
        // The refusal quotes the text it could not read, so a user sees what was wrong.
        assertTrue(e.getMessage().contains("hello"));
        // A well-formed file named for a build outside the set is still refused.
        assertThrows(IOException.class, () -> Cheats.importFile(folder, FILE, "1111111111111111.txt", two));
        assertThrows(IOException.class, () -> Cheats.importFile(folder, FILE, "cheats.txt", two));
        // a second file for the same build adds its new cheats and keeps the old
        Cheats.importFile(folder, FILE, BUILD + ".txt", two);
        // [Speed] is new, while [Inf Health] repeats with another value; the merge keeps the first
        // file's 00112233 and drops 00000002.
        File f = Cheats.importFile(folder, "[Speed]\n04000000 00000000 00000001\n[Inf Health]\n04000000 00000000 00000002\n"
                .getBytes(StandardCharsets.UTF_8), BUILD + ".txt", two);
        String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        assertTrue(text.contains("[Speed]") && text.contains("00112233"));
        assertFalse(text.contains("00000002"));

        // Only the main build comes back, upper-cased from its lower-case spelling and cut to its
        // first 16 hex digits.
        assertEquals(Set.of(BUILD), Cheats.builds16("main=" + BUILD.toLowerCase() + "00112233 rtld=FFFFFFFFFFFFFFFF00"));
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        Cheats.exportZip(zip, T, BUILD, folder, true, Set.of());
        // A zip exported for T is refused when read for another title id.
        assertThrows(IOException.class, () -> Cheats.readZip(new ByteArrayInputStream(zip.toByteArray()),
                "0100000000020000", two));
        // The zip read for T still holds BUILD's file, so taking it into a set of only
        // FEDCBA9876543210 is refused.
        assertThrows(IOException.class, () -> Cheats.takeZip(folder,
                Cheats.readZip(new ByteArrayInputStream(zip.toByteArray()), T, two), Set.of("FEDCBA9876543210")));
    }
}
