package io.github.cyreria.aiconstructor.util;

import io.github.cyreria.aiconstructor.ai.ImageData;
import io.github.cyreria.aiconstructor.ai.PlanGenerator;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

/**
 * Fetches a user-supplied photo for image-to-build generation. Runs on async
 * threads, so it blocks freely. Mitigations against abusing the server as a
 * request proxy: http/https only, no private/loopback/link-local targets, a size
 * cap, only recognised image formats, and redirects followed manually with every
 * target re-checked.
 */
public final class ImageDownloader {

    /**
     * Automatic redirects are off so the loop in download can re-validate each target.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(15))
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();

    private ImageDownloader() {
    }

    /**
     * Downloads the image at the given URL.
     *
     * @throws PlanGenerator.GenerationException if the URL is invalid, targets an
     *                                           internal address, cannot be downloaded,
     *                                           is too large, or is not a supported image
     */
    public static ImageData download(String url, int maxMegabytes)
            throws PlanGenerator.GenerationException, InterruptedException {
        URI uri = checkedUri(url);
        // The math is done in long so large settings do not overflow int, for example 8 MB gives
        // 8388608 bytes.
        long max = (long) maxMegabytes * 1024 * 1024;
        try {
            HttpResponse<InputStream> response = null;
            // Hop 0 is the original request and up to three redirects follow, so a fourth redirect
            // fails.
            for (int hop = 0; hop <= 3; hop++) {
                HttpRequest request = HttpRequest.newBuilder(uri)
                        .timeout(Duration.ofSeconds(25))
                        .header("User-Agent", "Mozilla/5.0 AIConstructor")
                        .GET()
                        .build();
                response = HTTP.send(request, HttpResponse.BodyHandlers.ofInputStream());
                int status = response.statusCode();
                // Any non-3xx response ends the loop, and the status is judged below.
                if (status < 300 || status >= 400) {
                    break;
                }
                // The redirect body is closed so its connection is released.
                response.body().close();
                String location = response.headers().firstValue("Location").orElse(null);
                if (location == null || hop == 3) {
                    throw new PlanGenerator.GenerationException("Could not download the photo (too many redirects).");
                }
                // Every hop is re-validated, so a redirect cannot reach a private address.
                uri = checkedUri(uri.resolve(location).toString());
            }

            try (InputStream in = response.body()) {
                if (response.statusCode() != 200) {
                    throw new PlanGenerator.GenerationException(
                            "Could not download the photo (HTTP " + response.statusCode() + ").");
                }
                // Reading one byte past the cap detects oversized bodies without reading them
                // fully, and the Integer.MAX_VALUE - 8 bound keeps the array size within the int
                // range.
                byte[] data = in.readNBytes((int) Math.min(Integer.MAX_VALUE - 8, max + 1));
                if (data.length > max) {
                    throw new PlanGenerator.GenerationException("The photo is larger than " + maxMegabytes + " MB.");
                }
                // The format is decided from the bytes themselves, not from headers or the file
                // extension.
                String mime = ImageData.sniffMime(data);
                if (mime == null) {
                    throw new PlanGenerator.GenerationException(
                            "The link is not a PNG, JPG or WEBP image (use the direct image link).");
                }
                return new ImageData(data, mime);
            }
        } catch (IOException | IllegalArgumentException e) {
            // IllegalArgumentException comes from a redirect Location that is not a valid URI.
            throw new PlanGenerator.GenerationException("Could not download the photo: " + e.getMessage());
        }
    }

    private static URI checkedUri(String url) throws PlanGenerator.GenerationException {
        URI uri;
        try {
            uri = URI.create(url);
        } catch (IllegalArgumentException e) {
            throw new PlanGenerator.GenerationException("The link is not valid.");
        }
        if (uri.getScheme() == null || !(uri.getScheme().equals("http") || uri.getScheme().equals("https"))
                || uri.getHost() == null) {
            throw new PlanGenerator.GenerationException("The link must start with http:// or https://");
        }
        if (isInternal(uri.getHost())) {
            throw new PlanGenerator.GenerationException("That address is not allowed.");
        }
        return uri;
    }

    private static boolean isInternal(String host) {
        try {
            // The host is rejected if any of its resolved addresses is internal.
            for (InetAddress address : InetAddress.getAllByName(host)) {
                byte[] ip = address.getAddress();
                if (address.isLoopbackAddress()
                        || address.isSiteLocalAddress()
                        || address.isLinkLocalAddress()
                        || address.isAnyLocalAddress()
                        || address.isMulticastAddress()
                        // IPv6 unique-local fc00::/7 and carrier-grade NAT 100.64.0.0/10.
                        || (ip.length == 16 && (ip[0] & 0xfe) == 0xfc)
                        || (ip.length == 4 && ip[0] == 100 && (ip[1] & 0xc0) == 64)) {
                    return true;
                }
            }
            return false;
        } catch (UnknownHostException e) {
            // Unresolvable hosts fail during the connect, and that IOException becomes a
            // GenerationException.
            return false;
        }
    }
}
