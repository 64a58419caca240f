import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * A pack is a folder of that name on the class path: entry "/spr.spr" of "/m.pak" is the resource
 * "/m.pak/spr.spr". A missing entry gives null.
 */
public final class ResourcePack {
    private String name;

    public ResourcePack(String name) {
        this.name = name;
    }

    public byte[] readBytes(String entry) {
        InputStream in = getClass().getResourceAsStream(name + entry);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    public String readText(String entry) {
        byte[] data = readBytes(entry);
        if (data == null) {
            return null;
        }
        try {
            return new String(data, "UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    public Image loadImage(String entry) {
        try {
            return Image.createImage(name + entry);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Each entry is read whole and its stream closed at once, so an open pack holds nothing to
     * release.
     */
    public void close() {
    }
}
