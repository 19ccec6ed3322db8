/*
 * Holds everything Sender needs for one publish and offers chained setters that each assign a
 * field and return this, so a message can be built in one expression. Every field except host,
 * topic and the credentials starts with a usable default: a random UUID client id from two of the
 * constructors, QoS AT_LEAST_ONCE, message "None", retain off, a 10 second timeout and port 1883.
 * The class is Serializable, which clone relies on. toString hides the password, so the object can
 * be logged by Sender.
 */
package cool.taomu.framework.client.mqtt;

import cool.taomu.framework.client.mqtt.annotation.Topic;
import cool.taomu.framework.crypto.ICrypto;

import java.io.Serializable;
import java.util.UUID;

import org.apache.commons.lang3.SerializationUtils;
import org.eclipse.xtend.lib.annotations.Accessors;
import org.eclipse.xtend.lib.annotations.ToString;
import org.eclipse.xtext.xbase.lib.Exceptions;
import org.eclipse.xtext.xbase.lib.Pure;
import org.eclipse.xtext.xbase.lib.util.ToStringBuilder;

@Accessors
@ToString
public class SenderEntity implements Serializable {
    
	/**
	 * Becomes the MQTT client id in Sender. The no-argument and one-argument constructors fill it
	 * with a random UUID, so each entity connects under its own id.
	 */
	private String clientId;

	/**
	 * host
	 */
    private String host;

    /**
     * QoS
     */
    private Topic.QoS qos = Topic.QoS.AT_LEAST_ONCE;

    /**
     * topic
     */
    private String topic;

    /**
     * username
     */
    private String username;

    /**
     * password
     */
    private String password;

    /**
     * 内容
     */
    private String message = "None";

    /**
     * 断开连接后，是否保留
     */
    private boolean retain = false;

    /**
     * 连接超时时间
     */
    private int timeout = 10;

    /**
     * mqtt 端口
     */
    private int port = 1883;

    public SenderEntity() {
        this.clientId = UUID.randomUUID().toString();
    }

    public SenderEntity(final String topic) {
        this.clientId = UUID.randomUUID().toString();
        this.topic = topic;
    }

    /**
     * Here the caller chooses the id, which lets repeated sends reuse one identity instead of a
     * fresh UUID.
     */
    public SenderEntity(final String clientId, final String topic) {
        this.clientId = clientId;
        this.topic = topic;
    }

	/**
	 * 设置topic
	 * @param String topic
	 * @return  SenderEntity
	 */
    public SenderEntity topic(final String topic) {
        this.topic = topic;
        return this;
    }

	/**
	 * 设置 clientId
	 * @param String clientId
	 * @return  SenderEntity
	 */
	public SenderEntity clientId(final String clientId) {
		this.clientId = clientId;
		return this;
	}

    /**
     * 内容
     * @param String message
     * @return SenderEntity
     */
    public SenderEntity message(final String message) {
        // Delegates with no crypto, so the text is stored as given.
        return this.message(message, null);
    }

	/**
	 * 发送内容 message
	 * @param message
	 * @param crypto
	 * @return
	 */
    public SenderEntity message(final String message, ICrypto crypto) {
		try {
	        // With a crypto, the text's default-charset bytes are encoded by it and the result is
	        // read back as UTF-8. The stored message is therefore the encoded form, and Sender
	        // Base64-encodes that string again.
	        if (crypto != null) {
		     	byte[] encoded = crypto.setData(message.getBytes()).encode();
				this.message = new String(encoded, "UTF-8");
			} else {
				this.message = message;
			}
	        return this;
		} catch (Throwable t) {
			// Checked errors, such as an unsupported encoding or a crypto failure, leave unchecked
			// through sneakyThrow.
			throw Exceptions.sneakyThrow(t);
		}
    }

	/**
	 * QoS
	 * @param Topic.QoS qos
	 * @return  SenderEntity
	 */
    public SenderEntity qos(final Topic.QoS qos) {
        // A null here would fail in Sender when it takes the ordinal.
        this.qos = qos;
        return this;
    }

	/**
	 * 断开连接后是否保留
	 * @param boolean retain
	 * @return  SenderEntity
	 */
    public SenderEntity retain(final boolean retain) {
        this.retain = retain;
        return this;
    }

