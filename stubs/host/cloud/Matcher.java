/*
 * Part of the cloud stand-in server (stands in for the cloud recognition service): finds which
 * reference picture a camera crop shows, and at what zoom, by comparing small grey signatures.
 */
package cloud;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.List;

public class Matcher {
    /** Side of the square grey signature. */
    static final int SIDE = 16;
    /** How far the camera may be from the picture: the picture's size in the crop, 1 = it just fits. */
    static final float[] ZOOMS = {0.4f, 0.5f, 0.6f, 0.8f, 1f, 1.25f, 1.6f, 2f, 2.5f};
    /** Lowest correlation of two signatures that still counts as the same picture. */
    static final double THRESHOLD = 0.85;

    /** A reference picture: a 2D target or a 3D object. */
    public static class Reference {
        final String name;
        final boolean object3d;
        final BufferedImage image;

        Reference(String name, boolean object3d, BufferedImage image) {
            this.name = name;
            this.object3d = object3d;
            this.image = image;
        }
    }

    /** The best match: which picture, at what zoom, and where it lies in the crop. */
    public static class Match {
        Reference reference;
        float zoom;
        double score;
        int left, top, right, bottom;
    }

    /** The best match of the crop among the references, or null when none comes near enough. */
    static Match match(BufferedImage crop, List<Reference> references) {
        double[] query = signature(crop);
        if (query == null) {
            return null;
        }
        Color background = borderMean(crop);
        Match best = null;
        for (Reference reference : references) {
            for (float zoom : ZOOMS) {
                int[] box = new int[4];
                double[] expected = signature(view(reference.image, crop.getWidth(), crop.getHeight(), zoom, background, box));
                double score = expected == null ? -1 : correlation(query, expected);
                if (score >= THRESHOLD && (best == null || score > best.score)) {
                    best = new Match();
                    best.reference = reference;
                    best.zoom = zoom;
                    best.score = score;
                    best.left = Math.max(0, box[0]);
                    best.top = Math.max(0, box[1]);
                    best.right = Math.min(crop.getWidth(), box[2]);
                    best.bottom = Math.min(crop.getHeight(), box[3]);
                }
            }
        }
        return best;
    }

    /** What the camera sees of the picture at a zoom: centred on the background, clipped by the crop. */
    static BufferedImage view(BufferedImage picture, int width, int height, float zoom, Color background, int[] box) {
        BufferedImage canvas = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = canvas.createGraphics();
        g.setColor(background);
        g.fillRect(0, 0, width, height);
        float fit = Math.min(width / (float) picture.getWidth(), height / (float) picture.getHeight()) * zoom;
        int w = Math.round(picture.getWidth() * fit);
        int h = Math.round(picture.getHeight() * fit);
        box[0] = (width - w) / 2;
        box[1] = (height - h) / 2;
        box[2] = box[0] + w;
        box[3] = box[1] + h;
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(picture, box[0], box[1], w, h, null);
        g.dispose();
        return canvas;
    }

    /** Block means of the grey levels, made zero-mean and unit-length; null for a flat picture. */
    static double[] signature(BufferedImage image) {
        double[] sums = new double[SIDE * SIDE];
        int[] counts = new int[SIDE * SIDE];
        for (int y = 0; y < image.getHeight(); y++) {
            int row = y * SIDE / image.getHeight();
            for (int x = 0; x < image.getWidth(); x++) {
                int rgb = image.getRGB(x, y);
                int cell = row * SIDE + x * SIDE / image.getWidth();
                sums[cell] += ((rgb >> 16 & 255) * 299 + (rgb >> 8 & 255) * 587 + (rgb & 255) * 114) / 1000.0;
                counts[cell]++;
            }
        }
        double mean = 0;
        for (int i = 0; i < sums.length; i++) {
            sums[i] = counts[i] == 0 ? 0 : sums[i] / counts[i];
            mean += sums[i] / sums.length;
        }
        double length = 0;
        for (int i = 0; i < sums.length; i++) {
            sums[i] -= mean;
            length += sums[i] * sums[i];
        }
        length = Math.sqrt(length);
        if (length < 1e-3 * sums.length) {
            return null;
        }
        for (int i = 0; i < sums.length; i++) {
            sums[i] /= length;
        }
        return sums;
    }

    static double correlation(double[] a, double[] b) {
        double sum = 0;
        for (int i = 0; i < a.length; i++) {
            sum += a[i] * b[i];
        }
        return sum;
    }

    static Color borderMean(BufferedImage image) {
        long r = 0, g = 0, b = 0, n = 0;
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y : new int[]{0, image.getHeight() - 1}) {
                int rgb = image.getRGB(x, y);
                r += rgb >> 16 & 255;
                g += rgb >> 8 & 255;
                b += rgb & 255;
                n++;
            }
        }
        return new Color((int) (r / n), (int) (g / n), (int) (b / n));
    }
}
