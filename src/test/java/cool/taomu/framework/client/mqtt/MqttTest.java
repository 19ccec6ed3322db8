/*
 * Integration tests that start one in-memory Moquette broker on a free local port and drive Sender
 * and Subscriber against it. Publishing tests read payloads back through a separate Paho probe
 * client that subscribes to retained messages. Subscriber tests publish retained messages first,
 * so a subscription set up later on another thread still gets them, then poll for the callback
 * instance and its queue. Each test uses its own topics and client ids, so retained messages from
 * one test do not reach another.
 */
package cool.taomu.framework.client.mqtt;

import static org.junit.jupiter.api.Assertions.*;

import cool.taomu.framework.client.mqtt.annotation.Topic;
import cool.taomu.framework.client.mqtt.annotation.Will;
import cool.taomu.framework.crypto.Base64;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 对嵌入的 Moquette broker（127.0.0.1，空闲端口）测试发送与订阅
 */
public class MqttTest {

    /**
     * Fixed once by startBroker and read by every helper that builds a URL or entity.
     */
    static int port;

    /** 一个此刻没有人监听的端口 */
    static int freePort() throws Exception {
        // Binding port 0 lets the OS pick an unused port; the socket closes on return, so nothing
        // listens there afterwards.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @BeforeAll
    static void startBroker() throws Exception {
        port = freePort();
        Properties props = new Properties();
        props.setProperty("host", "127.0.0.1");
        props.setProperty("port", String.valueOf(port));
        // Anonymous login lets the probe client connect without credentials; with persistence off,
        // retained messages live only in memory for this run.
        props.setProperty("allow_anonymous", "true");
        props.setProperty("persistence_enabled", "false");
        props.setProperty("data_path", "target/");
        new Server().startServer(new MemoryConfig(props));
    }

    /** 记录收到的消息（base64 解码后），并登记 Subscriber 创建的实例 */
    public static class Recorder extends MqttCallback {
        /**
         * Keyed by runtime class, since getClass() in the constructor gives the subclass; a later
         * instance of the same class replaces an earlier one, which lets the Spring test detect an
         * extra instance.
         */
        static final Map<Class<?>, Recorder> CREATED = new ConcurrentHashMap<>();
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();

        public Recorder() {
            CREATED.put(getClass(), this);
        }

        @Override
        public void messageArrived(String topic, MqttMessage message) {
            // Payloads arrive Base64-encoded, so they are decoded and stored as topic=text, the
            // form the assertions compare.
            received.add(topic + "=" + new String(java.util.Base64.getDecoder().decode(message.getPayload())));
        }

        @Override
        public void connectionLost(Throwable cause) {
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
        }
    }

    /**
     * The fixed client id is read back from the injected client in the test.
     */
    @Topic(value = {"sub/a", "sub/b"}, qos = {Topic.QoS.AT_LEAST_ONCE, Topic.QoS.AT_LEAST_ONCE}, clientId = "sub-two")
    @Will(topic = "sub/will", message = "gone", qos = 1, retain = false)
    public static class TwoTopics extends Recorder {
    }

    @Topic({"spring/a"})
    @Will(topic = "spring/will", message = "gone", qos = 0, retain = false)
    public static class SpringBean extends Recorder {
    }

    /**
     * Three topics but one QoS entry, exercising padding to one QoS per topic.
     */
    @Topic(value = {"pad/a", "pad/b", "pad/c"}, qos = {Topic.QoS.EXACTLY_ONCE})
    @Will(topic = "pad/will", message = "gone", qos = 0, retain = false)
    public static class ThreeTopics extends Recorder {
    }

    /**
     * No Will annotation, so the connection is built without a last will.
     */
    @Topic({"nowill/a"})
    public static class NoWill extends Recorder {
    }

    /**
     * Each call gives a new entity aimed at the embedded broker; tests override port or password
     * on it.
     */
    static SenderEntity entity(String topic) {
        return new SenderEntity(topic).broker("127.0.0.1", port).username("user").password("secret");
    }

    /** 消息以 retain 发送，订阅建立后即可收到 */
    static void publishRetained(String... topics) {
        for (String topic : topics) {
            // Retained so a subscriber that connects later still receives it on subscribing.
            Sender.sendOut(entity(topic).message("to " + topic).retain(true));
        }
    }

    /** 之后订阅的客户端收到的 retain 消息 */
    static MqttMessage retainedOn(String topic) throws Exception {
        BlockingQueue<MqttMessage> got = new LinkedBlockingQueue<>();
        // Client id derived from the topic keeps probes in different tests distinct.
        org.eclipse.paho.client.mqttv3.MqttClient client = new org.eclipse.paho.client.mqttv3.MqttClient("tcp://127.0.0.1:" + port, "probe-" + topic, new MemoryPersistence());
        client.connect();
        // Delivered QoS is the lower of publish and subscription QoS, so subscribing at 2 lets the
        // assertion see the sender's QoS.
        client.subscribe(topic, 2, (t, message) -> got.add(message));
        // Null after 5 seconds without a message; the caller then fails on it.
        MqttMessage message = got.poll(5, TimeUnit.SECONDS);
        client.disconnect();
        client.close();
        return message;
    }

    static List<String> awaitReceived(Recorder recorder, int count) throws Exception {
        List<String> got = new ArrayList<>();
        // At most 50 rounds of 100 ms, about 5 seconds, stopping once count messages are in; fewer
        // makes the assertion fail showing what arrived.
        for (int i = 0; i < 50 && got.size() < count; i++) {
            recorder.received.drainTo(got);
            Thread.sleep(100);
        }
        // Arrival order across topics is not fixed, so results are sorted like the expected lists.
        got.sort(null);
        return got;
    }

    static Recorder awaitCreated(Class<? extends Recorder> callbackClass) throws Exception {
        // Subscriber builds the callback on another thread; this waits up to about 5 seconds for
        // its constructor to register, else returns null.
        for (int i = 0; i < 50 && !Recorder.CREATED.containsKey(callbackClass); i++) {
            Thread.sleep(100);
        }
        return Recorder.CREATED.get(callbackClass);
    }

    @Test
    void senderPublishesBase64WithQosAndRetained() throws Exception {
        Sender.sendOut(entity("pub/t").message("hello").qos(Topic.QoS.EXACTLY_ONCE).retain(true));
        MqttMessage message = retainedOn("pub/t");
        // Expected payload is the Base64 form of the sent text, so Sender encodes before
        // publishing.
        assertEquals("aGVsbG8=", new String(message.getPayload()));
        // 2 is the ordinal of EXACTLY_ONCE.
        assertEquals(2, message.getQos());
        // A null password must still work against the anonymous broker.
        Sender.sendOut(entity("pub/n").password(null).message("no password").retain(true));
        assertEquals("bm8gcGFzc3dvcmQ=", new String(retainedOn("pub/n").getPayload()));
    }

    @Test
    void senderThrowsWhenTheBrokerIsUnreachable() throws Exception {
        int closed = freePort();
        // Nothing listens on the freed port, so the connect fails with MqttException.
        assertThrows(MqttException.class, () -> Sender.sendOut(entity("x/t").port(closed)));
    }

    @Test
    void messageWithCryptoIsEncodedBeforeSending() throws Exception {
        Sender.sendOut(entity("enc/t").message("hello", new Base64(null)).retain(true));
        // Encoded twice, by the supplied Base64 crypto and then by Sender, so this is Base64 of a
        // Base64 string.
        assertEquals("YUdWc2JHOD0=", new String(retainedOn("enc/t").getPayload()));
    }

    @Test
    void subscriberReceivesItsTopicsAndHoldsClientAndOptions() throws Exception {
        publishRetained("sub/a", "sub/b");
        new Subscriber("127.0.0.1", port, "user", "secret").subscriber(TwoTopics.class);
        Recorder recorder = awaitCreated(TwoTopics.class);
        assertEquals(List.of("sub/a=to sub/a", "sub/b=to sub/b"), awaitReceived(recorder, 2));
        // The callback holds the live client and the options built from Topic and Will.
        assertTrue(recorder.client.isConnected());
        assertEquals("sub-two", recorder.client.getClientId());
        assertEquals("sub/will", recorder.options.getWillDestination());
        assertEquals("gone", new String(recorder.options.getWillMessage().getPayload()));
    }

    @Test
    void subscriberTakesTheCallbackBeanFromTheSpringPlugin() throws Exception {
        publishRetained("spring/a");
        SpringBean bean = new SpringBean();
        // The plugin returns the pre-built bean for any class, so no new instance should be made.
        new Subscriber("127.0.0.1", port, "user", "secret").subscriber(beanClass -> bean, SpringBean.class);
        assertEquals(List.of("spring/a=to spring/a"), awaitReceived(bean, 1));
        assertSame(bean, Recorder.CREATED.get(SpringBean.class));
    }

    @Test
    void missingQosValuesArePaddedToOnePerTopic() throws Exception {
        publishRetained("pad/a", "pad/b", "pad/c");
        new Subscriber("127.0.0.1", port, "user", "secret").subscriber(ThreeTopics.class);
        assertEquals(List.of("pad/a=to pad/a", "pad/b=to pad/b", "pad/c=to pad/c"), awaitReceived(awaitCreated(ThreeTopics.class), 3));
    }

    @Test
    void callbackWithoutWillSubscribesWithoutPassword() throws Exception {
        publishRetained("nowill/a");
        // Null password plus a missing Will covers both optional connect settings.
        new Subscriber("127.0.0.1", port, "user", null).subscriber(NoWill.class);
        assertEquals(List.of("nowill/a=to nowill/a"), awaitReceived(awaitCreated(NoWill.class), 1));
    }

    @Test
    void cloneIsEqualButSeparateAndToStringHidesThePassword() {
        SenderEntity entity = entity("c/t").message("hi");
        // The copy must be a distinct object with equal content whose topic change leaves the
        // original untouched, and toString must not expose the password.
        SenderEntity copy = entity.clone();
        assertNotSame(entity, copy);
        assertEquals(entity.toString(), copy.toString());
        copy.topic("other");
        assertEquals("c/t", entity.getTopic());
        assertFalse(entity.toString().contains("secret"));
    }
}
