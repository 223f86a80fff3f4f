/*
 * Part of the cloud stand-in server (stands in for the cloud recognition service): finds which
 * reference picture a camera crop shows, at what zoom and where, by comparing small grey signatures.
 */
package cloud;

import java.awt.image.BufferedImage;
import java.util.List;

public class Matcher {
    /** Side of the square grey signature. */
    static final int SIDE = 16;
    /** How far the camera may be from the picture: the picture's size in the crop, 1 = it just fits. */
    static final float[] ZOOMS = {0.4f, 0.5f, 0.6f, 0.8f, 1f, 1.25f, 1.6f, 2f, 2.5f};
    /** How far the picture may be from the centre of the crop: SHIFTS steps each way, STEPS to a cell. */
    static final int SHIFTS = 4, STEPS = 2;
    /** Lowest correlation of two signatures that still counts as the same picture. */
    static final double THRESHOLD = 0.85;

    /** A reference picture: a 2D target or a 3D object. */
    public static class Reference {
        final String name;
        final boolean object3d;
        final BufferedImage image;
        /** Sums of the grey levels above and left of each corner, (width + 1) by (height + 1). */
        private final double[] sums;

        Reference(String name, boolean object3d, BufferedImage image) {
            this.name = name;
            this.object3d = object3d;
            this.image = image;
            int stride = image.getWidth() + 1;
            sums = new double[stride * (image.getHeight() + 1)];
            for (int y = 0; y < image.getHeight(); y++) {
                for (int x = 0; x < image.getWidth(); x++) {
                    sums[(y + 1) * stride + x + 1] = grey(image.getRGB(x, y)) + sums[y * stride + x + 1]
                            + sums[(y + 1) * stride + x] - sums[y * stride + x];
                }
            }
        }

        /** The sum of the grey levels in columns fromX to toX - 1 and rows fromY to toY - 1. */
        double sum(int fromX, int fromY, int toX, int toY) {
            int stride = image.getWidth() + 1;
            return sums[toY * stride + toX] - sums[fromY * stride + toX] - sums[toY * stride + fromX] + sums[fromY * stride + fromX];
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
        int width = crop.getWidth(), height = crop.getHeight();
        double[] query = signature(crop);
        if (query == null) {
            return null;
        }
        double background = borderMean(crop);
        Match best = null;
        for (Reference reference : references) {
            for (float zoom : ZOOMS) {
                for (int down = -SHIFTS; down <= SHIFTS; down++) {
                    for (int across = -SHIFTS; across <= SHIFTS; across++) {
                        int[] box = place(reference.image, width, height, zoom,
                                across * width / (STEPS * SIDE), down * height / (STEPS * SIDE));
                        double[] expected = expected(reference, width, height, box, background);
                        double score = expected == null ? -1 : correlation(query, expected);
                        if (score >= THRESHOLD && (best == null || score > best.score)) {
                            best = new Match();
                            best.reference = reference;
                            best.zoom = zoom;
                            best.score = score;
                            best.left = Math.max(0, box[0]);
                            best.top = Math.max(0, box[1]);
                            best.right = Math.min(width, box[2]);
                            best.bottom = Math.min(height, box[3]);
                        }
                    }
                }
            }
        }
        return best;
    }

    /** Where the picture lies in the crop at a zoom, moved from the centre by a shift: left, top, right, bottom. */
    static int[] place(BufferedImage picture, int width, int height, float zoom, int across, int down) {
        float fit = Math.min(width / (float) picture.getWidth(), height / (float) picture.getHeight()) * zoom;
        int w = Math.round(picture.getWidth() * fit);
        int h = Math.round(picture.getHeight() * fit);
        int left = (width - w) / 2 + across;
        int top = (height - h) / 2 + down;
        return new int[]{left, top, left + w, top + h};
    }

