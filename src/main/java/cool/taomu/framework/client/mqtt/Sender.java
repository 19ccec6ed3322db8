package cool.taomu.framework.client.mqtt;

import cool.taomu.framework.crypto.Base64;

import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.eclipse.xtext.xbase.lib.Exceptions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * mqtt 发送者
 */
public class Sender {

    private final Logger LOG = LoggerFactory.getLogger(Sender.class);

    public void send(SenderEntity sender) {
        this.send(sender, false);
    }

    public static void sendOut(SenderEntity sender) {
        new Sender().send(sender);
    }

    public static void sendOut(SenderEntity sender, boolean isSsl) {
        new Sender().send(sender, isSsl);
    }

    /**
     * 发送mqtt 内容
     * @param sender sender 实体类
     * @param isSsl 是否使用ssl 加密连接
     */
    public void send(SenderEntity sender, boolean isSsl) {
        LOG.info("mqtt sender info:" + sender.toString());

        // The try-with-resources closes the in-memory persistence on both success and failure.
        // Checked errors from connecting or publishing are rethrown unchecked by sneakyThrow.
        try (MemoryPersistence memoryPersistence = new MemoryPersistence()) {
            MqttConnectOptions mqttConnectOptions = new MqttConnectOptions();
            mqttConnectOptions.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1_1);
            mqttConnectOptions.setCleanSession(true);
            mqttConnectOptions.setUserName(sender.getUsername());
            if (sender.getPassword() != null) {
                mqttConnectOptions.setPassword(sender.getPassword().toCharArray());
            }
            mqttConnectOptions.setConnectionTimeout(sender.getTimeout());
            mqttConnectOptions.setKeepAliveInterval(20);

            String protocol = null;

            if (isSsl) {
                protocol = "ssl";
            } else {
                protocol = "tcp";
            }
            
            String serverUri = String.format("%s://%s:%d", protocol, sender.getHost(), sender.getPort());

            String clientId = sender.getClientId();

            org.eclipse.paho.client.mqttv3.MqttClient mqttClient = new org.eclipse.paho.client.mqttv3.MqttClient(serverUri, clientId, memoryPersistence);

            mqttClient.connect(mqttConnectOptions);

            // getBytes uses the platform default charset, so how non-ASCII text is sent depends on
            // the JVM's encoding.
            byte[] bytes = sender.getMessage().getBytes();
            byte[] encoded = new Base64(bytes).encode(); // 对需要发送的数据进行base64 编码
            MqttMessage mqttMessage = new MqttMessage(encoded);
            // The position of the QoS enum constant is sent as the MQTT level, so the order of the
            // Topic.QoS constants decides which level is used.
            mqttMessage.setQos(sender.getQos().ordinal());
            mqttMessage.setRetained(sender.isRetain());
            
            mqttClient.publish(sender.getTopic(), mqttMessage);
            LOG.debug("clientId: {} 发送成功", sender.getClientId());
            mqttClient.disconnect();
        } catch (Exception e) {
            throw Exceptions.sneakyThrow(e);
        }
    }
  
}
