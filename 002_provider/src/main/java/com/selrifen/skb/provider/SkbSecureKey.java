package com.selrifen.skb.provider;

import com.selrifen.skb.Engine;
import com.selrifen.skb.SecureData;

/**
 * Base for keys backed by engine SecureData; the data is fixed at construction.
 */
public abstract class SkbSecureKey extends SkbKey
{
    private static final long serialVersionUID = 1L;

    private final SecureData secureData;

    SkbSecureKey(String algorithm, SecureData secureData)
    {
        super(algorithm);
        this.secureData = secureData;
    }

    SkbSecureKey(String algorithm, byte[] encodedKey) throws Exception
    {
        super(algorithm);
        // Imports a persistent export blob; the engine's failure propagates as an exception.
        secureData = Engine.createDataFromExported(encodedKey);
    }

    public SecureData getSecureData()
    {
        return secureData;
    }

    int getSize()
    {
        // A null SecureData reports size 0 instead of throwing.
        return (secureData == null) ? 0 : secureData.getInfo().size;
    }

    byte[] exportKey() throws Exception
    {
        // Exports in persistent form, which the byte-array constructor can import again.
        return secureData.export(SecureData.ExportTarget.SKB_EXPORT_TARGET_PERSISTENT, null);
    }
}
