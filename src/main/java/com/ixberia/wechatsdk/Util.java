/*
 * Encodes a bitmap as PNG bytes, optionally recycling it; PNG compression ignores the quality
 * value of 100.
 */
package com.ixberia.wechatsdk;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class Util {

    /**
     * 位图转为PNG字节, 可选回收位图
     */
    public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            // Recycled only after compress has read the pixels; the caller must not use bmp
            // afterwards.
            bmp.recycle();
        }
        return output.toByteArray();
    }
}
