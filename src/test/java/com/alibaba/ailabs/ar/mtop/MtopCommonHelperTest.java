/*
 * Fetches a book's play list through MtopCommonHelper from an in-process CloudServer, feeds it to
 * AliFireeyeBookContent, and then checks that an unknown marker gives the failure message.
 * Mtop.gateway is pointed at the server before init. The playList helper blocks on a latch until
 * one callback fires and leaves that callback's argument in answer.
 */
package com.alibaba.ailabs.ar.mtop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.alibaba.ailabs.ar.utils.AliFireeyeBookContent;

import java.lang.ref.WeakReference;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import cloud.CloudServer;
import mtopsdk.mtop.intf.Mtop;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MtopCommonHelperTest {
    /**
     * Set by whichever callback fires: a JSONObject on success or the message string on failure.
     * The latch countdown makes the write visible to the waiting test thread.
     */
    private final Object[] answer = new Object[1];

    private void playList(String marker) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        MtopCommonHelper.getInstance().getPlayList(marker, new MtopCommonHelper.OnComResponseListener() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                answer[0] = jsonObject;
                done.countDown();
            }

            @Override
            public void onFailure(String errMsg) {
                answer[0] = errMsg;
                done.countDown();
            }
        });
        // If neither callback arrives within 10 s, the test fails instead of hanging.
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void fetchesABooksPlayListAndFailsForAnUnknownMarker() throws Exception {
        // Port 0 picks a free port; the finally block stops the server even when an assertion
        // fails.
        CloudServer server = new CloudServer(CloudServer.DEFAULT_DATA, "k", "s").start(0);
        try {
            Mtop.gateway = server.mtopUrl();
            MtopCommonHelper.getInstance().init(new WeakReference<Context>(RuntimeEnvironment.getApplication()), "online");

            playList("SN_book1");
            AliFireeyeBookContent book = new AliFireeyeBookContent();
            book.initBookContent((JSONObject) answer[0]);
            // The server replaces ${base} in its book data with its own address, so the cover and
            // audio urls point at its /content/ path.
            assertEquals(server.url() + "/content/book_cover.png", book.getBookCover());
            assertEquals("小熊的一天", book.getBookName());
            assertEquals(server.url() + "/content/page1.wav", book.getCurrentAudio());

            playList("SN_unknown");
            // For an unknown marker, the server's ret entry is a code, "::", then a message, and
            // the listener is expected to receive only the message part.
            assertEquals("未找到绘本", answer[0]);
        } finally {
            server.stop();
        }
    }
}
