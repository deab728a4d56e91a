/*
 * Stand-in for the native side of com.renvaren.tgv.lib.print.TGVPrint (see TGVEngine): a page is
 * rendered band by band into the caller's buffer (2 bytes per pixel, white) and written as a
 * white JPEG of the requested size to the requested path when the page is finalised.
 */
package dk.melvania.stubs.natives.tgv;

import static dk.melvania.stubs.natives.tgv.TGVEngine.b;
import static dk.melvania.stubs.natives.tgv.TGVEngine.i;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

@Implements(className = "com.renvaren.tgv.lib.print.TGVPrint", isInAndroidSdk = false)
public class ShadowTGVPrint {

    private static final int BYTES_PER_PIXEL = 2;

    @RealObject
    private Object realObject;

    // The page being printed
    private static int handleCounter;
    private static int pageHandle;
    private static String pagePath;
    private static int pageQuality;
    private static byte[] pageBuffer;
    private static int pageWidth;
    private static int pageHeight;

    static void resetJob() {
        pageHandle = 0;
        pagePath = null;
        pageBuffer = null;
    }

    @Implementation
    protected int nativeGetPageSizes() {
        if (TGVEngine.documentPath == null) {
            return 0;
        }
        int[][] sizes = new int[TGVEngine.pageCount][];
        for (int page = 0; page < sizes.length; page++) {
            sizes[page] = TGVEngine.PAGE_SIZE_INCHES.clone();
        }
        TGVEngine.call(realObject, "firePrintPageSizeCallback", ClassParameter.from(int[][].class, sizes),
                i(sizes.length));
        return 1;
    }

    @Implementation
    protected int nativePrintPageInitialise(String page, int quality, int pageIndex, int dpi,
            byte[] printPageData, int pageDataLength, int imgWidth, int imgHeight, boolean opaque,
            boolean alignBottomLeft) {
        if (TGVEngine.documentPath == null || pageIndex < 0 || pageIndex >= TGVEngine.pageCount
                || imgWidth <= 0 || imgHeight <= 0 || pageDataLength < imgWidth * BYTES_PER_PIXEL) {
            return 0;
        }
        pageHandle = ++handleCounter;
        pagePath = page;
        pageQuality = quality;
        pageBuffer = printPageData;
        pageWidth = imgWidth;
        pageHeight = imgHeight;
        TGVEngine.call(realObject, "firePrintInitialiseCallback", i(pageHandle));
        return 1;
    }

    /** Renders band bandNumber into the buffer; a band is as many rows as the buffer holds. */
    @Implementation
    protected int nativePrintBand(int pageDataHandle, int bandNumber) {
        if (pageDataHandle == 0 || pageDataHandle != pageHandle) {
            return 0;
        }
        int stride = pageWidth * BYTES_PER_PIXEL;
        int bandRows = pageBuffer.length / stride;
        int top = bandNumber * bandRows;
        if (bandNumber < 0 || top >= pageHeight) {
            return 0;
        }
        int rows = Math.min(bandRows, pageHeight - top);
        Arrays.fill(pageBuffer, 0, rows * stride, (byte) 0xFF);
        TGVEngine.call(realObject, "firePrintBandCallback", i(bandNumber), i(stride), i(0), i(rows),
                b(top + rows < pageHeight));
        return 1;
    }

    @Implementation
    protected int nativePrintBandCancel(int pageDataHandle) {
        return pageDataHandle != 0 && pageDataHandle == pageHandle ? 1 : 0;
    }

    @Implementation
    protected int nativePrintPageFinalise(int pageDataHandle) {
        if (pageDataHandle == 0 || pageDataHandle != pageHandle) {
            return 0;
        }
        try {
            writePage(new File(pagePath), pageWidth, pageHeight, pageQuality);
        } catch (IOException e) {
            return 0;
        } finally {
            resetJob();
        }
        TGVEngine.call(realObject, "firePrintFinaliseCallback");
        return 1;
    }

    /** Writes a white page of the given size as a JPEG of the given quality (0-100). */
    private static void writePage(File file, int width, int height, int quality) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, width, height);
        graphics.dispose();

        Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("jpeg");
        if (!writers.hasNext()) {
            throw new IOException("No JPEG writer");
        }
        ImageWriter writer = writers.next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality(Math.max(0, Math.min(quality, 100)) / 100f);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        ImageOutputStream output = ImageIO.createImageOutputStream(file);
        try {
            writer.setOutput(output);
            writer.write(null, new IIOImage(image, null, null), param);
        } finally {
            output.close();
            writer.dispose();
        }
    }
}
