/*
 * Tests image type detection by leading bytes and ImageDownloader.download. download rejects links
 * that are not http or https, malformed hosts and internal addresses, follows redirects while
 * checking each new target again, and refuses oversized or non-image bodies. A loopback server set
 * as the JVM's http proxy answers for an external-looking host by path. That lets redirects,
 * errors and large bodies be produced without reaching the network.
 */
package io.github.cyreria.aiconstructor.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;

import io.github.cyreria.aiconstructor.ai.ImageData;
import io.github.cyreria.aiconstructor.ai.PlanGenerator;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class ImageDownloaderTest {

    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10};

    private static String refusal(String url) {
        // The second argument is the size limit in MB, matching the "larger than 1 MB" message.
        return assertThrows(PlanGenerator.GenerationException.class, () -> ImageDownloader.download(url, 1))
                .getMessage();
    }

    @Test
    void sniffMimeKnowsPngJpegAndWebpOnly() {
        assertEquals("image/png", ImageData.sniffMime(PNG));
        // JPEG is recognised from three bytes, and WEBP needs RIFF at the start and WEBP at offset
        // 8. GIF, a PNG signature cut to four bytes, and a RIFF WAVE file all give null.
        assertEquals("image/jpeg", ImageData.sniffMime(new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF}));
        assertEquals("image/webp", ImageData.sniffMime("RIFF....WEBPVP8 ".getBytes()));
        assertNull(ImageData.sniffMime("GIF89a......".getBytes()));
        assertNull(ImageData.sniffMime(Arrays.copyOf(PNG, 4)));
        assertNull(ImageData.sniffMime("RIFF....WAVE".getBytes()));
    }

    @Test
    void linksAreCheckedBeforeAndAfterEveryRedirect() throws Exception {
        assertEquals("The link must start with http:// or https://", refusal("ftp://photos.example/a.png"));
        assertEquals("The link is not valid.", refusal("http://photos example/a.png"));
        // Loopback, private, link-local, unspecified, IPv6 loopback, IPv6 unique-local and the
        // 100.64 shared range are all refused before any connection.
        for (String internal : new String[] {"http://localhost/a.png", "https://10.1.2.3/a.png",
                "http://169.254.169.254/a.png", "http://[::1]/a.png", "http://0.0.0.0/a.png",
                "http://[fd00::1]/a.png", "http://100.64.0.1/a.png"}) {
            assertEquals("That address is not allowed.", refusal(internal));
        }

        // Plain http links go through this proxy, which answers by path.
        HttpServer proxy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        proxy.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            byte[] body = switch (path) {
                case "/ok.png", "/moved" -> PNG;
                // One byte over 1 MB, so the size check is exact at the limit.
                case "/big.png" -> Arrays.copyOf(PNG, 1024 * 1024 + 1);
                default -> "<html>a page</html>".getBytes();
            };
            // /inside redirects to a loopback address, /loop to itself, and /hop to /moved, which
            // serves the PNG.
            String location = switch (path) {
                case "/inside" -> "http://127.0.0.1/a.png";
                case "/loop" -> "/loop";
                case "/hop" -> "/moved";
                default -> null;
            };
            if (location != null) {
                ex.getResponseHeaders().set("Location", location);
            }
            // Redirect paths answer 302, /gone answers 404, and everything else 200; /page gets
            // the HTML body by default.
            ex.sendResponseHeaders(location != null ? 302 : path.equals("/gone") ? 404 : 200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        proxy.start();
        // These properties route only plain http, which is why every link below uses http.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(proxy.getAddress().getPort()));
        try {
            // Two hops, /hop then /moved, end at the PNG bytes.
            ImageData image = ImageDownloader.download("http://photos.example/hop", 1);
            assertArrayEquals(PNG, image.data());
            assertEquals("image/png", image.mimeType());
            // The redirect target is checked again, so a public link that points inward is refused
            // after the hop.
            assertEquals("That address is not allowed.", refusal("http://photos.example/inside"));
            assertEquals("Could not download the photo (too many redirects).", refusal("http://photos.example/loop"));
            assertEquals("The photo is larger than 1 MB.", refusal("http://photos.example/big.png"));
            assertEquals("Could not download the photo (HTTP 404).", refusal("http://photos.example/gone"));
            assertEquals("The link is not a PNG, JPG or WEBP image (use the direct image link).",
                    refusal("http://photos.example/page"));
        } finally {
            // Clearing the proxy properties keeps later tests in the same JVM from being routed to
            // the stopped server.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            proxy.stop(0);
        }
    }
}
