/*
 * ICrypto that Base64-encodes the held bytes with the JDK encoder; setData returns this, so an
 * instance built with null data can be filled and chained.
 */
package cool.taomu.framework.crypto;

/**
 * base64 编码
 */
public class Base64 implements ICrypto {

    private byte[] data;

    public Base64(final byte[] data) {
        this.data = data;
    }

    @Override
    public ICrypto setData(final byte[] data) {
        this.data = data;
        return this;
    }

    @Override
    public byte[] encode() {
        return java.util.Base64.getEncoder().encode(this.data);
    }
}
