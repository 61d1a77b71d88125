/*
 * JUnit tests that run the Point_Based_Affine plug-in inside ImageJ and check what it leaves
 * behind. Each test opens images with point selections through show, then calls run with macro
 * options naming the reference and moving images. It checks either the "Transformed" output image
 * pixel by pixel or the error message the plug-in reported. Open windows form state shared between
 * tests, so closeImages empties WindowManager after each one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import ij.IJ;
import ij.ImagePlus;
import ij.Macro;
import ij.WindowManager;
import ij.gui.PointRoi;
import ij.gui.Roi;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

import org.junit.After;
import org.junit.Test;

public class Point_Based_AffineTest {

    /**
     * Three reference points that are not collinear: the cross product of (20, -10) and (10, 15)
     * is 400.
     */
    private static final int[] REF_X = {0, 20, 10};
    private static final int[] REF_Y = {10, 0, 25};

    private static ImagePlus show(String title, ImageProcessor ip, int[] xs, int[] ys) {
        ImagePlus image = new ImagePlus(title, ip);
        image.setRoi(new PointRoi(xs, ys, xs.length));
        image.show();
        return image;
    }

    /**
     * Runs the plug-in as ImageJ does, with the dialog's choices given as macro options, and
     * returns the message it gave IJ.error, or null. The messages are redirected, so no modal
     * dialog opens.
     */
    private static String run(String options) {
        // Macro.getOptions hands options only to threads whose name starts with "Run$_", so
        // without this name the plug-in would open its dialog instead of reading the options.
        Thread.currentThread().setName("Run$_test");
        Macro.setOptions(options);
        IJ.redirectErrorMessages();
        IJ.runPlugIn("Point_Based_Affine", "");
        return IJ.getErrorMessage();
    }

    @After
    public void closeImages() {
        int[] ids = WindowManager.getIDList();
        for (int i = 0; ids != null && i < ids.length; i++) {
            ImagePlus image = WindowManager.getImage(ids[i]);
            // Clearing the changes flag lets close proceed without asking to save.
            image.changes = false;
            image.close();
        }
    }

    @Test
    public void mapsTheMovingImageOntoTheReferenceByThePointPairs() {
        // Reference (x, y) is moving (y + 5, x + 2). The first reference point has x = 0, a zero
        // pivot that Jordan must swap rows for.
        show("ref", new ByteProcessor(40, 30), REF_X, REF_Y);
        ByteProcessor moving = new ByteProcessor(32, 35);
        for (int y = 0; y < 35; y++) {
            for (int x = 0; x < 32; x++) {
                // The pixel values vary with both x and y, so a wrong mapping gives wrong values,
                // and the mask keeps each value within 8 bits.
                moving.set(x, y, (7 * x + 13 * y + 1) & 0xff);
            }
        }
        // Each point is the matching reference point mapped by the rule, for example (0, 10) to
        // (15, 2).
        show("mov", moving, new int[] {15, 5, 30}, new int[] {2, 22, 12});

        assertNull(run("reference=ref moving=mov"));

        ImagePlus out = WindowManager.getImage("Transformed");
        assertEquals(40, out.getWidth());
        assertEquals(30, out.getHeight());
        for (int y = 0; y < 30; y++) {
            for (int x = 0; x < 40; x++) {
                int mx = y + 5, my = x + 2;
                // For example, output (3, 4) reads moving (9, 5), while x = 35 gives my = 37, past
                // the height of 35, so 0 is expected.
                int expected = mx < 32 && my < 35 ? moving.get(mx, my) : 0;
                assertEquals("(" + x + ", " + y + ")", expected, out.getProcessor().get(x, y));
            }
        }
    }

    @Test
    public void refusesImagesItCannotMapWithAnError() {
        ImagePlus ref = show("ref", new ByteProcessor(40, 30), REF_X, REF_Y);
        // Only one image is open.
        assertEquals("At least two images required.", run(""));

        ImagePlus mov = show("mov", new ByteProcessor(40, 30), REF_X, REF_Y);
        show("wide", new ShortProcessor(40, 30), REF_X, REF_Y);
        // The moving image named here is 16-bit.
        assertEquals("Moving image must be 8-bit template grayscale", run("reference=ref moving=wide"));

        mov.setRoi(new PointRoi(new int[] {1, 2}, new int[] {3, 4}, 2));
        assertEquals("Number of selected points must be the same! ", run("reference=ref moving=mov"));

        ref.setRoi(new PointRoi(new int[] {5, 6}, new int[] {7, 8}, 2));
        assertEquals("At least three points required!", run("reference=ref moving=mov"));

        // These three points all lie on y = x.
        ref.setRoi(new PointRoi(new int[] {0, 10, 20}, new int[] {0, 10, 20}, 3));
        mov.setRoi(new PointRoi(REF_X, REF_Y, 3));
        assertEquals("First three reference points must not be collinear!", run("reference=ref moving=mov"));

        mov.setRoi(new Roi(1, 2, 5, 5));
        assertEquals("Point selection required!", run("reference=ref moving=mov"));

        mov.deleteRoi();
        assertEquals("Point selection required!", run("reference=ref moving=mov"));

        mov.setRoi(new PointRoi(REF_X, REF_Y, 3));
        ref.deleteRoi();
        assertEquals("Point selection required!", run("reference=ref moving=mov"));

        // None of the refused runs may create an output image.
        assertNull(WindowManager.getImage("Transformed"));
    }
}
