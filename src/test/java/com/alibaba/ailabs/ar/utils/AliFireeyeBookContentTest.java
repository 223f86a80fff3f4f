/*
 * Checks AliFireeyeBookContent paging. The cover and first audio come from the result object.
 * switchNext and switchPrev move one page and return null past either end, and an empty item is
 * skipped. A new initBookContent replaces the previous book's pages.
 */
package com.alibaba.ailabs.ar.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AliFireeyeBookContentTest {
    @Test
    public void pagesFromTheFirstToTheLastThenStopsAndANewBookHasOnlyItsOwn() throws Exception {
        AliFireeyeBookContent book = new AliFireeyeBookContent();
        book.initBookContent(new JSONObject("{\"result\":{\"bookImageUrl\":\"cover.png\",\"bookName\":\"B\","
                + "\"currentIndex\":\"0\",\"bookItems\":[{\"index\":\"1\",\"audioUrl\":\"a1\"},{},"
                + "{\"index\":\"2\",\"audioUrl\":\"a2\"},{\"index\":\"3\",\"audioUrl\":\"a3\"}]}}"));
        assertEquals("cover.png", book.getBookCover());
        assertEquals("a1", book.getCurrentAudio());
        assertEquals("a2", book.switchNext());
        assertEquals("a3", book.switchNext());
        // switchNext returns null at the last page, and the following switchPrev returns a2, so
        // the failed step did not move past a3.
        assertNull(book.switchNext());
        assertEquals("a2", book.switchPrev());
        assertEquals("a1", book.switchPrev());
        assertNull(book.switchPrev());

        // currentIndex 1 with one page gives current audio b1 and no next page, so nothing of the
        // first book remains.
        book.initBookContent(new JSONObject("{\"result\":{\"currentIndex\":\"1\",\"bookItems\":[{\"index\":\"1\",\"audioUrl\":\"b1\"}]}}"));
        assertEquals("b1", book.getCurrentAudio());
        assertNull(book.switchNext());

        // Without currentIndex, the current audio is still the first item.
        book.initBookContent(new JSONObject("{\"result\":{\"bookItems\":[{\"index\":\"1\",\"audioUrl\":\"c1\"}]}}"));
        assertEquals("c1", book.getCurrentAudio());
    }
}
