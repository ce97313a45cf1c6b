/*
 * Feeds ContentXmlParser.parseContentList DIDL-Lite strings and checks the TvContentItem list it
 * returns, in document order with the container first. The inputs are a full list, a list cut off
 * inside an item, and a list with an empty channelNr.
 */
package com.zennolor.ap.hebd.ford.ui.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zennolor.ap.hebd.ford.media.TvContentItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The recorder's content lists (DIDL) read into items: containers, items, their resources and flags. */
@RunWith(RobolectricTestRunner.class)
public class ContentXmlParserTest {

    /**
     * P1 has both a LocalRes and a ContentURI, P2 refers to P1 and carries privateMode 1, and P3
     * has a LocalRes alone, so each item has a different mix of resources.
     */
    private static final String LIST = "<DIDL-Lite xmlns:pxn=\"urn:schemas-panasonic-com:pxn\">"
            + "<container id=\"A1\" parentID=\"0\" editable=\"5\" childCount=\"2\"><title>Trip</title></container>"
            + "<item id=\"P1\" parentID=\"A1\" pxn:ContentSourceType=\"media\">"
            + "<title>Beach</title><LocalRes size=\"10\" protocolInfo=\"http-get:*:image/jpeg:*\">http://rec/local/P1.jpg</LocalRes>"
            + "<ContentURI size=\"20\" protocolInfo=\"http-get:*:image/jpeg:*\">http://rec/P1.jpg</ContentURI></item>"
            + "<item id=\"P2\" parentID=\"A1\" refID=\"P1\"><title>Hill</title><res protocolInfo=\"http-get:*:image/jpeg:*\">http://rec/P2.jpg</res>"
            + "<privateMode>1</privateMode></item>"
            + "<item id=\"P3\" parentID=\"A1\"><title>Lake</title><LocalRes protocolInfo=\"http-get:*:image/jpeg:*\">http://rec/local/P3.jpg</LocalRes></item>"
            + "</DIDL-Lite>";

    @Test
    public void containersAndItemsAreReadWithTheirResourcesAndFlags() {
        List<TvContentItem> items = ContentXmlParser.parseContentList(LIST);
        assertEquals(4, items.size());
        TvContentItem album = items.get(0);
        assertEquals("Trip", album.getTitle());
        // The album's storage id comes back as its childCount of 2, and the three flags below are
        // what the parser makes of editable="5".
        assertEquals("2", album.getStorageId());
        assertTrue(album.isLocked());
        assertTrue(album.isCopyProtected());
        assertFalse(album.isTimeLimited());

        TvContentItem beach = items.get(1);
        // With both tags, only one resource is kept and the ContentURI is the one played; P3, with
        // a LocalRes alone, keeps its local URL.
        assertEquals(1, beach.getResources().size());
        assertEquals("http://rec/P1.jpg", beach.getPlayableResource().getUrl());
        TvContentItem hill = items.get(2);
        // P2's refID comes back as its format name, and this item, marked privateMode 1, has no
        // playable resource.
        assertEquals("P1", hill.getFormatName());
        assertNull(hill.getPlayableResource());
        assertEquals("http://rec/local/P3.jpg", items.get(3).getResources().get(0).getUrl());
    }

    @Test
    public void aBrokenListKeepsTheItemsReadBeforeTheFault() {
        List<TvContentItem> items = ContentXmlParser.parseContentList(
                "<DIDL-Lite><item id=\"P1\"><title>Beach</title></item><item id=\"P2\"><title>Hi");
        // The second item stops inside its title, so only the complete first item is returned and
        // nothing is thrown.
        assertEquals(1, items.size());
        assertEquals("Beach", items.get(0).getTitle());
    }

    @Test
    public void anItemWithAnEmptyChannelNumberIsReadWithTheOthers() {
        List<TvContentItem> items = ContentXmlParser.parseContentList(
                "<DIDL-Lite><item id=\"P1\"><title>Beach</title><channelNr></channelNr></item><item id=\"P2\"><title>Hill</title></item></DIDL-Lite>");
        // An empty channelNr drops neither its own item nor the items after it.
        assertEquals(2, items.size());
        assertEquals("Hill", items.get(1).getTitle());
    }
}
