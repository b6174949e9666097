/*
 * Opens the stream with the ICY metadata request header and keeps the first value of each icy-*
 * response header under its lower-case name. It then skips the audio up to the first metadata
 * block and parses that block's key='value'; pairs into the same map. The connection is closed in
 * every case, including on failure.
 */
package com.melnerex.radiomusicbox.metadata;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a stream's ICY metadata: the icy-* response headers and the key='value'; pairs of the
 * first metadata block (StreamTitle among them).
 */
public class MetadataReader {
    private static final Pattern PAIR = Pattern.compile("(\\w+)='(.*?)';");

    /**
     * Asks the stream with Icy-MetaData: 1 and returns its icy-* headers and the pairs of its first
     * metadata block. Throws MetadataError when the response has no icy-metaint.
     */
    public static Map<String, String> fetchMetadata(URL url) throws IOException, MetadataError {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestProperty("Icy-MetaData", "1");
            connection.connect();
            Map<String, String> metadata = new HashMap<>();
            // HttpURLConnection lists the status line under a null key, which the null check
            // skips.
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                String key = header.getKey();
                if (key != null && key.toLowerCase(Locale.ROOT).startsWith("icy-") && !header.getValue().isEmpty()) {
                    metadata.put(key.toLowerCase(Locale.ROOT), header.getValue().get(0));
                }
            }
            String metaint = metadata.get("icy-metaint");
            if (metaint == null) {
                throw new MetadataError();
            }

            DataInputStream in = new DataInputStream(connection.getInputStream());
            // icy-metaint is the count of audio bytes before each metadata block; these bytes are
            // read and thrown away.
            in.readFully(new byte[Integer.parseInt(metaint.trim())]);
            // One length byte follows, counted in 16-byte units: a byte of 2 gives a 32-byte
            // block, and 0 gives an empty block with no pairs.
            byte[] block = new byte[in.readUnsignedByte() * 16];
            in.readFully(block);

            // The lazy .*? ends each value at the first "';". Block keys are word characters only,
            // so they never overwrite an icy- header key.
            Matcher matcher = PAIR.matcher(new String(block, StandardCharsets.UTF_8));
            while (matcher.find()) {
                metadata.put(matcher.group(1), matcher.group(2));
            }
            return metadata;
        } finally {
            connection.disconnect();
        }
    }
}
