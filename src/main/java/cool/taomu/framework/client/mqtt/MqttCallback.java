/*
 * Base class for subscriber callbacks: subclasses implement the Paho callback methods, and the two
 * setters inject the client and connect options that the handlers can then use.
 */
package cool.taomu.framework.client.mqtt;

import org.eclipse.paho.client.mqttv3.MqttConnectOptions;

/**
 * 订阅者的回调，子类实现 org.eclipse.paho.client.mqttv3.MqttCallback 的方法
 */
public abstract class MqttCallback implements org.eclipse.paho.client.mqttv3.MqttCallback {

    protected MqttClient client;

    protected MqttConnectOptions options;

    public void setClient(final MqttClient client) {
        this.client = client;
    }

    public void setOptions(final MqttConnectOptions options) {
        this.options = options;
    }
}
