// Stand-in for WebRTC (org.webrtc): a capturer that plays a Y4M file. The stand-in reads and
// checks the file's header (frame width and height); it delivers no frames.
package org.webrtc;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class FileVideoCapturer extends CapturerBase {

    /**
     * Throws IOException unless the file starts with a YUV4MPEG2 header that gives a width (W)
     * and a height (H).
     */
    public FileVideoCapturer(String inputFile) throws IOException {
        final String header;
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(inputFile), StandardCharsets.US_ASCII))) {
            header = reader.readLine();
        }
        if (header == null || !header.startsWith("YUV4MPEG2 ")) {
            throw new IOException(inputFile + " does not start with a YUV4MPEG2 header");
        }
        int width = 0;
        int height = 0;
        for (String token : header.split(" ")) {
            if (token.matches("W\\d+")) {
                width = Integer.parseInt(token.substring(1));
            } else if (token.matches("H\\d+")) {
                height = Integer.parseInt(token.substring(1));
            }
        }
        if (width == 0 || height == 0) {
            throw new IOException("The YUV4MPEG2 header of " + inputFile + " gives no frame size: " + header);
        }
    }

    @Override
    public boolean isScreencast() {
        return false;
    }
}
