/*
 * Checks that three SDK structs decode their fields from a buffer whose length comes from their
 * own GetStructSize. ByteConverter.writeInt puts each integer at the offset the struct reads it
 * from. BitmapInfoHeader and WaveFormat decode through a static deserialize, and PtzPreset through
 * an instance method.
 */
package com.sdk.interfance;

import static org.junit.Assert.assertEquals;

import com.sdk.network.ByteConverter;
import org.junit.Test;

public class SdkStructsTest {

    @Test
    public void structsReadTheirFieldsFromABufferOfTheirOwnSize() throws Exception {
        byte[] header = new byte[SdkStructs.BitmapInfoHeader.GetStructSize()];
        ByteConverter.writeInt(40, header, 0);
        ByteConverter.writeInt(704, header, 4);
        ByteConverter.writeInt(576, header, 8);
        // biBitCount is read as a byte array, so one byte at offset 14 is enough to set its first
        // element to 24.
        header[14] = 24;
        ByteConverter.writeInt(7, header, 36);
        SdkStructs.BitmapInfoHeader info = SdkStructs.BitmapInfoHeader.deserialize(header, header.length);
        assertEquals(704, info.biWidth);
        assertEquals(576, info.biHeight);
        assertEquals(24, info.biBitCount[0]);
        assertEquals(7, info.biClrImportant);

        byte[] wave = new byte[SdkStructs.WaveFormat.GetStructSize()];
        wave[0] = 1;
        ByteConverter.writeInt(8000, wave, 4);
        wave[14] = 16;
        SdkStructs.WaveFormat format = SdkStructs.WaveFormat.deserialize(wave, wave.length);
        assertEquals(1, format.wFormatTag);
        assertEquals(8000, format.nSamplesPerSec);
        assertEquals(16, format.wBitsPerSample[0]);

        // PtzPreset is an inner class, so it needs an enclosing SdkStructs instance. This blank
        // preset only supplies the buffer size, and the value returned by deserialize replaces it.
        SdkStructs.PtzPreset preset = new SdkStructs().new PtzPreset();
        byte[] ptz = new byte[preset.GetStructSize()];
        ByteConverter.writeInt(3, ptz, 0);
        ByteConverter.writeInt(5, ptz, 4);
        ByteConverter.writeInt(10, ptz, 8);
        preset = preset.deserialize(ptz, ptz.length);
        assertEquals(3, preset.getPresetIndex());
        assertEquals(5, preset.getDwellSpeed());
        assertEquals(10, preset.getDwellTime());
    }
}
