package com.syvoria.util;

import android.content.Context;

import com.sdk.network.AudioPacket;

import java.io.IOException;

/**
 * Plays serialized audio packets (AudioPacket.toBytes) as PCM through com.sdk.network.AudioPlayer.
 * reset restarts the output with the packet's sample rate (8000 Hz when unset) and channel count.
 * The listener, when given, also receives every packet.
 */
public class AudioPlayer {

    private final PacketListener listener;
    private com.sdk.network.AudioPlayer output;

    public AudioPlayer(Context context, PacketListener listener) {
        this.listener = listener;
    }

    public void play(byte[] data, boolean reset) throws IOException {
        AudioPacket packet = AudioPacket.parse(data, 0);
        if (listener != null) {
            listener.onPacket(packet);
        }
        if (reset || output == null) {
            if (output != null) {
                output.stop();
            }
            output = new com.sdk.network.AudioPlayer(0);
            output.start(packet.sampleRate > 0 ? packet.sampleRate : 8000, false, packet.channels != 2);
        }
        output.enqueue(packet);
    }
}
