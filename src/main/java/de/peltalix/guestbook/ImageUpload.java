/*
 * Checks and stores the picture of a new entry. decode accepts GIF, PNG and JPEG up to a size
 * limit, recognised by their first bytes and read with ImageIO. store writes the original bytes
 * under a new random name into the public directory, together with a "t_" thumbnail scaled to fit
 * the configured box, which Views uses when it exists.
 */
package de.peltalix.guestbook;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.HexFormat;

import javax.imageio.ImageIO;

/** Picture upload: check, decode, store with thumbnail. */
public final class ImageUpload {

    private static final SecureRandom RANDOM = new SecureRandom();

    private ImageUpload() {}

    /** A checked upload: its bytes, the file extension of its type and the decoded image. */
    public record Decoded(byte[] bytes, String extension, BufferedImage image) {}

    /** The stored files of one upload. */
    public record Stored(Entry.Picture picture, Path file, Path thumbnail) {
        /** Removes both files again, e.g. when the entry could not be saved. */
        public void delete() {
            for (Path f : new Path[] {file, thumbnail}) {
                try {
                    Files.deleteIfExists(f);
                } catch (IOException ignored) {
                    // nothing more to do: a stray file does no harm
                }
            }
        }
    }

    /** A rejected upload; the kind says why. */
    public static final class UploadException extends Exception {

        private static final long serialVersionUID = 1L;

        public enum Kind { TOO_BIG, NOT_IMAGE, BROKEN }

        private final Kind kind;

        public UploadException(Kind kind) {
            super(kind.name());
            this.kind = kind;
        }

        public Kind kind() {
            return kind;
        }

        /** The text for the visitor; maxKb is the configured size limit. */
        public String userMessage(int maxKb) {
            return switch (kind) {
                case TOO_BIG -> "The picture is too big (max. " + maxKb + " KB).";
                case NOT_IMAGE -> "Only GIF, PNG and JPEG pictures are allowed.";
                case BROKEN -> "The picture could not be read.";
            };
        }
    }

    /** Checks size and type and decodes the picture. */
    public static Decoded decode(byte[] data, long maxBytes) throws UploadException {
        if (data.length > maxBytes) {
            throw new UploadException(UploadException.Kind.TOO_BIG);
        }
        String ext = extension(data);
        if (ext == null) {
            throw new UploadException(UploadException.Kind.NOT_IMAGE);
        }
        BufferedImage img;
        try {
            img = ImageIO.read(new ByteArrayInputStream(data));
        } catch (IOException | RuntimeException e) {
            img = null;
        }
        if (img == null) {
            throw new UploadException(UploadException.Kind.BROKEN);
        }
        return new Decoded(data, ext, img);
    }

    /** The extension by the file's magic bytes, or null for anything but GIF, PNG and JPEG. */
    private static String extension(byte[] d) {
        if (d.length >= 4 && d[0] == 'G' && d[1] == 'I' && d[2] == 'F' && d[3] == '8') {
            return "gif";
        }
        if (d.length >= 8 && (d[0] & 0xFF) == 0x89 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G') {
            return "png";
        }
        if (d.length >= 3 && (d[0] & 0xFF) == 0xFF && (d[1] & 0xFF) == 0xD8 && (d[2] & 0xFF) == 0xFF) {
            return "jpg";
        }
        return null;
    }

    /** Writes the picture and its thumbnail, which fits into width x height, into dir. */
    public static Stored store(Decoded d, Path dir, int width, int height) throws IOException {
        byte[] b = new byte[12];
        RANDOM.nextBytes(b);
        String name = HexFormat.of().formatHex(b) + "." + d.extension();
        Path file = dir.resolve(name);
        Path thumb = dir.resolve("t_" + name);
        BufferedImage img = d.image();
        int[] wh = fitInside(img.getWidth(), img.getHeight(), width, height);
        // JPEG has no alpha channel, so its thumbnail is drawn in plain RGB.
        BufferedImage t = new BufferedImage(wh[0], wh[1],
          "jpg".equals(d.extension()) ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = t.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
              RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(img, 0, 0, wh[0], wh[1], null);
        } finally {
            g.dispose();
        }
        Files.write(file, d.bytes());
        Stored stored = new Stored(new Entry.Picture(name, d.bytes().length, img.getWidth(),
          img.getHeight()), file, thumb);
        try {
            if (!ImageIO.write(t, "jpg".equals(d.extension()) ? "jpeg" : d.extension(), thumb.toFile())) {
                throw new IOException("No image writer for " + d.extension());
            }
        } catch (IOException | RuntimeException e) {
            stored.delete();
            throw e;
        }
        return stored;
    }

    /**
     * Size of a w x h picture scaled down to fit maxW x maxH, keeping its proportions; a picture
     * that fits already keeps its size.
     */
    public static int[] fitInside(int w, int h, int maxW, int maxH) {
        if (w <= maxW && h <= maxH) {
            return new int[] {w, h};
        }
        double scale = Math.min((double) maxW / w, (double) maxH / h);
        return new int[] {Math.max(1, (int) Math.round(w * scale)),
          Math.max(1, (int) Math.round(h * scale))};
    }
}
