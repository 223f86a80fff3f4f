/*
 * Parses a target's JSON with two scenes through TargetObject. It checks the header fields, that
 * the first scene is current, that items lacking the fields the item helper supplies are dropped,
 * and how action type strings map to numbers. Switching to an unknown scene id must give no
 * objects.
 */
package com.alibaba.ailabs.ar.target;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.ailabs.ar.scene.ShowObject;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TargetObjectTest {
    /**
     * Builds an item with every field the parser is tested with; the action is left out when null,
     * as it is for item 4.
     */
    private static String item(String id, int type, String action) {
        return "{\"id\":\"" + id + "\",\"name\":\"n" + id + "\",\"x\":1,\"y\":2,\"z\":0,\"width\":30,"
                + "\"height\":40,\"index\":0,\"zIndex\":1,\"type\":" + type + ",\"sourceUrl\":\"s" + id + "\""
                + (action == null ? "" : ",\"action\":" + action) + "}";
    }

    @Test
    public void parsesScenesItemsAndActionsSkippingMalformedItems() throws Exception {
        String json = "{\"targetName\":\"A\",\"alwaysShow\":true,\"width\":640,\"height\":480,\"scenes\":["
                + "{\"sceneId\":\"s1\",\"sceneName\":\"one\",\"items\":["
                + item("1", 0, "{\"type\":\"goScene\",\"to\":\"s2\"}") + ","
                + item("2", 4, "{\"type\":\"openUrl\",\"to\":\"www.example.com\"}") + ","
                + "{},{\"id\":\"3\",\"name\":\"no position\"}]},"
                + "{\"sceneId\":\"s2\",\"sceneName\":\"two\",\"items\":[" + item("4", 1, null) + "]}]}";
        TargetObject target = new TargetObject("?");
        target.setJsonObject(new JSONObject(json), 1, 1);
        target.parseScene();

        assertEquals("A", target.targetName);
        assertTrue(target.alwaysShow);
        assertEquals(640, target.width);
        assertEquals("s1", target.getCurrentSceneID());
        Map<String, ShowObject> objects = target.getCurrentShowObjects();
        // Only items 1 and 2 of scene s1's four entries remain.
        assertEquals(2, objects.size());
        // goScene is expected to become action type 11 and openUrl to become 12; item 4, with no
        // action, gets type 0.
        assertEquals(11, objects.get("1").getAction().type);
        assertEquals("s2", objects.get("1").getAction().to);
        assertEquals(12, objects.get("2").getAction().type);
        assertEquals(30f, objects.get("1").getWidth(), 0f);
        assertFalse(objects.containsKey("3"));

        target.updateCurrentSceneID("s2");
        // Item type 1 is expected to map to ShowObject.TYPE_OBJECT_VIDEO.
        assertEquals(ShowObject.TYPE_OBJECT_VIDEO, target.getCurrentShowObjects().get("4").type);
        assertEquals(0, target.getCurrentShowObjects().get("4").getAction().type);
        target.updateCurrentSceneID("none");
        assertNull(target.getCurrentShowObjects());
    }
}
