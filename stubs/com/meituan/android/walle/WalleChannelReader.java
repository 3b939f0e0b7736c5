// Stand-in for com.meituan.android.walle.WalleChannelReader (Walle channel reader, not served by Maven Central).
// Reads the channel from the ID-value pair 0x71777777 (a JSON object with "channel") of the APK Signing Block
// of the installed APK; returns null when the APK has no such block or pair.
package com.meituan.android.walle;

import android.content.Context;

import org.json.JSONObject;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class WalleChannelReader {

    private static final int CHANNEL_ID = 0x71777777;

    public static String getChannel(Context context) {
        try (RandomAccessFile apk = new RandomAccessFile(context.getApplicationInfo().sourceDir, "r")) {
            // End of central directory: the last "PK\5\6" record, at most 64 KiB of comment after it.
            long length = apk.length();
            int tail = (int) Math.min(length, 0xFFFF + 22);
            ByteBuffer end = read(apk, length - tail, tail);
            int eocd = -1;
            for (int i = tail - 22; i >= 0; i--) {
                if (end.getInt(i) == 0x06054b50) {
                    eocd = i;
                    break;
                }
            }
            if (eocd < 0) return null;
            long centralDir = end.getInt(eocd + 16) & 0xFFFFFFFFL;
            // The signing block ends right before the central directory: size (8) + magic (16).
            ByteBuffer footer = read(apk, centralDir - 24, 24);
            String magic = new String(footer.array(), 8, 16, StandardCharsets.US_ASCII);
            if (!"APK Sig Block 42".equals(magic)) return null;
            long size = footer.getLong(0);
            ByteBuffer block = read(apk, centralDir - size, (int) (size - 24));
            // Pairs: length (8), id (4), value (length - 4).
            while (block.remaining() >= 12) {
                long pairLength = block.getLong();
                int id = block.getInt();
                byte[] value = new byte[(int) pairLength - 4];
                block.get(value);
                if (id == CHANNEL_ID) {
                    return new JSONObject(new String(value, StandardCharsets.UTF_8)).optString("channel", null);
                }
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    private static ByteBuffer read(RandomAccessFile file, long offset, int length) throws Exception {
        byte[] bytes = new byte[length];
        file.seek(offset);
        file.readFully(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }
}
