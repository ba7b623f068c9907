/*
 * Reads a whole file or stream into memory, decodes it as UTF-8 and parses one JSON object. The
 * file overload opens and closes its own stream around the stream overload.
 */
package com.zenvitec.mazec.util;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a JSON object from UTF-8 text.
 */
public class JSONUtil {

    public static JSONObject load(File file) throws IOException, JSONException {
        InputStream in = new FileInputStream(file);
        try {
            return load(in);
        } finally {
            // Closes the file in finally, so it is released even when reading or parsing throws.
            in.close();
        }
    }

    /**
     * Reads the stream to its end; the caller closes it.
     */
    public static JSONObject load(InputStream in) throws IOException, JSONException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        // A stream with no bytes gives an empty string, which JSONObject rejects with a
        // JSONException.
        return new JSONObject(out.toString("UTF-8"));
    }
}
