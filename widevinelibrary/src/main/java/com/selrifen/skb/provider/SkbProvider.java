/*
 * Registers the native engine's algorithms as a JCA provider. Loading the class loads the native
 * library. The constructor builds the provider info text from engine data, then registers
 * services: for each algorithm of each key factory, generator, cipher, MAC, digest, signature and
 * key agreement type, plus algorithm parameter mappings and one key store. Each service overrides
 * newInstance to call its implementing class's constructor directly with the registered algorithm
 * name.
 */
package com.selrifen.skb.provider;

import com.selrifen.skb.Engine;

import java.security.Provider;
import java.util.HashMap;
import java.util.Properties;

public final class SkbProvider extends Provider {
    private static final long serialVersionUID = 1L;

    public static final String PROVIDER_NAME = "selriFen";

    /**
     * Type name the key store service is registered under; callers request the key store by this
     * string.
     */
    public static final String KEYSTORE_TYPE = "1CEC8BC9537F4F04B4D1AFD422CB840F";

    /**
     * Placeholders are filled by getSkbInfo in order: provider name, flags as 0x-prefixed
     * ten-character hex, four engine properties, the three API version numbers, then the two key
     * cache properties.
     */
    private static final String INFO_FORMAT = ("%s JCE provider\n"
            + "    (c) 2019 Example Vendor\n"
            + "    http://www.vendor.example\n"
            + "    Flags: %#010x\n"
            + "    Implementation: %s\n"
            + "    Diversification id: %s\n"
            + "    Export id: %s\n"
            + "    Export key version: %s\n"
            + "    SKB API version: %d.%d.%d\n"
            + "    Key cache: %s\n"
            + "    Key cache capacity: %s\n");


    static {
        // Loaded in a static block so native methods are bound before any constructor or engine
        // call runs.
        System.loadLibrary("SecureKeyBoxJava");
    }

    /**
     * Construction fails if the engine info cannot be read, because getSkbInfo runs inside the
     * super call.
     */
    public SkbProvider() throws Exception {
        super(
                PROVIDER_NAME,
                0.0,
                getSkbInfo()
        );

        // Services are registered only after the base Provider exists, since putService needs this
        // instance.
        initServices();
    }

    private static String getSkbInfo() throws Exception {
        // Absent properties appear as the text null, since getProperty returns null for them.
        Engine.Info info = Engine.getInfo();
        Engine.ApiVersion version = info.version;
        Properties properties = info.properties;
        return String.format(
                INFO_FORMAT,
                PROVIDER_NAME,
                info.flags,
                properties.getProperty("implementation"),
                properties.getProperty("diversification_guid"),
                properties.getProperty("export_guid"),
                properties.getProperty("export_key_version"),
                version.major,
                version.minor,
                version.revision,
                properties.getProperty("key_cache"),
                properties.getProperty("key_cache_max_items")
        );
    }

    private void initServices() {
        // Each loop registers one service per enum constant, using the constant's name as the
        // algorithm name. Adding a constant to one of these enums therefore exposes a new
        // algorithm.
        for (SkbKeyFactorySpi.Algo algorithm : SkbKeyFactorySpi.Algo.values()) {
            initKeyFactorySpi(algorithm.toString());
        }

        for (SkbSecretKeyFactorySpi.Algo algorithm : SkbSecretKeyFactorySpi.Algo.values()) {
            initSecretKeyFactorySpi(algorithm.toString());
        }

        for (SkbKeyPairGeneratorSpi.Algo algorithm : SkbKeyPairGeneratorSpi.Algo.values()) {
            initKeyPairGeneratorSpi(algorithm.toString());
        }

        for (SkbKeyGeneratorSpi.Algo algorithm : SkbKeyGeneratorSpi.Algo.values()) {
            initKeyGeneratorSpi(algorithm.toString());
        }

        for (SkbCipherSpi.Algo algorithm : SkbCipherSpi.Algo.values()) {
            initCipherSpi(algorithm.toString());
        }

        for (SkbMacSpi.Algo algorithm : SkbMacSpi.Algo.values()) {
            initMacSpi(algorithm.toString());
        }

        // Digest names come from the map keys, which hold hyphenated names such as SHA-256.
        for (String algorithm : SkbMessageDigestSpi.SKB_ALGORITHM_MAP.keySet()) {
            initMessageDigestSpi(algorithm);
        }

        for (SkbSignatureSpi.Algo algorithm : SkbSignatureSpi.Algo.values()) {
            initSignatureSpi(algorithm.toString());
        }

        for (SkbKeyAgreementSpi.Algo algorithm : SkbKeyAgreementSpi.Algo.values()) {
            initKeyAgreementSpi(algorithm.toString());
        }

        initAlgorithmParameters();

        initKeyStoreSpi();
    }

    private void initKeyAgreementSpi(String algorithm) {
        HashMap<String, String> attributes = new HashMap<>();
        // Provider.Service.supportsParameter reads this attribute, so the service matches only
        // keys of the engine's key class.
        attributes.put("SupportedKeyClasses", SkbKey.class.getName());
        putService(new Service(this, "KeyAgreement", algorithm, SkbKeyAgreement.class.getName(), null, attributes) {
            public Object newInstance(Object constructorParameter) {
                // getAlgorithm returns the name this service was registered under, so one
                // anonymous class serves every algorithm.
                return new SkbKeyAgreement(this.getAlgorithm());
            }
        });
    }

