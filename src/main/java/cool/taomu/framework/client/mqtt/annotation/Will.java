/*
 * Runtime annotation read from a callback class, giving the last-will topic, payload text, QoS
 * level and retain flag for its connection.
 */
package cool.taomu.framework.client.mqtt.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 遗嘱消息，标注在 MqttCallback 的子类上
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Will {

    String topic();

    String message();

    int qos();

    boolean retain();
}
