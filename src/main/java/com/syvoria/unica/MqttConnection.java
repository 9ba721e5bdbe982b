/*
 * Runs one MQTT exchange through a Paho Android client: connect, subscribe to the device's topic
 * tree, then publish a stored JSON payload to the device's cloud topic. connect saves the payload
 * and device id in fields, and the asynchronous success callbacks chain connect to subscribe to
 * publish, reading those fields when they fire. The context given to the constructor must
 * implement MqttListener, which receives error text and connection-loss notices and supplies the
 * raw resources for TLS. close releases the client and nulls it, after which connect returns at
 * once.
 */
package com.syvoria.unica;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.syvoria.mysentinel.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.json.JSONException;
import org.json.JSONObject;

public class MqttConnection {
    private final int timeoutMs = 10000;
    /**
     * Used when the constructor receives an empty server URI; a non-empty one replaces it.
     */
    private String serverUri = "ssl://broker.example:8883";
    private org.eclipse.paho.android.service.MqttAndroidClient mqttClient;
    private Context context;
    private MqttListener listener;
    private String clientId;
    private Handler handler = new Handler();
    /**
     * Written by connect and read later by the subscribe and publish callbacks, so a second
     * connect before the first finishes changes what the first one sends.
     */
    private String payload;
    private String deviceId;

