/*
 * Turns an echoprint code string into (code, time) pairs and offers helpers for grouping beats by
 * time offset. parse undoes the URL-safe base64, inflates the zlib data and reads the text as
 * fixed five-digit hex fields, turning any decode failure into IOException. The group helpers
 * search a caller-owned list linearly by offset. addToGroup only grows a group already in the
 * list, while bestGroup hands back a new empty group without adding it, so the caller decides
 * whether to store it.
 */
package com.melnerex.radiomusicbox.analysis;

import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Reads echoprint code strings and groups matching beats of two codes by their time offset.
 */
public class BeatAnalyzer {

    /**
     * Beats of one code that line up with another code at the same time offset.
     */
    public static class BeatGroup {
        public int offset;
        public int count;
        public List<Integer> indices;
    }

    /**
     * Decodes a code string (URL-safe base64 of zlib data holding N time offsets then N codes,
     * five hex digits each) into (code, time) pairs.
     */
    public static List<Pair<Long, Long>> parse(String code) throws IOException {
        byte[] compressed;
        try {
            compressed = Base64.getUrlDecoder().decode(code);
        } catch (IllegalArgumentException e) {
            throw new IOException("Bad base64 in code", e);
        }

        Inflater inflater = new Inflater();
        inflater.setInput(compressed);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try {
            while (!inflater.finished()) {
                int n = inflater.inflate(buffer);
                // A round that yields no bytes and needs more input means the data ended before
                // the zlib stream did; without this check the loop would spin forever.
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new IOException("Truncated zlib data in code");
                }
                out.write(buffer, 0, n);
            }
        } catch (DataFormatException e) {
            throw new IOException("Bad zlib data in code", e);
        } finally {
            // Frees the inflater's native memory on every path, failure included.
            inflater.end();
        }

        // ISO-8859-1 maps each byte to one char, so the length check counts bytes.
        String text = new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
        if (text.length() % 10 != 0) {
            throw new IOException("Code text length is not a multiple of 10");
        }
        int count = text.length() / 10;
        List<Pair<Long, Long>> pairs = new ArrayList<>();
        // The first half holds the times and the second half the codes: for 20 chars count is 2,
        // times start at 0 and 5, codes at 10 and 15.
        for (int i = 0; i < count; i++) {
            long time = hex(text, 5 * i);
            long value = hex(text, 5 * (count + i));
            pairs.add(new Pair<>(value, time));
        }
        return pairs;
    }

    private static long hex(String text, int start) throws IOException {
        long value = 0;
        for (int i = start; i < start + 5; i++) {
            int digit = Character.digit(text.charAt(i), 16);
            if (digit < 0) {
                throw new IOException("Not a hex digit in code");
            }
            // Builds the number digit by digit, e.g. "0001a" gives 26; five digits reach at most
            // 0xFFFFF.
            value = value * 16 + digit;
        }
        return value;
    }

    public static boolean containsGroup(List<BeatGroup> groups, int offset) {
        return findGroup(groups, offset) != null;
    }

    public static void addToGroup(List<BeatGroup> groups, int offset, int index) {
        BeatGroup group = findGroup(groups, offset);
        // With no group for this offset, nothing is recorded.
        if (group != null) {
            group.count++;
            group.indices.add(index);
        }
    }

    /**
     * The group with this offset, or an empty group with this offset when there is none.
     */
    public static BeatGroup bestGroup(List<BeatGroup> groups, int offset) {
        BeatGroup group = findGroup(groups, offset);
        if (group == null) {
            group = new BeatGroup();
            group.offset = offset;
            group.indices = new ArrayList<>();
        }
        return group;
    }

    private static BeatGroup findGroup(List<BeatGroup> groups, int offset) {
        for (BeatGroup group : groups) {
            if (group.offset == offset) {
                return group;
            }
        }
        return null;
    }

    /**
     * Maps a score of 0 and up onto 0..1, rising with the score (score / (1 + score), written so
     * that an infinite score gives 1).
     */
    public static double normalize(double score) {
        // Examples: 0 gives 0, 1 gives 0.5, 3 gives 0.75.
        return 1.0 - 1.0 / (1.0 + score);
    }
}
