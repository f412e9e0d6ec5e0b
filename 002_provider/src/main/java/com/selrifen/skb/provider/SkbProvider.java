package com.selrifen.skb.provider;

import com.selrifen.skb.Engine;

import java.security.Provider;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * JCE provider that registers one service per algorithm listed in each SPI's enum, plus
 * AlgorithmParameters and a single KeyStore type.
 */
public final class SkbProvider extends Provider {
    private static final long serialVersionUID = 1L;
    public static final String PROVIDER_NAME = "selriFen";
    /**
     * The KeyStore service is registered under this exact string, so callers must pass it verbatim
     * to KeyStore.getInstance.
     */
    public static final String KEYSTORE_TYPE = "1CEC8BC9537F4F04B4D1AFD422CB840F";

    /**
     * The native library is loaded once when the class initialises; the constructor's
     * Engine.getInfo call depends on it, so a missing library fails class loading before any
     * provider exists.
     */
    static
    {
      System.loadLibrary("SecureKeyBoxJava");
    }

    private static final String INFO_FORMAT = "%s JCE provider\n" +
            "    (c) 2023 selriFen\n" +
            "    http://www.vendor.example\n" +
            "    Flags: %#010x\n" +
            "    Implementation: %s\n" +
            "    Diversification id: %s\n" +
            "    Export id: %s\n" +
            "    Export key version: %s\n" +
            "    SKB API version: %d.%d.%d\n" +
            "    Key cache: %s\n" +
            "    Key cache capacity: %s\n";

    /**
     * Builds the provider info text from the engine's reported flags, version and properties;
     * absent properties print as "null" rather than failing.
     */
    private static String getSkbInfo() throws Exception {
        Engine.Info info = Engine.getInfo();
        Engine.ApiVersion version = info.version;
        Properties properties = info.properties;
        return String.format(INFO_FORMAT, PROVIDER_NAME, info.flags, properties.getProperty("implementation"),
                properties.getProperty("diversification_guid"), properties.getProperty("export_guid"),
                properties.getProperty("export_key_version"), version.major, version.minor, version.revision,
                properties.getProperty("key_cache"), properties.getProperty("key_cache_max_items"));
    }

    /**
     * Construction calls into the native engine and may throw; callers such as the key store entry
     * create a fresh provider each time they need one.
     */
    public SkbProvider() throws Exception {
        // Version is fixed at 0.0; the info string is computed before super runs, because it is a
        // static call passed as an argument.
        super(PROVIDER_NAME, 0.0, getSkbInfo());
        initServices();
    }

    /**
     * Each algorithm name comes from an SPI enum's toString or the digest map keys, so adding a
     * constant there registers a service without touching this class.
     */
    private void initServices()
    {
        for (SkbKeyFactorySpi.KeyFactoryAlgorithm algorithm : SkbKeyFactorySpi.KeyFactoryAlgorithm.values())
            initKeyFactorySpi(algorithm.toString());

        for (SkbSecretKeyFactorySpi.SecretKeyFactoryAlgorithm algorithm : SkbSecretKeyFactorySpi.SecretKeyFactoryAlgorithm.values())
            initSecretKeyFactorySpi(algorithm.toString());

        for (SkbKeyPairGeneratorSpi.KeyPairGeneratorAlgorithm algorithm : SkbKeyPairGeneratorSpi.KeyPairGeneratorAlgorithm.values())
            initKeyPairGeneratorSpi(algorithm.toString());

        for (SkbKeyGeneratorSpi.KeyGeneratorAlgorithm algorithm : SkbKeyGeneratorSpi.KeyGeneratorAlgorithm.values())
            initKeyGeneratorSpi(algorithm.toString());

        for (SkbCipherSpi.CipherAlgorithm algorithm : SkbCipherSpi.CipherAlgorithm.values())
            initCipherSpi(algorithm.toString());

        for (SkbMacSpi.MacAlgorithm algorithm : SkbMacSpi.MacAlgorithm.values())
            initMacSpi(algorithm.toString());

        for (String algorithm : SkbMessageDigestSpi.SKB_ALGORITHM_MAP.keySet())
            initMessageDigestSpi(algorithm);

        for (SkbSignatureSpi.SignatureAlgorithm algorithm : SkbSignatureSpi.SignatureAlgorithm.values())
            initSignatureSpi(algorithm.toString());

        for (SkbKeyAgreementSpi.KeyAgreementAlgorithm algorithm : SkbKeyAgreementSpi.KeyAgreementAlgorithm.values())
            initKeyAgreementSpi(algorithm.toString());

        // Added through legacy put entries rather than Service objects, so these classes are
        // instantiated by name through reflection.
        initAlgorithmParameters();
        // Registered last; no other service here depends on it.
        initKeyStoreSpi();
    }

    private void initKeyAgreementSpi(String algorithmName)
    {
        Map<String, String> attributes = new HashMap<String, String>();
        attributes.put("SupportedKeyClasses", SkbKey.class.getName());
        // newInstance is overridden so each request builds the SPI directly with its algorithm
        // name and never uses reflection or the constructor parameter.
        putService(new Service(this, "KeyAgreement", algorithmName, SkbKeyAgreementSpi.class.getName(), null, attributes)
        {
            @Override
            public Object newInstance(Object con)
            {
                return new SkbKeyAgreementSpi(this.getAlgorithm());
            }
        });
    }