    /**
     * The signature of what the camera sees: the picture filling the box on the background,
     * clipped by the crop; each cell's mean comes from the picture's sums of grey levels.
     */
    static double[] expected(Reference reference, int width, int height, int[] box, double background) {
        int pictureWidth = reference.image.getWidth(), pictureHeight = reference.image.getHeight();
        double perX = pictureWidth / (double) Math.max(1, box[2] - box[0]);
        double perY = pictureHeight / (double) Math.max(1, box[3] - box[1]);
        double[] cells = new double[SIDE * SIDE];
        for (int row = 0; row < SIDE; row++) {
            int y0 = first(row, height), y1 = first(row + 1, height);
            int top = Math.max(y0, box[1]), bottom = Math.min(y1, box[3]);
            for (int column = 0; column < SIDE; column++) {
                int x0 = first(column, width), x1 = first(column + 1, width);
                int left = Math.max(x0, box[0]), right = Math.min(x1, box[2]);
                double area = (x1 - x0) * (double) (y1 - y0);
                double sum = background * area;
                if (left < right && top < bottom) {
                    int fromX = Math.min(pictureWidth - 1, (int) Math.round((left - box[0]) * perX));
                    int toX = Math.max(fromX + 1, Math.min(pictureWidth, (int) Math.round((right - box[0]) * perX)));
                    int fromY = Math.min(pictureHeight - 1, (int) Math.round((top - box[1]) * perY));
                    int toY = Math.max(fromY + 1, Math.min(pictureHeight, (int) Math.round((bottom - box[1]) * perY)));
                    double mean = reference.sum(fromX, fromY, toX, toY) / ((toX - fromX) * (double) (toY - fromY));
                    sum += (mean - background) * (right - left) * (double) (bottom - top);
                }
                cells[row * SIDE + column] = area == 0 ? 0 : sum / area;
            }
        }
        return normalise(cells);
    }

    /** The first pixel of a cell along a side of this length: the one whose pixel * SIDE / length is the cell. */
    private static int first(int cell, int length) {
        return (cell * length + SIDE - 1) / SIDE;
    }

    /** Block means of the grey levels, made zero-mean and unit-length; null for a flat picture. */
    static double[] signature(BufferedImage image) {
        double[] sums = new double[SIDE * SIDE];
        int[] counts = new int[SIDE * SIDE];
        for (int y = 0; y < image.getHeight(); y++) {
            int row = y * SIDE / image.getHeight();
            for (int x = 0; x < image.getWidth(); x++) {
                int cell = row * SIDE + x * SIDE / image.getWidth();
                sums[cell] += grey(image.getRGB(x, y));
                counts[cell]++;
            }
        }
        for (int i = 0; i < sums.length; i++) {
            sums[i] = counts[i] == 0 ? 0 : sums[i] / counts[i];
        }
        return normalise(sums);
    }

    /** The cells made zero-mean and unit-length; null when they are flat. */
    private static double[] normalise(double[] cells) {
        double mean = 0;
        for (double cell : cells) {
            mean += cell / cells.length;
        }
        double length = 0;
        for (int i = 0; i < cells.length; i++) {
            cells[i] -= mean;
            length += cells[i] * cells[i];
        }
        length = Math.sqrt(length);
        if (length < 1e-3 * cells.length) {
            return null;
        }
        for (int i = 0; i < cells.length; i++) {
            cells[i] /= length;
        }
        return cells;
    }

    static double grey(int rgb) {
        return ((rgb >> 16 & 255) * 299 + (rgb >> 8 & 255) * 587 + (rgb & 255) * 114) / 1000.0;
    }

    static double correlation(double[] a, double[] b) {
        double sum = 0;
        for (int i = 0; i < a.length; i++) {
            sum += a[i] * b[i];
        }
        return sum;
    }

    /** The mean grey level of the top and bottom rows: the background around the picture. */
    static double borderMean(BufferedImage image) {
        double sum = 0;
        int n = 0;
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y : new int[]{0, image.getHeight() - 1}) {
                sum += grey(image.getRGB(x, y));
                n++;
            }
        }
        return sum / n;
    }
}
