/*
 * Checks ImageResourceManager's load and unload pairs under Robolectric by reading back what each
 * load puts into a FrameLayout: an ImageView at child 0 and a TextView at child 1 whose text is a
 * token naming the source. Each test loads from one kind of source (file, resource id, URL,
 * caller's bitmap or animation) and then asserts whether unloading recycled the bitmaps. The
 * singleton must be given the application and a main-looper Handler before getInstance is used.
 */
package cn.seldanix.process_utils;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.drawable.*;
import android.os.*;
import android.widget.*;
import java.io.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY) // NATIVE decodeFile needs --add-opens java.base/java.io
public class ImageResourceManagerTest {
    /**
     * A platform drawable that inflates as an AnimationDrawable with more than one frame.
     */
    final int anim_id = android.R.drawable.stat_sys_download;
    ImageResourceManager irm;
    FrameLayout box;

    @Before
    public void setUp() {
        ImageResourceManager.initial(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()));
        irm = ImageResourceManager.getInstance();
        box = new FrameLayout(RuntimeEnvironment.getApplication());
    }

    /**
     * These helpers rely on the load methods adding exactly that child order, and they throw if
     * the container is empty.
     */
    Drawable shown() { return ((ImageView) box.getChildAt(0)).getDrawable(); }
    Bitmap bitmap() { return ((BitmapDrawable) shown()).getBitmap(); }
    Bitmap frame() { return ((BitmapDrawable) ((AnimationDrawable) shown()).getFrame(0)).getBitmap(); }
    String token() { return ((TextView) box.getChildAt(1)).getText().toString(); }

    @Test
    public void loadAndUnloadImages() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "a.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A 4x3 PNG, so a width of 4 proves the shown bitmap was decoded from this file.
            Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        irm.loadImageFromFile(box, file.getPath());
        assertEquals(4, bitmap().getWidth());
        assertEquals(file.getPath(), token());
        Bitmap shown = bitmap();
        irm.unloadImage(box);
        assertTrue(shown.isRecycled());

        irm.loadImage(box, android.R.drawable.ic_delete);
        // Resource tokens are the id followed by "_" and a suffix.
        assertTrue(token().startsWith(android.R.drawable.ic_delete + "_"));
        irm.unloadImage(box);
        irm.loadImageFromUrl(box, "http://127.0.0.1/pair");
        assertEquals(300, bitmap().getWidth());
        irm.unloadImage(box);

        Bitmap own = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        // Returns a counter that goes up by one per bitmap load and also appears in the token; for
        // example a first value of n gives "Bitmap_n" and the next load returns n + 1.
        int first = irm.loadImageFromBitmap(box, own);
        assertEquals("Bitmap_" + first, token());
        // Removes both views but leaves the caller's bitmap usable, whereas unloadImage recycles
        // it.
        irm.unloadImageWithoutRecycle(box);
        assertEquals(0, box.getChildCount());
        assertFalse(own.isRecycled());
        assertEquals(first + 1, irm.loadImageFromBitmap(box, own));
        irm.unloadImage(box);
        assertTrue(own.isRecycled());

        irm.loadAnimationImage(box, anim_id);
        assertTrue(((AnimationDrawable) shown()).getNumberOfFrames() > 1);
        shown = frame();
        irm.unloadAnimationImage(box);
        assertTrue(shown.isRecycled());
    }

    @Test
    public void highUseAnimationKeepsItsFrames() {
        // The true flag marks the animation as frequently used, which adds the "_HighUseFrequence"
        // suffix and keeps its frames unrecycled after unload.
        irm.loadAnimationImage(box, anim_id, true);
        assertTrue(token().endsWith("_HighUseFrequence"));
        Bitmap frame = frame();
        irm.unloadAnimationImage(box);
        assertFalse(frame.isRecycled());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // LEGACY decodes even a missing file
    public void emptySourcesLoadNothing() {
        irm.loadImageFromUrl(box, "");
        irm.loadImageFromUrl(box, null);
        // Empty or null sources add no views, and a null bitmap returns -1 instead of a counter.
        assertEquals(-1, irm.loadImageFromBitmap(box, null));
        assertEquals(0, box.getChildCount());
        irm.unloadImage(box); // an empty container is left alone

        // A missing file still adds both views, with a null drawable and the path as token.
        irm.loadImageFromFile(box, "/no/such.png");
        assertNull(bitmap());
        assertEquals("/no/such.png", token());
        irm.unloadImage(box);
        assertEquals(0, box.getChildCount());
    }
}