    private void initCipherSpi(String algorithmName)
    {
        Map<String, String> attributes = new HashMap<String, String>();
        attributes.put("SupportedKeyClasses", SkbKey.class.getName());
        putService(new Service(this, "Cipher", algorithmName, SkbCipherSpi.class.getName(), null, attributes)
        {
            @Override
            public Object newInstance(Object con)
            {
                return new SkbCipherSpi(this.getAlgorithm());
            }
        });
    }

    /**
     * All RSA-with-MGF1 signature names resolve to the PSS parameters class through aliases; the
     * AES entry supplies IV parameters.
     */
    private void initAlgorithmParameters()
    {
        this.put("AlgorithmParameters.AES", "com.selrifen.bouncycastle.jcajce.provider.symmetric.util.IvAlgorithmParameters");
        this.put("AlgorithmParameters.PSS", "com.selrifen.bouncycastle.jcajce.provider.asymmetric.rsa.AlgorithmParametersSpi$PSS");
        this.put("Alg.Alias.AlgorithmParameters.SHA1WITHRSAANDMGF1", "PSS");
        this.put("Alg.Alias.AlgorithmParameters.SHA224WITHRSAANDMGF1", "PSS");
        this.put("Alg.Alias.AlgorithmParameters.SHA256WITHRSAANDMGF1", "PSS");
        this.put("Alg.Alias.AlgorithmParameters.SHA384WITHRSAANDMGF1", "PSS");
        this.put("Alg.Alias.AlgorithmParameters.SHA512WITHRSAANDMGF1", "PSS");
    }

    private void initKeyFactorySpi(String algorithmName)
    {
        Map<String, String> attributes = new HashMap<String, String>();
        // Key factories advertise PKCS#8 encoded private keys; secret key factories below
        // advertise RAW.
        attributes.put("SupportedKeyFormats", "PKCS#8");
        putService(new Service(this, "KeyFactory", algorithmName, SkbKeyFactorySpi.class.getName(), null, attributes)
        {
            @Override
            public Object newInstance(Object con)
            {
                return new SkbKeyFactorySpi(this.getAlgorithm());
            }
        });
    }

    private void initKeyGeneratorSpi(String algorithmName)
    {
        putService(new Service(this, "KeyGenerator", algorithmName, SkbKeyGeneratorSpi.class.getName(), null, null)
        {
            @Override
            public Object newInstance(Object con)
            {
                return new SkbKeyGeneratorSpi(this.getAlgorithm());
            }
        });
    }

    private void initKeyPairGeneratorSpi(String algorithmName)
    {
        putService(new Service(this, "KeyPairGenerator", algorithmName, SkbKeyPairGeneratorSpi.class.getName(), null, null)
        {
            @Override
            public Object newInstance(Object con)
            {
                return new SkbKeyPairGeneratorSpi(this.getAlgorithm());
            }
        });
    }

    private void initMacSpi(String algorithmName)
    {
        Map<String, String> attributes = new HashMap<String, String>();
        attributes.put("SupportedKeyClasses", SkbKey.class.getName());
        putService(new Service(this, "Mac", algorithmName, SkbMacSpi.class.getName(), null, attributes)
        {
            @Override
            public Object newInstance(Object con)
            {
                return new SkbMacSpi(this.getAlgorithm());
            }
        });
    }

    private void initMessageDigestSpi(String algorithmName)
    {
        putService(new Service(this, "MessageDigest", algorithmName, SkbMessageDigestSpi.class.getName(), null, null)
        {
            @Override
            public Object newInstance(Object con)
            {
                return new SkbMessageDigestSpi(this.getAlgorithm());
            }
        });
    }

    private void initSecretKeyFactorySpi(String algorithmName)
    {
        Map<String, String> attributes = new HashMap<String, String>();
        attributes.put("SupportedKeyFormats", "RAW");
        putService(new Service(this, "SecretKeyFactory", algorithmName, SkbSecretKeyFactorySpi.class.getName(), null, attributes)
        {
            @Override
            public Object newInstance(Object con)
            {
                return new SkbSecretKeyFactorySpi(this.getAlgorithm());
            }
        });
    }

    private void initSignatureSpi(String algorithmName)
    {
        Map<String, String> attributes = new HashMap<String, String>();
        attributes.put("SupportedKeyClasses", SkbKey.class.getName());

        // The choice is made once per algorithm at registration time, so the platform check does
        // not run on each Signature request.
        if (PlatformUtil.useSignatureSpiWrapper()) {
            putService(new Service(this, "Signature", algorithmName, SkbSignatureSpi.class.getName(), null, attributes)
            {
                @Override
                public Object newInstance(Object con)
                {
                    return new SkbSignatureSpiWrapper(this.getAlgorithm());
                }
            });
        }
        else {
            putService(new Service(this, "Signature", algorithmName, SkbSignatureSpi.class.getName(), null, attributes)
            {
                @Override
                public Object newInstance(Object con)
                {
                    return new SkbSignatureSpi(this.getAlgorithm());
                }
            });
        }
    }

    private void initKeyStoreSpi()
    {
        // Unlike the other services this one takes no algorithm argument.
        putService(new Service(this, "KeyStore", KEYSTORE_TYPE, SkbKeyStoreSpi.class.getName(), null, null)
        {
            @Override
            public Object newInstance(Object con)
            {
                return new SkbKeyStoreSpi();
            }
        });
    }
}
