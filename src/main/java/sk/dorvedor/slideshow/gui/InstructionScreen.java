/*
 * Builds the HTML of the intro screen by filling a Velocity context with connection, USB and
 * QR-code values and merging it into a landscape or portrait template chosen from the screen
 * proportions. The QR codes come from getQrCode, which turns text into a PNG image embedded as a
 * data URI, so the HTML needs no separate image files.
 */
package sk.dorvedor.slideshow.gui;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.util.EnumMap;
import java.util.Map;

import org.apache.mina.util.Base64;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;

import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.WebService;
import sk.dorvedor.slideshow.enums.UsbMountAction;
import sk.dorvedor.slideshow.http.HttpServer;
import sk.dorvedor.slideshow.http.page.AbstractTemplatePage;
import sk.dorvedor.slideshow.settings.UserSettings;

/**
 * Builds the HTML of the introductory instruction screen.
 */
public class InstructionScreen {

    public static String buildHtml(int width, int height) {
        // Landscape means wider than 2:3, so 1920x1080 gives 5760 > 2160 (landscape), 1080x1920
        // gives 3240 > 3840 false (portrait), and a square screen counts as landscape.
        boolean landscape = width * 3 > height * 2;
        String ip = PlatformDependentFactory.getNetworkInfo().getIpAddress();
        VelocityContext context = new VelocityContext();
        boolean useWebServices = UserSettings.WEB_SERVICES_ENABLED.getBoolean();
        context.put("webServiceEnabled", useWebServices);
        // webConnected depends only on having an IP, while the URL and webQR entries below need
        // web services enabled as well; otherwise those keys stay unset for the template.
        context.put("webConnected", ip != null);
        if (ip != null && useWebServices) {
            context.put("httpUrl", new StringBuilder("http://").append(ip)
                    .append(HttpServer.getActualHttpPort())
                    .toString());
            context.put("ftpUrl", new StringBuilder(128).append("ftp://").append(ip)
                    .append(WebService.getActualFtpPort()).toString());
            context.put("webQR", getQrCode("http://" + ip + HttpServer.getActualHttpPort()));
        }
        // docQR is always put into the context, but it can be null because getQrCode returns null
        // on any encoding failure.
        context.put("docQR", getQrCode("https://docs.example/doc"));
        // USB hints are shown for every mount action except DO_NOTHING.
        context.put("usbEnabled", UserSettings.USB_MOUNT_ACTION.getEnum(UsbMountAction.class) != UsbMountAction.DO_NOTHING);
        context.put("usbCopyFolder", UserSettings.USB_COPY_FOLDER.getString());

        String templateResource = landscape ? "/templates/intro/intro-landscape.vm" : "/templates/intro/intro-portrait.vm";
        Template introtTemplate = AbstractTemplatePage.getVelocity().getTemplate(templateResource);
        StringWriter out = new StringWriter(128);
        introtTemplate.merge(context, out);
        return out.toString();
    }

    public static String getQrCode(String content) {
        try {
            Map<EncodeHintType, Object> hintMap = new EnumMap<>(EncodeHintType.class);
            // A margin of 2 modules keeps a quiet zone around the code so scanners can find its
            // edges.
            hintMap.put(EncodeHintType.MARGIN, 2);
            BitMatrix matrix = new QRCodeWriter().encode(content,
                    BarcodeFormat.QR_CODE,
                    300, 300, hintMap);
            int width = matrix.getWidth();
            int height = matrix.getHeight();
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                // Pixels are stored row by row, so the point (x, y) lands at y * width + x, the
                // layout setPixels expects with stride width.
                int offset = y * width;
                for (int x = 0; x < width; x++) {
                    pixels[offset + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap qrCodeImage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            qrCodeImage.setPixels(pixels, 0, width, 0, 0, width, height);

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            qrCodeImage.compress(Bitmap.CompressFormat.PNG, 100, bos);
            byte[] bitmapdata = bos.toByteArray();
            // The PNG bytes become a data URI that an img tag in the template can use directly.
            return "data:image/png;base64," + new String(Base64.encodeBase64(bitmapdata));
        } catch (Exception ex) {
            return null;
        }
    }
}
