/*
 * Runnable demo: subscribes a callback to two topics, publishes one message to each through
 * Sender, then exits with 0 once both arrive or 1 after a 10 second wait. The callback decodes
 * each Base64 payload, prints it with its client id and counts down a shared latch that main waits
 * on.
 */
package cool.taomu.framework.client.mqtt.example;

import cool.taomu.framework.client.mqtt.MqttCallback;
import cool.taomu.framework.client.mqtt.Sender;
import cool.taomu.framework.client.mqtt.SenderEntity;
import cool.taomu.framework.client.mqtt.Subscriber;
import cool.taomu.framework.client.mqtt.annotation.Topic;
import cool.taomu.framework.client.mqtt.annotation.Will;
import cool.taomu.framework.crypto.Base64;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * README 的例子：订阅两个 topic，用 Sender 各发送一条消息，打印回调收到并解码后的内容
 * 参数：host port（默认 localhost 1883）
 */
public class Example {

    /**
     * Counted down once per message handled, two in total, on the subscriber's thread while main
     * waits.
     */
    static final CountDownLatch RECEIVED = new CountDownLatch(2);

    /**
     * One QoS value for two topics; the second topic is padded to AT_MOST_ONCE.
     */
    @Topic(value = {"taomu/example/a", "taomu/example/b"}, qos = {Topic.QoS.AT_LEAST_ONCE})
    @Will(topic = "taomu/example/will", message = "example gone", qos = 0, retain = false)
    public static class Callback extends MqttCallback {

        @Override
        public void messageArrived(String topic, MqttMessage message) {
            String decoded = new String(java.util.Base64.getDecoder().decode(message.getPayload()));
            // client is the one the subscriber injected, used here only for its id.
            System.out.println("client " + client.getClientId() + " received " + topic + ": " + decoded);
            RECEIVED.countDown();
        }

        @Override
        public void connectionLost(Throwable cause) {
            System.out.println("connection lost: " + cause);
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
        }
    }

    public static void main(String[] args) throws Exception {
        // Optional arguments are host then port, falling back to localhost and 1883.
        String host = args.length > 0 ? args[0] : "localhost";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 1883;
        new Subscriber(host, port, "example", "example").subscriber(Callback.class);
        Thread.sleep(1000); // 订阅在线程池中建立

        Sender.sendOut(new SenderEntity("taomu/example/a").broker(host, port).username("example").password("example").message("hello a"));
        // 先由 Base64 编码，Sender 再编码一次：回调解码后看到的是 "hello b" 的 base64
        Sender.sendOut(new SenderEntity("taomu/example/b").broker(host, port).username("example").password("example").message("hello b", new Base64(null)));

        boolean both = RECEIVED.await(10, TimeUnit.SECONDS);
        System.out.println(both ? "received both messages" : "timed out");
        // Exit status reports whether both messages arrived within the wait.
        System.exit(both ? 0 : 1);
    }
}
