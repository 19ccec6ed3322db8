/*
 * Turns callback classes into live MQTT subscriptions. Each class carries a @Topic annotation
 * giving the topics, QoS levels, client id, timeout, keep-alive, clean-session and SSL settings,
 * and an optional @Will for a last-will message. For each non-null class, a task handed to
 * ExecutorUtils.exec builds the connect options, creates the package MqttClient, installs the
 * callback, connects, subscribes and registers a shutdown hook to unsubscribe. The broker address
 * and credentials come from the Subscriber instance and are shared by every subscription it
 * starts.
 */
package cool.taomu.framework.client.mqtt;

import com.google.gson.Gson;

import cool.taomu.framework.client.mqtt.annotation.Topic;
import cool.taomu.framework.client.mqtt.annotation.Will;
import cool.taomu.framework.inter.ISpringPlugin;
import cool.taomu.framework.utils.ExecutorUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.eclipse.xtext.xbase.lib.Conversions;
import org.eclipse.xtext.xbase.lib.Exceptions;
import org.eclipse.xtext.xbase.lib.Functions;
import org.eclipse.xtext.xbase.lib.IterableExtensions;
import org.eclipse.xtext.xbase.lib.ListExtensions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * mqtt 订阅者
 */
public class Subscriber {
    
    private final Logger LOG = LoggerFactory.getLogger(Subscriber.class);
    
    /**
     * username
     */
    private String username;

    /**
     * password
     */
    private String password;

    /**
     * host
     */
    private String ip = "0.0.0.0";

    /**
     * mqtt 端口
     */
    private int port = 1883;

    /**
     * 声明一个订阅者，设置订阅用户名密码
     * @param username
     * @param password
     */
    public Subscriber(final String username, final String password) {
        this.username = username;
        this.password = password;
    }

    public Subscriber(final String ip, int port, final String username, final String password) {
        this.username = username;
        this.password = password;
        this.ip = ip;
        this.port = port;
    }
    
    /**
     * 配置 订阅
     * @param callbacks
     */
    public void subscriber(final Class<? extends MqttCallback>... callbacks) {
        this.subscriber(null, callbacks);
    }

     /**
     * 配置 订阅
     * @param spring
     * @param callbacks
     */
    public void subscriber(final ISpringPlugin spring, final Class<? extends MqttCallback>... callbacks) {

        Consumer<Class<? extends MqttCallback>> subscribeOne = callbackClass -> {
            ExecutorUtils.exec(() -> {
                try {
                    Topic topic = callbackClass.getAnnotation(Topic.class);
                    Will will = callbackClass.getAnnotation(Will.class);

                    // A class without @Topic is skipped with no connection made and nothing
                    // logged.
                    if (topic != null) {
                        LOG.info("Topic : " + new Gson().toJson(topic.value()));
                    } else {
                        return;
                    }
                    
                    MemoryPersistence memoryPersistence = new MemoryPersistence();
                    MqttConnectOptions mqttConnectOptions = new MqttConnectOptions();
                    mqttConnectOptions.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1_1);
                    // Each setting comes from the annotation on the callback class, so two
                    // callbacks in one call can differ in session, timeout and keep-alive.
                    mqttConnectOptions.setCleanSession(topic.cleanSession());
                    mqttConnectOptions.setUserName(this.username);
                    if (this.password != null) {
                        mqttConnectOptions.setPassword(this.password.toCharArray());
                    }
                    mqttConnectOptions.setConnectionTimeout(topic.timeout());
                    mqttConnectOptions.setKeepAliveInterval(topic.keepAlive());

                    // 遗嘱消息
                    if (will != null) {
                        // The broker publishes this UTF-8 message to the will topic if the
                        // connection drops without a clean disconnect.
                        mqttConnectOptions.setWill(
                            will.topic(), 
                            will.message().getBytes("UTF-8"), 
                            will.qos(), 
                            will.retain()
                        );
                    }

                    String protocol = null;

                    if (topic.isSsl()) {
                        protocol = "ssl";
                    } else {
                        protocol = "tcp";
                    }

                    String broker = String.format("%s://%s:%d", protocol, this.ip, this.port);

                    String clientId = UUID.randomUUID().toString();

                    
                    
                    // The literal "uuid" marks a generated id. Any other value is used as the
                    // client id exactly as written.
                    if (!topic.clientId().equals("uuid")) {
                        clientId = topic.clientId();
                    }



                    MqttClient mqttClient = new MqttClient(broker, clientId, memoryPersistence);
                    // The callback is set before connect, so it already holds the client and
                    // options when the first message arrives.
                    mqttClient.setCallback(mqttConnectOptions, callbackClass, spring);
                    mqttClient.connect(mqttConnectOptions);

                    ArrayList<Integer> qoss = new ArrayList<>();

                    Functions.Function1<Topic.QoS, Integer> qosToOrdinal = qos -> qos.ordinal();
                    // The QoS enums become their ordinals, which Paho takes as levels.
                    qoss.addAll(ListExtensions.<Topic.QoS, Integer>map((List<Topic.QoS>)Conversions.doWrapArray(topic.qos()), qosToOrdinal));

                    // 使与 topic 数量 保持一致
                    for (int i = 0; qoss.size() < topic.value().length && i < topic.value().length; i++) {
                        qoss.add(Topic.QoS.AT_MOST_ONCE.ordinal());
                    }
                    
                    mqttClient.subscribe(topic.value(), (int[])Conversions.unwrapArray(qoss, int.class));

                    // Closes this subscription on JVM exit. The captured client and persistence
                    // belong to this task only.
                    Runtime.getRuntime().addShutdownHook(new Thread(){
                        @Override
                        public void run() {
                            try {
                                mqttClient.unsubscribe(topic.value());
                                mqttClient.disconnect();
                                memoryPersistence.close();
                            } catch (Throwable t) {
                                throw Exceptions.sneakyThrow(t);
                            }
                        }
                    });
                } catch (Throwable t) {
                    throw Exceptions.sneakyThrow(t);
                } 
            });
        };
        
        // Null entries in the varargs array are dropped before any task is started.
        IterableExtensions.filterNull((Iterable<Class<? extends MqttCallback>>)Conversions.doWrapArray(callbacks))
            .forEach(subscribeOne);

        // Registered again on every call to this method. JVM shutdown hooks run concurrently in no
        // set order, so the executor may shut down while the client hooks are still disconnecting.
        Runtime.getRuntime().addShutdownHook(new Thread(){
            @Override
            public void run() {
                ExecutorUtils.shutdown();
            }
        });
        
    }
}
