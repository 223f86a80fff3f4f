/*
 * Sends JPEG camera crops through DetectRequest to an in-process CloudServer and checks the
 * answers. A 2D card must be found at full and at half size, with a smaller scale when farther
 * off, and a 3D object must be found with its label and box. Random noise must give no match, and
 * a wrong secret must give error 25. Each test starts the server with a known key and secret,
 * registers the same pair with ArApplication and points TopCommonHelper at the server; the @After
 * step stops the server and clears the pair.
 */
package com.alibaba.ailabs.ar.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.ailabs.ar.activity.ArApplication;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Random;

import javax.imageio.ImageIO;

import cloud.CloudServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DetectRequestTest {
    private CloudServer server;

    @Before
    public void start() throws Exception {
        server = new CloudServer(CloudServer.DEFAULT_DATA, "test-key", "test-secret").start(0);
        ArApplication.init("test-key", "test-secret", "online");
        TopCommonHelper.getInstance().setTopEntry(5);
        TopCommonHelper.getInstance().KEY_TOP_URL = server.topUrl();
    }

    @After
    public void stop() {
        server.stop();
        // Empty key and secret, so later tests do not sign their requests with this pair.
        ArApplication.init("", "", "online");
    }

    /** A 240x320 camera crop showing the picture at the size given, centred on grey. */
    private static byte[] crop(String picture, float size) throws Exception {
        // A 240x320 portrait image, the size of every crop sent.
        BufferedImage image = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(128, 128, 128));
        g.fillRect(0, 0, 240, 320);
        if (picture != null) {
            // At size 0.5, w = 120 and h = 160, drawn at (60, 80), so the picture fills the middle
            // quarter of the area.
            int w = Math.round(240 * size), h = Math.round(320 * size);
            // The path is relative to the working directory, so the tests must run from the
            // project root.
            g.drawImage(ImageIO.read(new File("stubs/cloud/refs/" + picture + ".png")), (240 - w) / 2, (320 - h) / 2, w, h, null);
        } else {
            // The fixed seed 7 makes the noise, and so the no-match answer, the same on each run;
            // 4x4 blocks give texture with no reference picture in it.
            Random random = new Random(7);
            for (int y = 0; y < 320; y += 4) {
                for (int x = 0; x < 240; x += 4) {
                    g.setColor(new Color(random.nextInt(256), random.nextInt(256), random.nextInt(256)));
                    g.fillRect(x, y, 4, 4);
                }
            }
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    private static JSONObject detect(byte[] jpeg) throws Exception {
        DetectRequest request = new DetectRequest();
        request.img_data = jpeg;
        request.cached_targets = "";
        // doPost returns the response body, which holds either detect_response.result or
        // error_response.
        return new JSONObject(request.doPost());
    }

    @Test
    public void recognisesEachTargetAndItsDistance() throws Exception {
        JSONObject a = detect(crop("card_a", 1f)).getJSONObject("detect_response").getJSONObject("result");
        assertEquals("card_a", a.getString("name"));
        // The server reports width as the reference picture's own width, not as a measure of the
        // crop.
        assertEquals(240, a.getInt("width"));
        // The server prints scale with two decimals, so a tolerance of 0.01 absorbs the rounding.
        assertEquals(1.0, a.getDouble("scale"), 0.01);

        JSONObject far = detect(crop("card_a", 0.5f)).getJSONObject("detect_response").getJSONObject("result");
        assertEquals("card_a", far.getString("name"));
        assertTrue(far.getDouble("scale") < a.getDouble("scale"));

        JSONObject object = detect(crop("tmjl", 0.8f)).getJSONObject("detect_response").getJSONObject("result");
        assertEquals("3d", object.getString("kind"));
        assertEquals("tmjl", object.getString("label"));
        // left is the box's left edge in crop pixels: at size 0.8 the picture is 192 wide, and
        // (240 - 192) / 2 = 24.
        assertEquals(24, object.getInt("left"));
    }

    @Test
    public void refusesAWrongSecretAndFindsNothingInNoise() throws Exception {
        assertFalse(detect(crop(null, 0)).getJSONObject("detect_response").getJSONObject("result").getBoolean("matched"));
        ArApplication.init("test-key", "wrong-secret", "online");
        TopCommonHelper.getInstance().KEY_TOP_URL = server.topUrl();
        // The app key still matches, so the server passes its key check and refuses the signature
        // with code 25; a wrong key would give 29.
        assertEquals(25, detect(crop("card_a", 1f)).getJSONObject("error_response").getInt("code"));
    }
}
