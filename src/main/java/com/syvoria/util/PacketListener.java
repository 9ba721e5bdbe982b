/*
 * Callback interface through which an AudioPacket is passed to a listener.
 */
package com.syvoria.util;

import com.sdk.network.AudioPacket;

public interface PacketListener {
    void onPacket(AudioPacket packet);
}
