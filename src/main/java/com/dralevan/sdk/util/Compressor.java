package com.dralevan.sdk.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.Deflater;

public final class Compressor {

    private byte compressor = 0;


    /**
     * Deflates with the zlib header. A non-zero paramByte1 frames the output as paramByte1, data,
     * 'z', so n compressed bytes become n+2. If compression throws, the input array is returned as
     * it was.
     */
    public final byte[] deflate(byte[] paramArrayOfByte, byte paramByte1, byte paramByte2) {

        Deflater localDeflater = new Deflater();
        localDeflater.reset();
        localDeflater.setInput(paramArrayOfByte);
        localDeflater.finish();

        // Sized to the input length as a first guess; the stream grows if the output is larger.
        ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream(paramArrayOfByte.length);
        try {
            byte[] arrayOfByte2 = new byte[1024];
            while (!localDeflater.finished()) {
                localByteArrayOutputStream.write(arrayOfByte2, 0, localDeflater.deflate(arrayOfByte2));
            }
            if (paramByte1 != 0) {
                // Frame the compressed data with the given leading byte and a trailing 'z'
                byte[] compressed = localByteArrayOutputStream.toByteArray();
                byte[] arrayOfByte1 = new byte[2 + compressed.length];
                int i = 0;
                arrayOfByte1[0] = paramByte1;
                arrayOfByte1[(-1 + arrayOfByte1.length)] = 122;

                while (i < compressed.length) {
                    arrayOfByte1[(1 + i)] = compressed[i];
                    i++;
                }
                paramArrayOfByte = arrayOfByte1;
            } else {
                paramArrayOfByte = localByteArrayOutputStream.toByteArray();
            }
        } catch (Exception localException) {
            localException.printStackTrace();
        } finally {
            try {
                localByteArrayOutputStream.close();
            } catch (IOException localIOException1) {
                localIOException1.printStackTrace();
            }
        }
        // Frees the Deflater's native memory; it must not be reused after this.
        localDeflater.end();
        return paramArrayOfByte;
    }
}
