/*
 * Checks the game's resource reader and text table: opening an archive by name lets entries be
 * read by id, each read sets a format code that getMimeType turns into a type, and text ids map to
 * strings.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Game's resource reader: an archive is a folder, an entry's ending gives its format. */
public class ResourceTest {

    @Test
    public void entryEndingGivesTheFormatAndMissingEntriesAreNull() throws Exception {
        Game.openArchive("sounds");
        // Entry 37 of "sounds" must be a WAV, whose bytes start with the RIFF tag checked below.
        byte[] wav = Game.readResource(37);
        assertEquals(1, Game.resourceFormat);
        assertEquals("audio/x-wav", Game.getMimeType(Game.resourceFormat));
        assertArrayEquals("RIFF".getBytes("US-ASCII"), new byte[] {wav[0], wav[1], wav[2], wav[3]});
        // An id with no entry gives null instead of throwing.
        assertNull(Game.readResource(56));
        Game.openArchive("sprites");
        // The format code follows the latest read, so a read from another archive replaces the
        // sound's code.
        Game.readResource(41);
        assertEquals(0, Game.resourceFormat);
        assertNotEquals("audio/x-wav", Game.getMimeType(Game.resourceFormat));
    }

    @Test
    public void textTableGivesEachEntryAndEmptyForAnUnknownId() {
        assertEquals("READY", Game.getText(1));
        assertEquals("(hint)", Game.getText(2683));
        // An id with no text gives the empty string, not null.
        assertEquals("", Game.getText(2682));
    }
}
