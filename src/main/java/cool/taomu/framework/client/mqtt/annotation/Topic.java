package cool.taomu.framework.client.mqtt.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 订阅的 topic，标注在 MqttCallback 的子类上
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Topic {

    /**
     * mqtt 服务质量，ordinal() 即 QoS 等级
     */
    enum QoS {
        /**
         * Order matters: ordinal() is the QoS level 0, 1 or 2, so do not reorder these or insert
         * new values.
         */
        AT_MOST_ONCE, AT_LEAST_ONCE, EXACTLY_ONCE
    }

    /**
     * 订阅的 topic
     */
    String[] value();

    /**
     * 每个 topic 的 QoS，不足的以 AT_MOST_ONCE 补齐
     */
    QoS[] qos() default {};

    boolean cleanSession() default true;

    /**
     * 连接超时时间
     */
    int timeout() default 10;

    int keepAlive() default 20;

    /**
     * 是否使用ssl 加密连接
     */
    boolean isSsl() default false;

    /**
     * 为 "uuid" 时随机生成 clientId
     */
    String clientId() default "uuid";
}
