/*
 * Inflates a whole GZIP byte array in memory by copying the stream through a 1 KB buffer, logging
 * errors rather than throwing them.
 */
package com.obvonia.sdk.code;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPInputStream;

/**
 * GZIP 解压缩工具类
 */
public final class GzipDecompressor {

    public static byte[] decompress(byte[] bytes) {
        // Null or empty input returns null without opening any stream.
        if (bytes == null || bytes.length == 0) {
            return null;
        } else {
            ByteArrayOutputStream out = null;
            ByteArrayInputStream in = null;
            GZIPInputStream ungzip = null;

            byte[] decompressed = null;
            try {
                in = new ByteArrayInputStream(bytes);
                out = new ByteArrayOutputStream();
                // If the input has no valid GZIP header, this constructor throws and ungzip stays
                // null. The finally block still captures out, so the method returns an empty
                // array, not null.
                ungzip = new GZIPInputStream(in);
                byte[] buffer = new byte[1024];

                int n;
                while ((n = ungzip.read(buffer, 0, 1024)) != -1) {
                    out.write(buffer, 0, n);
                }
            } catch (Exception exception) {
                Logger.logStackTrace(exception);
            } finally {
                try {
                    if (ungzip != null) {
                        ungzip.close();
                    }

                    if (in != null) {
                        in.close();
                    }

                    if (out != null) {
                        // 解压出错时也返回已解压出的部分数据
                        decompressed = out.toByteArray();
                        out.flush();
                        out.close();
                    }
                } catch (Exception ignored) {
                }

            }

            // Null is returned only for null or empty input, or when a close call throws before
            // toByteArray runs.
            return decompressed;
        }
    }
}
