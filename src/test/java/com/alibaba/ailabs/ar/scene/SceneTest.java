/*
 * Checks that Scene, given one visible ShowObject at scale 2, turns a tap inside it into the
 * object's goScene action, hands that action out only once, and removes the object from MagicAR
 * when updated with an empty map.
 */
package com.alibaba.ailabs.ar.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.alibaba.aivex.MagicAR;
import com.alibaba.aivex.Platform;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SceneTest {
    @Test
    public void aTapOnAnObjectGivesItsActionOnceAndAnEmptySceneRemovesIt() throws Exception {
        ShowObject image = new ShowObject();
        image.parse(new JSONObject("{\"id\":\"7\",\"name\":\"n\",\"x\":10,\"y\":20,\"z\":0,\"width\":100,\"height\":50,"
                + "\"index\":0,\"zIndex\":0,\"type\":0,\"sourceUrl\":\"\",\"action\":{\"type\":\"goScene\",\"to\":\"2\"}}"));
        Map<String, ShowObject> objects = new HashMap<>();
        objects.put("7", image);
        Scene scene = new Scene();
        scene.updateScene(objects, 2f);
        MagicAR.setObjectVisible("7", true);

        // (150, 60) lies inside the object's box of 10..110 by 20..70, and also inside that box
        // scaled by 2, which is 20..220 by 40..140.
        Platform.actionDown(0, 150, 60);
        Platform.actionUp(0, 150, 60);
        assertEquals("2", scene.getTouchAction().to);
        // getTouchAction consumes the pending action, so the second call returns null.
        assertNull(scene.getTouchAction());
        scene.updateScene(new HashMap<String, ShowObject>(), 1f);
        assertNull(MagicAR.getObject("7"));
    }
}
