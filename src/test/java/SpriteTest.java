/*
 * Calls Sprite's own loading and recolouring through reflection once the game is at the main menu.
 * The first test calls loadSprites with 1 and then 3 and tells the first two sprites apart by
 * their animation counts. The second builds a one-pixel, 64-colour PNG whose only pixel has the
 * first source palette colour, recolours it, and expects the first target colour.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.imageio.ImageIO;

import org.junit.Test;

/** Sprites as the game loads them, and the palette swap of unit images. */
public class SpriteTest {

    @Test
    public void loadingMoreSpritesReadsEachNewOnePastTheOnesAlreadyLoaded() throws Exception {
        Phone.startAtMainMenu();
        Method load = Phone.type("Sprite").getMethod("loadSprites", int.class);
        load.invoke(null, 1);
        // The second call must read only the sprites after the one already loaded, so sprites[1]
        // gets its own 5 animations rather than the logo's 1.
        load.invoke(null, 3);
        Object[] sprites = (Object[]) Phone.get("Sprite", "sprites");
        Field frameData = Phone.type("Sprite").getDeclaredField("frameData");
        frameData.setAccessible(true);
        // 2.hy gives the logo 1 animation and the cursor 5.
        assertEquals(1, ((short[][]) frameData.get(sprites[0])).length);
        assertEquals(5, ((short[][]) frameData.get(sprites[1])).length);
    }

    @Test
    public void thePaletteSwapTintsAnImageOfSixtyFourColours() throws Exception {
        Phone.startAtMainMenu();
        int[] source = (int[]) Phone.get("Sprite", "sourcePalette");
        int[] target = (int[]) Phone.get("Sprite", "targetPalette");
        byte[] r = new byte[64], g = new byte[64], b = new byte[64];
        // Entries 0 to 62 are greys in steps of 4, and entry 63 takes source[0].
        for (int i = 0; i < 63; i++) {
            r[i] = g[i] = b[i] = (byte) (i * 4);
        }
        // Each byte cast keeps the low 8 bits of its shift, splitting source[0] into red, green
        // and blue.
        r[63] = (byte) (source[0] >> 16);
        g[63] = (byte) (source[0] >> 8);
        b[63] = (byte) source[0];
        BufferedImage image = new BufferedImage(1, 1, BufferedImage.TYPE_BYTE_INDEXED, new IndexColorModel(8, 64, r, g, b));
        image.getRaster().setSample(0, 0, 0, 63);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);

        Object sprite = Phone.type("Sprite").getDeclaredConstructor().newInstance();
        Method recolor = sprite.getClass().getDeclaredMethod("recolor", byte[].class, int[].class, int[].class, boolean.class);
        recolor.setAccessible(true);
        // The private recolor is given the PNG bytes, both palettes and false as its last
        // argument.
        Object tinted = recolor.invoke(sprite, png.toByteArray(), source, target, false);
        assertNotNull(tinted);
        int[] pixel = new int[1];
        Phone.type("javax.microedition.lcdui.Image")
                .getMethod("getRGB", int[].class, int.class, int.class, int.class, int.class, int.class, int.class)
                .invoke(tinted, pixel, 0, 1, 0, 0, 1, 1);
        // Only the low 24 bits are compared, so alpha plays no part.
        assertEquals(Integer.toHexString(target[0] & 0xFFFFFF), Integer.toHexString(pixel[0] & 0xFFFFFF));
    }
}
