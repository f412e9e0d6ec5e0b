/*
 * Exposes a SkbSecureKey as a JCE SecretKey, handing the algorithm and either SecureData or
 * encoded bytes to the superclass constructor.
 */
package com.selrifen.skb.provider;

import com.selrifen.skb.SecureData;

import javax.crypto.SecretKey;

public final class SkbSecretKey extends SkbSecureKey implements SecretKey
{

    private static final long serialVersionUID = 1L;


    public SkbSecretKey(String algorithm, SecureData secureData)
    {
        super(algorithm, secureData);
    }

    /**
     * Package-private, so only this provider package can rebuild a key from encoded bytes; any
     * failure is thrown to the caller.
     */
    SkbSecretKey(String algorithm, byte[] encodedKey) throws Exception
    {
        super(algorithm, encodedKey);
    }
}
