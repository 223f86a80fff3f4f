/*
 * Checks that updating a TrackLoop with an empty array of track results does not count as the
 * first successful 2D tracking.
 */
package com.alibaba.ailabs.ar.core;

import static org.junit.Assert.assertFalse;

import com.alibaba.ailabs.ar.result.track.TrackResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackLoopTest {
    @Test
    public void anEmptyTrackResultIsNoFirstTrack() {
        TrackLoop loop = new TrackLoop(null, "target/cache");
        loop.updateTrackResult(new TrackResult[0]);
        assertFalse(loop.is2DFirstTrackingSuccess());
    }
}