    private void initCipherSpi(String algorithm) {
        HashMap<String, String> attributes = new HashMap<>();
        attributes.put("SupportedKeyClasses", SkbKey.class.getName());
        putService(new Service(this, "Cipher", algorithm, SkbCipher.class.getName(), null, attributes) {
            public Object newInstance(Object constructorParameter) {
                return new SkbCipher(this.getAlgorithm());
            }
        });
    }


    private void initAlgorithmParameters() {
        // These property entries name classes by string, so the framework creates them by
        // reflection, unlike the services above.
        put("AlgorithmParameters.AES", "com.selrifen.bouncycastle.jcajce.provider.symmetric.util.IvAlgorithmParameters");

        put("AlgorithmParameters.PSS", "com.selrifen.bouncycastle.jcajce.provider.asymmetric.rsa.AlgorithmParametersSpi$PSS");
        // Each alias makes its name resolve to the PSS parameters entry.
        put("Alg.Alias.AlgorithmParameters.SHA1WITHRSAANDMGF1", "PSS");
        put("Alg.Alias.AlgorithmParameters.SHA224WITHRSAANDMGF1", "PSS");
        put("Alg.Alias.AlgorithmParameters.SHA256WITHRSAANDMGF1", "PSS");
        put("Alg.Alias.AlgorithmParameters.SHA384WITHRSAANDMGF1", "PSS");
        put("Alg.Alias.AlgorithmParameters.SHA512WITHRSAANDMGF1", "PSS");
    }

    private void initKeyFactorySpi(String algorithm) {
        HashMap<String, String> attributes = new HashMap<>();
        // Advertises PKCS#8 as the encoded key format this factory accepts.
        attributes.put("SupportedKeyFormats", "PKCS#8");
        putService(new Service(this, "KeyFactory", algorithm, SkbKeyFactorySpi.class.getName(), null, attributes) {
            public Object newInstance(Object constructorParameter) {
                return new SkbKeyFactorySpi(this.getAlgorithm());
            }
        });
    }

    private void initKeyGeneratorSpi(String algorithm) {
        Service result = new Service(this, "KeyGenerator", algorithm, SkbKeyGenerator.class.getName(), null, null) {
            public Object newInstance(Object constructorParameter) {
                return new SkbKeyGenerator(this.getAlgorithm());
            }
        };
        putService(result);
    }

    private void initKeyPairGeneratorSpi(String algorithm) {
        Service result = new Service(this, "KeyPairGenerator", algorithm, SkbKeyPairGeneratorSpi.class.getName(), null, null) {
            public Object newInstance(Object constructorParameter) {
                return new SkbKeyPairGeneratorSpi(this.getAlgorithm());
            }
        };
        putService(result);
    }

    private void initMacSpi(String algorithm) {
        HashMap<String, String> attributes = new HashMap<>();
        attributes.put("SupportedKeyClasses", SkbKey.class.getName());
        Service result = new Service(this, "Mac", algorithm, SkbMacSpi.class.getName(), null, attributes) {
            public Object newInstance(Object constructorParameter) {
                return new SkbMacSpi(this.getAlgorithm());
            }
        };
        putService(result);
    }

    private void initMessageDigestSpi(String algorithm) {
        Service result = new Service(this, "MessageDigest", algorithm, SkbMessageDigestSpi.class.getName(), null, null) {
            public Object newInstance(Object constructorParameter) {
                return new SkbMessageDigestSpi(this.getAlgorithm());
            }
        };
        putService(result);
    }

    private void initSecretKeyFactorySpi(String algorithm) {
        HashMap<String, String> attributes = new HashMap<>();
        // Secret keys are accepted in RAW encoded form.
        attributes.put("SupportedKeyFormats", "RAW");
        Service result = new Service(this, "SecretKeyFactory", algorithm, SkbSecretKeyFactorySpi.class.getName(), null, attributes) {
            public Object newInstance(Object constructorParameter) {
                return new SkbSecretKeyFactorySpi(this.getAlgorithm());
            }
        };
        putService(result);
    }

    private void initSignatureSpi(String algorithm) {
        HashMap<String, String> attributes = new HashMap<>();
        attributes.put("SupportedKeyClasses", SkbKey.class.getName());

        // The system info check decides at registration whether signatures use the wrapper or the
        // plain implementation. Both register the same class name, so only newInstance differs.
        if (SkbSystemInfo.useSignatureSpiWrapper()) {
            Service result = new Service(this, "Signature", algorithm, SkbSignatureSpi.class.getName(), null, attributes) {
                public Object newInstance(Object constructorParameter) {
                    return new SkbSignatureSpiWrapper(this.getAlgorithm());
                }
            };
            putService(result);
        } else {
            Service result = new Service(this, "Signature", algorithm, SkbSignatureSpi.class.getName(), null, attributes) {
                public Object newInstance(Object constructorParameter) {
                    return new SkbSignatureSpi(this.getAlgorithm());
                }
            };
            putService(result);
        }
    }

    private void initKeyStoreSpi() {
        Service result = new Service(this, "KeyStore", KEYSTORE_TYPE, SkbKeyStoreSpi.class.getName(), null, null) {
            public Object newInstance(Object constructorParameter) {
                // The constructor parameter is ignored; the key store stays empty until engineLoad
                // runs.
                return new SkbKeyStoreSpi();
            }
        };
        putService(result);
    }
}
