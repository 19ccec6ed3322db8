/*
 * Extends the Paho synchronous client so a callback can be built from its class, either fetched as
 * a bean from an ISpringPlugin or created by its no-argument constructor. The callback is then
 * given this client and the connect options before it is registered. Subscriber calls setCallback
 * before connect, so the callback is in place when messages start to arrive.
 */
package cool.taomu.framework.client.mqtt;

import cool.taomu.framework.inter.ISpringPlugin;

import org.eclipse.paho.client.mqttv3.MqttClientPersistence;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.xtext.xbase.lib.Exceptions;

public class MqttClient extends org.eclipse.paho.client.mqttv3.MqttClient {
    
    public MqttClient(String serverURI, String clientId, MqttClientPersistence persistence) throws MqttException {
        super(serverURI, clientId, persistence);
    }

    public void setCallback(final MqttConnectOptions mqttConnectOptions, final Class<? extends MqttCallback> callbackClass) {
        // Passing null for the plugin makes the three-argument form create the class by
        // reflection.
        this.setCallback(mqttConnectOptions, callbackClass, null);
    }

    /**
     * @param callbackClass org.eclipse.paho.client.mqttv3.MqttCallback 的实现类
     */
    public void setCallback(final MqttConnectOptions mqttConnectOptions, final Class<? extends MqttCallback> callbackClass, final ISpringPlugin springPlugin) {
        try {
            MqttCallback cb = null;

            if (springPlugin != null) {
                cb = callbackClass.cast(springPlugin.getBeanObject(callbackClass)); 
            } else {
                cb = callbackClass.newInstance();
            }
           
            
            cb.setClient(this);
            cb.setOptions(mqttConnectOptions);

            super.setCallback(cb);
        } catch(Throwable t) {
            throw Exceptions.sneakyThrow(t);
        }
    }


}
