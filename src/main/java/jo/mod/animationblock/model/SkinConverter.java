/*
 * Moves arm pixel columns in a skin image between slim and wide layouts. convert copies the input
 * into a new ARGB image and shifts each listed region in that copy, leaving the source untouched;
 * OFF returns the same instance. The mode integers are the values RuntimeModelRegistry reads from
 * skin_mode sidecars.
 */
package jo.mod.animationblock.model;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public final class SkinConverter {

    public static final int OFF = 0;

    public static final int SLIM_TO_WIDE = 1;

    public static final int WIDE_TO_SLIM = 2;

    // Arm texture regions shifted between slim and wide layouts: x, y, width, height
    private static final int[][] ARM_REGIONS = {
        { 55, 16,  1, 32 },
        { 51, 16,  1,  4 },
        { 51, 32,  1,  4 },
        { 47, 16,  8, 32 },
        { 63, 48,  1, 16 },
        { 59, 48,  1,  4 },
        { 55, 48,  8, 16 },
        { 47, 48,  1, 16 },
        { 43, 48,  1,  4 },
        { 39, 48,  8, 16 },
    };

    private SkinConverter() {}

    public static BufferedImage convert(BufferedImage src, int mode) {
        // Any mode other than the two shift modes returns an unmodified copy.
        if (mode == OFF) return src;
        BufferedImage img = copyImage(src);
        if (mode == SLIM_TO_WIDE) {
            slimToWide(img);
        } else if (mode == WIDE_TO_SLIM) {
            wideToSlim(img);
        }
        return img;
    }

    private static void slimToWide(BufferedImage img) {
        // Each region widens one column to the left and starts two columns before x, and is copied
        // one pixel right without clearing: {55,16,1,32} copies columns 53-54 onto 54-55. Reverse
        // order lets that region read columns 53-54 before region {47,16,8,32} rewrites them.
        for (int i : reverseOrder()) {
            int[] r = ARM_REGIONS[i];
            shiftRect(img, r[0] - 2, r[1], r[2] + 1, r[3], +1, true);
        }
    }

    private static void wideToSlim(BufferedImage img) {
        // Moves each region one pixel left and clears the source: {55,16,1,32} moves column 55
        // onto 54, leaving column 55 transparent.
        for (int[] r : ARM_REGIONS) {
            shiftRect(img, r[0], r[1], r[2], r[3], -1, false);
        }
    }

    private static void shiftRect(BufferedImage img, int x, int y, int w, int h, int pixelsToMove, boolean copyMode) {
        moveRect(img, x, y, w, h, x + pixelsToMove, y, -1, -1, copyMode);
    }

    /**
     * The source is buffered before any clearing, so overlapping source and destination work. A
     * negative dw or dh means the same size as the source. The scaled path maps pixels by integer
     * division: sw=2, dw=4 reads srcX 0,0,1,1.
     */
    private static void moveRect(BufferedImage img, int sx, int sy, int sw, int sh, int dx, int dy, int dw, int dh, boolean copyMode) {
        if (sw <= 0 || sh <= 0) return;
        dw = (dw < 0) ? sw : dw;
        dh = (dh < 0) ? sh : dh;
        int[] srcPixels = new int[sw * sh];
        img.getRGB(sx, sy, sw, sh, srcPixels, 0, sw);
        clearRect(img, dx, dy, dw, dh);
        if (!copyMode) {
            clearRect(img, sx, sy, sw, sh);
        }
        if (dw == sw && dh == sh) {
            img.setRGB(dx, dy, dw, dh, srcPixels, 0, sw);
        } else {
            for (int iy = 0; iy < dh; iy++) {
                for (int ix = 0; ix < dw; ix++) {
                    int srcX = ix * sw / dw;
                    int srcY = iy * sh / dh;
                    img.setRGB(dx + ix, dy + iy, srcPixels[srcY * sw + srcX]);
                }
            }
        }
    }

    private static void clearRect(BufferedImage img, int x, int y, int w, int h) {
        for (int iy = y; iy < y + h; iy++) {
            for (int ix = x; ix < x + w; ix++) {
                img.setRGB(ix, iy, 0x00000000);
            }
        }
    }

    private static BufferedImage copyImage(BufferedImage src) {
        // Drawing into TYPE_INT_ARGB means transparent pixels can be written whatever the source
        // image type.
        BufferedImage copy = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = copy.createGraphics();
        g.drawImage(src, 0, 0, null);
        g.dispose();
        return copy;
    }

    private static int[] reverseOrder() {
        int[] r = new int[ARM_REGIONS.length];
        for (int i = 0; i < ARM_REGIONS.length; i++) r[i] = ARM_REGIONS.length - 1 - i;
        return r;
    }
}
