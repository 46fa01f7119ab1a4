package com.dralevan.sdk.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.Deflater;

public final class Compressor {

    private byte compressor = 0;


    /**
     * Deflates with the zlib header. A non-zero leadByte frames the output as leadByte, data,
     * 'z', so n compressed bytes become n+2. If compression throws, the input array is returned as
     * it was.
     */
    public final byte[] deflate(byte[] data, byte leadByte, byte paramByte2) {

        Deflater deflater = new Deflater();
        deflater.reset();
        deflater.setInput(data);
        deflater.finish();

        // Sized to the input length as a first guess; the stream grows if the output is larger.
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
        try {
            byte[] buffer = new byte[1024];
            while (!deflater.finished()) {
                out.write(buffer, 0, deflater.deflate(buffer));
            }
            if (leadByte != 0) {
                // Frame the compressed data with the given leading byte and a trailing 'z'
                byte[] compressed = out.toByteArray();
                byte[] framed = new byte[2 + compressed.length];
                int i = 0;
                framed[0] = leadByte;
                framed[(-1 + framed.length)] = 122;

                while (i < compressed.length) {
                    framed[(1 + i)] = compressed[i];
                    i++;
                }
                data = framed;
            } else {
                data = out.toByteArray();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Frees the Deflater's native memory; it must not be reused after this.
        deflater.end();
        return data;
    }
}
