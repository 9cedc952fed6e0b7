package io.github.cyreria.aiconstructor.ai;

import java.util.Base64;

/** A photo ready to ship to a model as inline base64. */
public record ImageData(byte[] data, String mimeType) {

    public String base64() {
        // Standard base64 alphabet with padding and no line breaks, as inline image payloads
        // expect.
        return Base64.getEncoder().encodeToString(data);
    }

    /** Detects PNG, JPEG or WEBP from the leading bytes; null for anything else. */
    public static String sniffMime(byte[] bytes) {
        // The length check asks for 8 bytes even though only the first four are compared.
        if (bytes.length >= 8 && (bytes[0] & 0xFF) == 0x89 && bytes[1] == 'P' && bytes[2] == 'N'
                && bytes[3] == 'G') return "image/png";
        if (bytes.length >= 3 && (bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xFF) == 0xD8
                && (bytes[2] & 0xFF) == 0xFF) return "image/jpeg";
        // WEBP is a RIFF container: "RIFF" at offsets 0-3 and "WEBP" at 8-11. The size field at
        // 4-7 is not checked.
        if (bytes.length >= 12 && bytes[0] == 'R' && bytes[1] == 'I' && bytes[2] == 'F'
                && bytes[3] == 'F' && bytes[8] == 'W' && bytes[9] == 'E'
                && bytes[10] == 'B' && bytes[11] == 'P') return "image/webp";
        return null;
    }
}