	/**
	 * 配置 Broker
	 * @param String host
	 * @param int port
	 * @return  SenderEntity
	 */
    public SenderEntity broker(final String host, int port) {
        // Sets host and port together. host has no default, so this or setHost must run before
        // sending.
        this.host = host;
        this.port = port;
        return this;
    }

	/**
	 * 设置端口
	 * @param int port
	 * @return  SenderEntity
	 */
    public SenderEntity port(int port) {
        // Changes only the port and leaves the host as set by broker or setHost.
        this.port = port;
        return this;
    }

	/**
	 * 设置用户名
	 * @param String username
	 * @return  SenderEntity
	 */
    public SenderEntity username(final String username) {
        this.username = username;
        return this;
    }

    /**
	 * 设置密码
	 * @param String pwd
	 * @return  SenderEntity
	 */
    public SenderEntity password(final String pwd) {
        this.password = pwd;
        return this;
    }

    /**
     * Makes a deep copy by serializing and deserializing this object, so every field type must
     * stay Serializable. The copy keeps the same client id.
     */
    @Override
    public SenderEntity clone() {
        return SerializationUtils.clone(this);
    }

	
	@Pure
	  public String getClientId() {
	    return this.clientId;
	  }
	  
	  public void setClientId(final String clientId) {
	    this.clientId = clientId;
	  }
	  
	  /**
	   * host
	   */
	  @Pure
	  public String getHost() {
	    return this.host;
	  }
	  
	  /**
	   * host
	   */
	  public void setHost(final String host) {
	    this.host = host;
	  }
	  
	  /**
	   * QoS
	   */
	  @Pure
	  public Topic.QoS getQos() {
	    return this.qos;
	  }
	  
	  /**
	   * QoS
	   */
	  public void setQos(final Topic.QoS qos) {
	    this.qos = qos;
	  }
	  
	  /**
	   * topic
	   */
	  @Pure
	  public String getTopic() {
	    return this.topic;
	  }
	  
	  /**
	   * topic
	   */
	  public void setTopic(final String topic) {
	    this.topic = topic;
	  }
	  
	  /**
	   * username
	   */
	  @Pure
	  public String getUsername() {
	    return this.username;
	  }
	  
	  /**
	   * username
	   */
	  public void setUsername(final String username) {
	    this.username = username;
	  }
	  
	  /**
	   * password
	   */
	  @Pure
	  public String getPassword() {
	    return this.password;
	  }
	  
	  /**
	   * password
	   */
	  public void setPassword(final String password) {
	    this.password = password;
	  }
	  
	  /**
	   * 内容
	   */
	  @Pure
	  public String getMessage() {
	    return this.message;
	  }
	  
	  /**
	   * 内容
	   */
	  public void setMessage(final String message) {
	    this.message = message;
	  }
	  
	  /**
	   * 断开连接后，是否保留
	   */
	  @Pure
	  public boolean isRetain() {
	    return this.retain;
	  }
	  
	  /**
	   * 断开连接后，是否保留
	   */
	  public void setRetain(final boolean retain) {
	    this.retain = retain;
	  }
	  
	  /**
	   * 连接超时时间
	   */
	  @Pure
	  public int getTimeout() {
	    return this.timeout;
	  }
	  
	  /**
	   * 连接超时时间
	   */
	  public void setTimeout(final int timeout) {
	    this.timeout = timeout;
	  }
	  
	  /**
	   * mqtt 端口
	   */
	  @Pure
	  public int getPort() {
	    return this.port;
	  }
	  
	  /**
	   * mqtt 端口
	   */
	  public void setPort(final int port) {
	    this.port = port;
	  }
	  
	  @Override
	  @Pure
	  public String toString() {
	    // Lists every field, with the password replaced by a fixed mask, or null when unset.
	    // Sender logs this string, so any new secret field needs the same treatment.
	    ToStringBuilder b = new ToStringBuilder(this);
	    b.add("clientId", this.clientId);
	    b.add("host", this.host);
	    b.add("qos", this.qos);
	    b.add("topic", this.topic);
	    b.add("username", this.username);
	    // 密码不输出明文，避免写入日志
	    b.add("password", this.password == null ? null : "******");
	    b.add("message", this.message);
	    b.add("retain", this.retain);
	    b.add("timeout", this.timeout);
	    b.add("port", this.port);
	    return b.toString();
	  }
}
