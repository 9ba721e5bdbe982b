package com.syvoria.unica;

/** Values of the device being edited, kept while the settings screen is open. */
class MessageStorage {
    String model, deviceName, location, communication, code, ip, localIp, phoneNumber, user, password;
}
