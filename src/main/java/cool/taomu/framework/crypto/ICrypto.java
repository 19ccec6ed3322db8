/*
 * Byte transform contract: load input with setData, which returns the instance, then call encode.
 */
package cool.taomu.framework.crypto;

/**
 * 加密 / 编码
 */
public interface ICrypto {

    ICrypto setData(byte[] data);

    byte[] encode();
}
