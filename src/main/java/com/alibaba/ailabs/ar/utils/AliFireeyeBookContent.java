/*
 * Holds one book's metadata and pages, read from a JSON reply, and steps through the pages one at
 * a time. initBookContent fills two maps keyed by the page index string: one maps to the audio URL
 * and one to the left and right image URLs. It also sets a 1-based current index. goToNextIndex
 * and goToLastIndex move that index between 1 and the image map's size, and switchNext and
 * switchPrev return the audio at the new index, or null when no move happens.
 */
package com.alibaba.ailabs.ar.utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AliFireeyeBookContent {
    private static final String TAG = AliFireeyeBookContent.class.getSimpleName();

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built object.
     */
    private static volatile AliFireeyeBookContent instance = null;
    private Map<String, String> indexImage;
    private Map<String, String> indexAudio;

    private String bookCover = null;
    private String bookName = null;
    private String markerId = null;
    /**
     * Pages are numbered from 1; the value is 0 only before a book is loaded.
     */
    private int currentIndex = 0;

    public static AliFireeyeBookContent getInstance() {
        if (instance == null) {
            synchronized (AliFireeyeBookContent.class) {
                if (instance == null) {
                    instance = new AliFireeyeBookContent();
                }
            }
        }
        return instance;
    }

    public AliFireeyeBookContent() {
        this.indexImage = new HashMap<String, String>(20);
        this.indexAudio = new HashMap<String, String>(20);
    }

    /**
     * A null argument or a missing "result" changes nothing. A new book's items replace the
     * earlier book's in the maps.
     */
    public void initBookContent(JSONObject jsonObject) {
        if (jsonObject != null) {
            try {
                JSONObject resultObj = jsonObject.optJSONObject("result");
                if (resultObj != null) {
                    bookCover = resultObj.optString("bookImageUrl");
                    bookName = resultObj.optString("bookName");
                    markerId = resultObj.optString("markerId");
                    indexImage.clear();
                    indexAudio.clear();
                    // optInt reads the index given as a string or a number, and gives 0 for a
                    // missing or unreadable one.
                    currentIndex = resultObj.optInt("currentIndex");
                    // A 0 index, whether given or missing, becomes 1, so the first page is the
                    // default.
                    currentIndex = currentIndex == 0 ? currentIndex + 1 : currentIndex;
                    JSONArray bookitems = resultObj.optJSONArray("bookItems");
                    if (bookitems != null) {
                        int size = bookitems.length();
                        for (int i = 0; i < size; i++) {
                            // Empty item objects are skipped. A non-object element makes
                            // getJSONObject throw, which ends the loop and keeps the items parsed
                            // so far.
                            if (bookitems.getJSONObject(i).length() != 0) {
                                parseItem(bookitems.getJSONObject(i));
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    public void parseItem(JSONObject obj) {

        String audio = obj.optString("audioUrl");
        String imageLeft = obj.optString("imgLeft");
        String imageRight = obj.optString("imgRight");
        // The index is kept as a string so it matches the Integer.toString key used by
        // getCurrentAudio. Items sharing an index overwrite each other, so the map size counts
        // distinct indexes.
        String index = obj.optString("index");

        indexAudio.put(index, audio);
        // Both image URLs are stored in one value, separated by ';'.
        indexImage.put(index, imageLeft + ";" + imageRight);

        ArLog.d(TAG, "parseItem: index " + index);
        ArLog.d(TAG, "parseItem: audio " + audio);
        ArLog.d(TAG, "parseItem: leftimage " + imageLeft);
        ArLog.d(TAG, "parseItem: rightimage " + imageRight);

    }

    public boolean goToNextIndex() {
        boolean ret = true;
        // The last page is taken to equal the number of distinct indexes. For example, with five
        // pages the index can move from 1 up to 5 and no further.
        if (currentIndex == indexImage.size()) {
            ret = false;
        } else {
            currentIndex++;
            ArLog.d(TAG, "goToNextIndex: parse " + currentIndex + "/" + indexImage.size());
        }
        return ret;
    }

    public boolean goToLastIndex() {
        boolean ret = true;
        // Page 1 is the first page and 0 is the unloaded state, so neither can move back.
        if (currentIndex == 0 || currentIndex == 1) {
            ret = false;
        } else {
            currentIndex--;
            ArLog.d(TAG, "goToLastIndex: parse " + currentIndex + "/" + indexImage.size());
        }
        return ret;
    }

    public String switchNext() {
        // A null result comes both from the end of the book and from a page that has no audio
        // entry.
        return goToNextIndex() ? getCurrentAudio() : null;
    }

    public String switchPrev() {
        return goToLastIndex() ? getCurrentAudio() : null;
    }

    public String getCurrentAudio() {
        // The int index is turned into its decimal string to match the keys that parseItem stored.
        return indexAudio.get(Integer.toString(currentIndex));
    }

    public String getBookCover() {
        return bookCover;
    }

    public String getBookName() {
        return bookName;
    }

}
