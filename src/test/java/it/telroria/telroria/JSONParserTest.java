/*
 * Checks JSONParser.parseJSON, which fills the given list with posts and returns a count. post()
 * builds one post's JSON around the given attachments text.
 */
package it.telroria.telroria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import it.telroria.telroria.TDA.Articolo;
import it.telroria.telroria.Utility.JSONParser;

@RunWith(RobolectricTestRunner.class)
public class JSONParserTest {

    private static String post(int id, String attachments) {
        return "{\"id\":" + id + ",\"title\":\"T" + id + "\",\"content\":\"C\",\"date\":\"2026-12-10 12:00:00\",\"url\":\"u\","
                + "\"comment_count\":4,\"author\":{\"name\":\"A\"},\"attachments\":[" + attachments + "]}";
    }

    @Test
    public void parsesPostsAndImagesOfBothAttachmentKinds() {
        ArrayList<Articolo> articoli = new ArrayList<>();
        // The first attachment has a medium image, whose url is the one expected. The second has
        // no images, so its own url is the one expected.
        String medium = "{\"url\":\"full.png\",\"images\":[{\"medium\":{\"url\":\"medium.png\",\"width\":300,\"height\":200}}]}";
        String plain = "{\"url\":\"file.pdf\",\"images\":[]}";
        int count = JSONParser.parseJSON(articoli, "{\"count\":2,\"posts\":[" + post(7, medium + "," + plain) + "," + post(8, "") + "]}");

        assertEquals(2, count);
        assertEquals(7, articoli.get(0).getId());
        assertEquals(4, articoli.get(0).getCountComments());
        assertEquals(2, articoli.get(0).getImmagini().size());
        assertEquals("medium.png", articoli.get(0).getImmagini().get(0).getURL());
        assertEquals("file.pdf", articoli.get(0).getImmagini().get(1).getURL());
        // A post with an empty attachments array gets an empty list, not null.
        assertTrue(articoli.get(1).getImmagini().isEmpty());
    }

    @Test
    public void badBodyGivesNoPosts() {
        ArrayList<Articolo> articoli = new ArrayList<>();
        // A body that isn't JSON gives 0.
        assertEquals(0, JSONParser.parseJSON(articoli, "Failed to fetch data"));
        // A body without a count key also gives 0 and adds nothing, even though its posts array
        // holds a valid post.
        assertEquals(0, JSONParser.parseJSON(articoli, "{\"posts\":[" + post(1, "") + "]}"));
        assertTrue(articoli.isEmpty());
    }
}
