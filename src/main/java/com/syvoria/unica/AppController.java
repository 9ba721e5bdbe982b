package com.syvoria.unica;

import com.sdk.interfance.DeviceInfo;
import com.sdk.interfance.nvrsdk;

/**
 * Holds the camera SDK and the two login sessions shared by the camera screens. A handle of -1
 * and a flag (channel count) of 0 mark a free slot.
 */
public class AppController {

    private static final AppController instance = new AppController();

    private nvrsdk nvrSdk;
    private int sessionHandle = -1;
    private int secondSessionHandle = -1;
    private String deviceId;
    private String sessionToken;
    private int loginFlagA;
    private int loginFlagB;
    private DeviceInfo deviceInfo;

    public static AppController getInstance() {
        return instance;
    }

    public nvrsdk getNvrSdk() {
        return nvrSdk;
    }

    public void setNvrSdk(nvrsdk sdk) {
        nvrSdk = sdk;
    }

    public int getSessionHandle() {
        return sessionHandle;
    }

    public void setSessionHandle(int handle) {
        sessionHandle = handle;
    }

    public int getSecondSessionHandle() {
        return secondSessionHandle;
    }

    public void setSecondSessionHandle(int handle) {
        secondSessionHandle = handle;
    }

    // host of the first session
    public void setDeviceId(String host) {
        deviceId = host;
    }

    // host of the second session
    public void setSessionToken(String host) {
        sessionToken = host;
    }

    public int getLoginFlagA() {
        return loginFlagA;
    }

    public void setLoginFlagA(int channels) {
        loginFlagA = channels;
    }

    public int getLoginFlagB() {
        return loginFlagB;
    }

    public void setLoginFlagB(int channels) {
        loginFlagB = channels;
    }

    public void setDeviceInfo(DeviceInfo info) {
        deviceInfo = info;
    }

    // Logs both sessions out and frees their slots so the next login takes the first one again.
    public void logoutAll() {
        if (nvrSdk != null) {
            nvrSdk.Logout(sessionHandle);
            nvrSdk.Logout(secondSessionHandle);
        }
        sessionHandle = -1;
        secondSessionHandle = -1;
        deviceId = null;
        sessionToken = null;
        loginFlagA = 0;
        loginFlagB = 0;
        deviceInfo = null;
    }
}