    /**
     * serverUri must be non-null because its length is read, and an empty string keeps the
     * default. The cast of context to MqttListener fails fast with a message naming the interface.
     */
    public MqttConnection(Context context, String serverUri) {
        clientId = com.syvoria.common.ResourceLookup.getClientId(context);
        this.context = context;

        if (serverUri.length() > 0) {
            this.serverUri = serverUri;
        }
        try {
            listener = (MqttListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement MqttListener");
        }
        mqttClient = new org.eclipse.paho.android.service.MqttAndroidClient(context, this.serverUri, clientId);
        // All four methods are empty, so arrivals, losses and completions are ignored until
        // setCallback installs another callback.
        mqttClient.setCallback(new org.eclipse.paho.client.mqttv3.MqttCallbackExtended() {
            @Override
            public void connectionLost(Throwable thrwbl) {

            }

            @Override
            public void messageArrived(String string, org.eclipse.paho.client.mqttv3.MqttMessage mm) {

            }

            @Override
            public void deliveryComplete(org.eclipse.paho.client.mqttv3.IMqttDeliveryToken iMqttDeliveryToken) {

            }

            @Override
            public void connectComplete(boolean bln, String string) {

            }
        });
    }

    public interface MqttListener {
        void showMessage(String message, int timeMs);

        void onConnectionLost();

        InputStream openRawResource(int resource);
    }

    // subscribe to dev/<deviceId>/# and publish the payload once subscribed
    private void subscribe() {
        try {
            // QoS 2 requests exactly-once delivery, and # matches every subtopic under the device
            // id, for example dev/42/status. The client is subscribed before the payload goes out,
            // because publish runs only from this success callback.
            mqttClient.subscribe("dev/" + this.deviceId + "/#", 2, null, new IMqttActionListener() {
                @Override
                public void onSuccess(org.eclipse.paho.client.mqttv3.IMqttToken iMqttToken) {
                    MqttConnection.this.publish();
                }

                @Override
                public void onFailure(org.eclipse.paho.client.mqttv3.IMqttToken iMqttToken, Throwable thrwbl) {
                    // A failed subscription is reported and then treated as a lost connection.
                    listener.showMessage("Error: " + thrwbl.toString(), Toast.LENGTH_SHORT);
                    listener.onConnectionLost();
                }
            });
        } catch (org.eclipse.paho.client.mqttv3.MqttException | IllegalArgumentException e) {
        }
    }


    private void publish() {

        try {

            // The JSON object only validates the payload: text like {"a":1} is sent, while text
            // like abc throws JSONException and nothing is published.
            JSONObject json = new JSONObject(this.payload);
            byte[] payloadBytes = this.payload.getBytes("UTF-8");
            org.eclipse.paho.client.mqttv3.MqttMessage mm = new org.eclipse.paho.client.mqttv3.MqttMessage(payloadBytes);
            mm.setQos(2);
            mqttClient.publish("cloud/" + this.deviceId, mm);
        } catch (UnsupportedEncodingException | org.eclipse.paho.client.mqttv3.MqttException | IllegalArgumentException | JSONException e) {
        }
    }

    public void disconnect() {
        try {
            if (mqttClient != null) {
                // Disconnect completes asynchronously and its outcome is not acted on; a null
                // client, as after close, is skipped.
                mqttClient.disconnect().setActionCallback(new IMqttActionListener() {
                    @Override
                    public void onSuccess(org.eclipse.paho.client.mqttv3.IMqttToken iMqttToken) {
                    }

                    @Override
                    public void onFailure(org.eclipse.paho.client.mqttv3.IMqttToken iMqttToken, Throwable thrwbl) {
                    }
                });
            }
        } catch (Exception ignored) {
            // do nothing
        }
    }

    public void connect(String payload, String deviceId) {
        this.deviceId = deviceId;
        this.payload = payload;

        if (mqttClient == null) {
            return;
        }
        try {
            // An already connected client skips option setup and goes straight to subscribe, which
            // then publishes the newly stored payload.
            if (!mqttClient.isConnected()) {

                org.eclipse.paho.client.mqttv3.MqttConnectOptions connectOptions = new org.eclipse.paho.client.mqttv3.MqttConnectOptions();
                connectOptions.setAutomaticReconnect(false);
                // With a clean session and no automatic reconnect, each connect starts without
                // earlier subscriptions, so subscribe runs again after every successful connect.
                connectOptions.setCleanSession(true);
                connectOptions.setUserName("mqtt_client");
                // Timeouts are in seconds: 15 for plain connections, lowered to 10 once the TLS
                // factory is set; keep-alive is 60 seconds.
                connectOptions.setConnectionTimeout(15);
                connectOptions.setKeepAliveInterval(60);

                // In case of ssl connection we need some additional action
                if (this.serverUri.contains("ssl")) {
                    // Opening the certificates from raw resource
                    MqttSslSocketFactory.Options sslsf = new MqttSslSocketFactory.Options();
                    try {
                        sslsf.setCaInputStream(this.listener.openRawResource(R.raw.cubitca2069));
                        sslsf.setClientInputStream(this.listener.openRawResource(R.raw.mysicep));
                        sslsf.setPassword("KEYSTORE_PASSWORD");
                        connectOptions.setSocketFactory(new MqttSslSocketFactory(sslsf));
                        connectOptions.setConnectionTimeout(10);
                    } catch (IOException | NoSuchAlgorithmException | KeyStoreException | CertificateException | KeyManagementException | UnrecoverableKeyException e) {
                    }
                }
                mqttClient.connect(connectOptions, null, new IMqttActionListener() {
                    @Override
                    public void onSuccess(org.eclipse.paho.client.mqttv3.IMqttToken iMqttToken) {
                        // Default buffer options are applied only after a successful connect,
                        // before subscribing.
                        DisconnectedBufferOptions disconnectedBufferOptions = new DisconnectedBufferOptions();
                        MqttConnection.this.mqttClient.setBufferOpts(disconnectedBufferOptions);
                        MqttConnection.this.subscribe();
                    }

                    @Override
                    public void onFailure(org.eclipse.paho.client.mqttv3.IMqttToken iMqttToken, Throwable thrwbl) {
                        // On failure the listener is told first, then disconnect is requested, and
                        // the error text is shown last.
                        listener.onConnectionLost();
                        MqttConnection.this.disconnect();
                        listener.showMessage("Error: " + thrwbl.toString(), Toast.LENGTH_SHORT);

                    }
                });
            } else {
                subscribe();
            }
        } catch (Exception ex) {
            // Catches exceptions thrown while setting options or starting the connect, not
            // failures reported later through the action callbacks.
            listener.showMessage("Error: " + ex.toString(), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Replaces the constructor's callback; the client must not yet be closed, since close sets it
     * to null.
     */
    public void setCallback(org.eclipse.paho.client.mqttv3.MqttCallbackExtended callback) {
        mqttClient.setCallback(callback);
    }

    /**
     * Service resources are unregistered before the client closes. The field is nulled on both the
     * normal path and the IllegalArgumentException path, so later connect and disconnect calls
     * return without work.
     */
    public void close() {
        try {
            if (mqttClient != null) {
                mqttClient.unregisterResources();
                mqttClient.close();
                mqttClient = null;
            }
        } catch (IllegalArgumentException e) {
            mqttClient = null;
        }
    }
}
