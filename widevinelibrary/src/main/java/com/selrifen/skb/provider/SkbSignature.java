/*
 * Sign-only SignatureSpi over the SKB engine for RSA, RSA-PSS and ECDSA. Lookup tables map each
 * JCA name to an engine signature algorithm and a digest. engineInitSign uses them to build sign
 * transform parameters around an SkbPrivateKey's secure data, adding PSS or curve parameters as
 * needed. Calls follow a fixed order: an optional engineSetParameter for the EC curve, then
 * engineInitSign, then updates that stream bytes into the transform, then engineSign, which reads
 * the engine output and re-encodes ECDSA results as DER. Verification and string-keyed parameters
 * throw UnsupportedOperationException.
 */
package com.selrifen.skb.provider;

import com.selrifen.skb.Engine;
import com.selrifen.skb.Transform;
import com.selrifen.skb.Transform.SignatureAlgorithm;
import com.selrifen.skb.parameters.EccParameters;
import com.selrifen.skb.parameters.RsaPssParameters;
import com.selrifen.skb.parameters.SignTransformParametersEx;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import static com.selrifen.skb.Transform.SignatureAlgorithm.*;
import static com.selrifen.skb.Transform.TransformType.SKB_TRANSFORM_TYPE_SIGN;
import static java.util.Locale.ENGLISH;

/**
 * SKB implementation of the Signature service provider interface
 */
final class SkbSignature extends SignatureSpi {

    //~--- static fields --------------------------------------------------------

    private static final Set<AlgorithmName> RSA_PSS_ALGS = new HashSet<>();
    /**
     * Names whose signing needs curve parameters; these are also the names whose output engineSign
     * DER-encodes.
     */
    private static final Set<AlgorithmName> EC_ALGS = new HashSet<>();
    /**
     * Every AlgorithmName constant has an entry here and in DIGEST_ALGORITHM_MAP, so lookups by a
     * constructed instance's name never return null. Plain ECDSA is treated as SHA-1 ECDSA.
     */
    private static final Map<AlgorithmName, SignatureAlgorithm> SKB_ALGORITHM_MAP =
        new HashMap<>();
    private static final Map<AlgorithmName, DigestAlgorithm> DIGEST_ALGORITHM_MAP =
        new HashMap<>();
    /**
     * Digest output sizes in bytes, used for the PSS parameters; NONE is 0 and never reached that
     * way, since no PSS name maps to it.
     */
    private static final Map<DigestAlgorithm, Integer> DIGEST_LENGTH_MAP =
        new HashMap<>();

    //~--- static initializers --------------------------------------------------

    static {
        // PSS names get an RSA-PSS extension in engineInitSign.
        RSA_PSS_ALGS.add(AlgorithmName.SHA1WITHRSAANDMGF1);
        RSA_PSS_ALGS.add(AlgorithmName.SHA224WITHRSAANDMGF1);
        RSA_PSS_ALGS.add(AlgorithmName.SHA256WITHRSAANDMGF1);
        RSA_PSS_ALGS.add(AlgorithmName.SHA384WITHRSAANDMGF1);
        RSA_PSS_ALGS.add(AlgorithmName.SHA512WITHRSAANDMGF1);
        RSA_PSS_ALGS.add(AlgorithmName.MD5WITHRSAANDMGF1);
        EC_ALGS.add(AlgorithmName.ECDSA);
        EC_ALGS.add(AlgorithmName.NONEWITHECDSA);
        EC_ALGS.add(AlgorithmName.SHA1WITHECDSA);
        EC_ALGS.add(AlgorithmName.SHA224WITHECDSA);
        EC_ALGS.add(AlgorithmName.SHA256WITHECDSA);
        EC_ALGS.add(AlgorithmName.SHA384WITHECDSA);
        EC_ALGS.add(AlgorithmName.SHA512WITHECDSA);
        EC_ALGS.add(AlgorithmName.MD5WITHECDSA);
        SKB_ALGORITHM_MAP.put(
            AlgorithmName.SHA1WITHRSAANDMGF1, SKB_SIGNATURE_ALGORITHM_RSA_PSS_SHA1);
        SKB_ALGORITHM_MAP.put(
            AlgorithmName.SHA224WITHRSAANDMGF1, SKB_SIGNATURE_ALGORITHM_RSA_PSS_SHA224);
        SKB_ALGORITHM_MAP.put(
            AlgorithmName.SHA256WITHRSAANDMGF1, SKB_SIGNATURE_ALGORITHM_RSA_PSS_SHA256);
        SKB_ALGORITHM_MAP.put(
            AlgorithmName.SHA384WITHRSAANDMGF1, SKB_SIGNATURE_ALGORITHM_RSA_PSS_SHA384);
        SKB_ALGORITHM_MAP.put(
            AlgorithmName.SHA512WITHRSAANDMGF1, SKB_SIGNATURE_ALGORITHM_RSA_PSS_SHA512);
        SKB_ALGORITHM_MAP.put(
            AlgorithmName.MD5WITHRSAANDMGF1, SKB_SIGNATURE_ALGORITHM_RSA_PSS_MD5);
        SKB_ALGORITHM_MAP.put(
            AlgorithmName.NONEWITHRSA, SKB_SIGNATURE_ALGORITHM_RSA);
        SKB_ALGORITHM_MAP.put(
            AlgorithmName.SHA1WITHRSA, SKB_SIGNATURE_ALGORITHM_RSA_SHA1);
        SKB_ALGORITHM_MAP.put(
            AlgorithmName.SHA224WITHRSA, SKB_SIGNATURE_ALGORITHM_RSA_SHA224);
        SKB_ALGORITHM_MAP.put(
            AlgorithmName.SHA256WITHRSA, SKB_SIGNATURE_ALGORITHM_RSA_SHA256);
        SKB_ALGORITHM_MAP.put(
            AlgorithmName.SHA384WITHRSA, SKB_SIGNATURE_ALGORITHM_RSA_SHA384);
        SKB_ALGORITHM_MAP.put(
            AlgorithmName.SHA512WITHRSA, SKB_SIGNATURE_ALGORITHM_RSA_SHA512);
        SKB_ALGORITHM_MAP.put(
            AlgorithmName.MD5WITHRSA, SKB_SIGNATURE_ALGORITHM_RSA_MD5);
        SKB_ALGORITHM_MAP.put(
            AlgorithmName.ECDSA, SKB_SIGNATURE_ALGORITHM_ECDSA_SHA1);
        SKB_ALGORITHM_MAP.put(
            AlgorithmName.NONEWITHECDSA, SKB_SIGNATURE_ALGORITHM_ECDSA);
        SKB_ALGORITHM_MAP.put(
            AlgorithmName.SHA1WITHECDSA, SKB_SIGNATURE_ALGORITHM_ECDSA_SHA1);
        SKB_ALGORITHM_MAP.put(
            AlgorithmName.SHA224WITHECDSA, SKB_SIGNATURE_ALGORITHM_ECDSA_SHA224);
        SKB_ALGORITHM_MAP.put(
            AlgorithmName.SHA256WITHECDSA, SKB_SIGNATURE_ALGORITHM_ECDSA_SHA256);
        SKB_ALGORITHM_MAP.put(
            AlgorithmName.SHA384WITHECDSA, SKB_SIGNATURE_ALGORITHM_ECDSA_SHA384);
        SKB_ALGORITHM_MAP.put(
            AlgorithmName.SHA512WITHECDSA, SKB_SIGNATURE_ALGORITHM_ECDSA_SHA512);
        SKB_ALGORITHM_MAP.put(
            AlgorithmName.MD5WITHECDSA, SKB_SIGNATURE_ALGORITHM_ECDSA_MD5);
        DIGEST_ALGORITHM_MAP.put(AlgorithmName.NONEWITHRSA, DigestAlgorithm.NONE);
        DIGEST_ALGORITHM_MAP.put(AlgorithmName.SHA1WITHRSA, DigestAlgorithm.SHA1);
        DIGEST_ALGORITHM_MAP.put(AlgorithmName.SHA224WITHRSA, DigestAlgorithm.SHA224);
        DIGEST_ALGORITHM_MAP.put(AlgorithmName.SHA256WITHRSA, DigestAlgorithm.SHA256);
        DIGEST_ALGORITHM_MAP.put(AlgorithmName.SHA384WITHRSA, DigestAlgorithm.SHA384);
        DIGEST_ALGORITHM_MAP.put(AlgorithmName.SHA512WITHRSA, DigestAlgorithm.SHA512);
        DIGEST_ALGORITHM_MAP.put(AlgorithmName.MD5WITHRSA, DigestAlgorithm.MD5);
        DIGEST_ALGORITHM_MAP.put(AlgorithmName.SHA1WITHRSAANDMGF1, DigestAlgorithm.SHA1);
        DIGEST_ALGORITHM_MAP.put(
            AlgorithmName.SHA224WITHRSAANDMGF1, DigestAlgorithm.SHA224);
        DIGEST_ALGORITHM_MAP.put(
            AlgorithmName.SHA256WITHRSAANDMGF1, DigestAlgorithm.SHA256);
        DIGEST_ALGORITHM_MAP.put(
            AlgorithmName.SHA384WITHRSAANDMGF1, DigestAlgorithm.SHA384);
        DIGEST_ALGORITHM_MAP.put(
            AlgorithmName.SHA512WITHRSAANDMGF1, DigestAlgorithm.SHA512);
        DIGEST_ALGORITHM_MAP.put(AlgorithmName.MD5WITHRSAANDMGF1, DigestAlgorithm.MD5);
        DIGEST_ALGORITHM_MAP.put(AlgorithmName.ECDSA, DigestAlgorithm.SHA1);
        DIGEST_ALGORITHM_MAP.put(AlgorithmName.NONEWITHECDSA, DigestAlgorithm.NONE);
        DIGEST_ALGORITHM_MAP.put(AlgorithmName.SHA1WITHECDSA, DigestAlgorithm.SHA1);
        DIGEST_ALGORITHM_MAP.put(AlgorithmName.SHA224WITHECDSA, DigestAlgorithm.SHA224);
        DIGEST_ALGORITHM_MAP.put(AlgorithmName.SHA256WITHECDSA, DigestAlgorithm.SHA256);
        DIGEST_ALGORITHM_MAP.put(AlgorithmName.SHA384WITHECDSA, DigestAlgorithm.SHA384);
        DIGEST_ALGORITHM_MAP.put(AlgorithmName.SHA512WITHECDSA, DigestAlgorithm.SHA512);
        DIGEST_ALGORITHM_MAP.put(AlgorithmName.MD5WITHECDSA, DigestAlgorithm.MD5);
        DIGEST_LENGTH_MAP.put(DigestAlgorithm.NONE, 0);
        DIGEST_LENGTH_MAP.put(DigestAlgorithm.SHA1, 20);
        DIGEST_LENGTH_MAP.put(DigestAlgorithm.SHA224, 28);
        DIGEST_LENGTH_MAP.put(DigestAlgorithm.SHA256, 32);
        DIGEST_LENGTH_MAP.put(DigestAlgorithm.SHA384, 48);
        DIGEST_LENGTH_MAP.put(DigestAlgorithm.SHA512, 64);
        DIGEST_LENGTH_MAP.put(DigestAlgorithm.MD5, 16);
    }

    private final AlgorithmName algorithm;
    private final DigestAlgorithm digestAlgorithm;
    /**
     * Replaced by each engineInitSign and fed by the update methods; before the first init it is
     * null, and updates and signing then fail with SignatureException.
     */
    private Transform transform;
    /**
     * Curve set by engineSetParameter; it stays for every later engineInitSign on this instance.
     */
    private EccParameters ecParams;

    //~--- constant enums -------------------------------------------------------

    enum AlgorithmName {

        //~--- enum constants ---------------------------------------------------

        NONEWITHRSA,
        SHA1WITHRSA,
        SHA224WITHRSA,
        SHA256WITHRSA,
        SHA384WITHRSA,
        SHA512WITHRSA,
        MD5WITHRSA,
        SHA1WITHRSAANDMGF1,
        SHA224WITHRSAANDMGF1,
        SHA256WITHRSAANDMGF1,
        SHA384WITHRSAANDMGF1,
        SHA512WITHRSAANDMGF1,
        MD5WITHRSAANDMGF1,
        ECDSA,
        NONEWITHECDSA,
        SHA1WITHECDSA,
        SHA224WITHECDSA,
        SHA256WITHECDSA,
        SHA384WITHECDSA,
        SHA512WITHECDSA,
        MD5WITHECDSA;
    }


    private enum DigestAlgorithm {

        //~--- enum constants ---------------------------------------------------

        NONE,
        SHA1,
        SHA224,
        SHA256,
        SHA384,
        SHA512,
        MD5;
    }

    //~--- constructors ---------------------------------------------------------

    SkbSignature(String algorithm) {
        SkbIntegrity.selfIntegrityChecking();
        // Upper-casing lets JCA spellings match, e.g. "SHA256withECDSA" becomes SHA256WITHECDSA;
        // unknown names throw IllegalArgumentException.
        this.algorithm = AlgorithmName.valueOf(algorithm.toUpperCase(ENGLISH));
        this.digestAlgorithm = DIGEST_ALGORITHM_MAP.get(this.algorithm);
    }

    //~--- methods --------------------------------------------------------------

    @Override
    protected void engineSetParameter(AlgorithmParameterSpec params)
        throws InvalidAlgorithmParameterException {
        // Only EC names accept parameters, and only as SkbEcParameterSpec; RSA and PSS signatures
        // reject every spec.
        if (EC_ALGS.contains(this.algorithm) && params instanceof SkbEcParameterSpec) {
            this.ecParams = ((SkbEcParameterSpec) params).getEccParameters();
        }
        else {
            throw new InvalidAlgorithmParameterException(
                "Parameters not supported for algorithm: " + this.algorithm);
        }

    }

    //~--- get methods ----------------------------------------------------------

    @Override
    protected Object engineGetParameter(String param) {
        throw new UnsupportedOperationException();
    }

    //~--- methods --------------------------------------------------------------

    @Override
    protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
        // Only SkbPrivateKey instances carry the engine data the transform needs; other key
        // classes are refused.
        if (!(privateKey instanceof SkbPrivateKey)) {
            throw new InvalidKeyException(
                "Unsupported private key class: " + privateKey.getClass());
        }

        // The engine algorithm comes from SKB_ALGORITHM_MAP; the null third argument leaves the
        // extension to be set below.
        SignTransformParametersEx params = new SignTransformParametersEx(
            SKB_ALGORITHM_MAP.get(algorithm),
            ((SkbPrivateKey) privateKey).getSecureData(),
            null);

        if (RSA_PSS_ALGS.contains(algorithm)) {
            // PSS parameters are built from the digest size, e.g. 32 for SHA256WITHRSAANDMGF1.
            params.setExtension(new RsaPssParameters(
                DIGEST_LENGTH_MAP.get(digestAlgorithm), null));
        }
        else if (EC_ALGS.contains(algorithm)) {
            // Without explicit parameters, the curve is inferred from the key's byte length, for
            // this key alone.
            EccParameters curve = ecParams;
            if (curve == null) {
                // getSize() is multiplied by 8 to get bits: a 32-byte key gives 256, and a 66-byte
                // key gives 528, which the next check turns into 521.
                int curveSize = ((SkbPrivateKey) privateKey).getSize() * 8;
                // A zero size leaves nothing to infer the curve from.
                if (curveSize == 0) {
                    throw new InvalidKeyException("Failed to init signature: EC parameters not set");
                }

                // P-521 keys occupy 66 bytes
                if (curveSize == 528) {
                    curveSize = 521;
                }

                // The inferred curve is used only for this transform and is not stored in
                // ecParams.
                curve = new SkbEcParameterSpec(curveSize).getEccParameters();
            }

            params.setExtension(curve);
        }

        try {
            // Engine failures surface as RuntimeException rather than InvalidKeyException.
            this.transform =
                Engine.createTransform(SKB_TRANSFORM_TYPE_SIGN, params);
        }
        catch (Exception e) {
            throw new RuntimeException("Failed to init signature", e);
        }
    }

    @Override
    protected void engineInitVerify(PublicKey publicKey) {
        // Public keys are never accepted, so a Signature from this provider can only sign.
        throw new UnsupportedOperationException("Verification not supported");
    }

    //~--- set methods ----------------------------------------------------------

    @Override
    protected void engineSetParameter(String key, Object param) {
        throw new UnsupportedOperationException();
    }

    //~--- methods --------------------------------------------------------------

    @Override
    protected void engineUpdate(byte inByte) throws SignatureException {
        try {
            // A single byte is wrapped in a one-byte array because the transform is fed only
            // through addBytes.
            byte[] buf = new byte[1];
            buf[0] = inByte;
            transform.addBytes(buf);
        }
        catch (Exception e) {
            throw new SignatureException(e);
        }
    }

    @Override
    protected void engineUpdate(byte[] inBuf, int inOfs, int inLen) throws SignatureException {
        try {
            // Offset and length are passed through, so only the inLen bytes starting at inOfs are
            // signed.
            transform.addBytes(inBuf, inOfs, inLen);
        }
        catch (Exception e) {
            throw new SignatureException(e);
        }
    }

    @Override
    protected byte[] engineSign() throws SignatureException {
        try {
            // The first call with null reports the output size so the buffer can be allocated; the
            // second call fills it.
            byte[] raw = new byte[transform.getOutput(null)];
            transform.getOutput(raw);

            // RSA and PSS signatures are returned as produced; ECDSA output, r followed by s of
            // equal length, is converted to the DER form that JCA ECDSA signatures use.
            return EC_ALGS.contains(algorithm) ? DerEncoder.encodeSignature(raw) : raw;
        }
        catch (Exception e) {
            // Any engine or encoding failure is reported as SignatureException.
            throw new SignatureException("Failed to sign data", e);
        }
    }

    @Override
    protected boolean engineVerify(byte[] sigBytes) {
        throw new UnsupportedOperationException("Verification not supported");
    }

    //~--- inner classes --------------------------------------------------------

    private static final class DerEncoder {
        /**
         * Helper to return number of bytes to encode DER length field
         * @param len Length value being encoded
         * @return Number of bytes in DER-encoded length
         */
        private static int getLenDER(int len) {
            // Returns the length field size plus the content length, not the length field alone: 1
            // + len for short lengths, plus one byte per base-256 digit of len from 128 up, so 33
            // gives 34, 200 gives 202 and 300 gives 303.
            int nSize = 1 + len;

            if (len >= 128) {
                while (len > 0) {
                    nSize++;
                    len /= 256;
                }
            }

            return nSize;
        }

        /**
         * Helper to write length field to byte buffer in DER encoding.
         * Updates the insert position.
         * @param dst The destination byte buffer
         * @param dstOfs Offset to start writing to
         * @param len The length value being encoded
         * @return The new offset after the length byte(s) has been written
         */
        private static int copyLenToDER(byte[] dst, int dstOfs, int len) {
            // Short form: a single byte holding the length itself.
            if (len < 0x7F) {
                dst[dstOfs] = (byte) len;
                return dstOfs + 1;
            }
            else {
                // Subtracting len leaves the count of length bytes: for 200, 202 - 200 = 2, so
                // 0x81 is written followed by the single byte 0xC8.
                int nCount = getLenDER(len) - len;

                dst[dstOfs] = (byte) (0x80 + nCount - 1);
                int pos = dstOfs + nCount - 1;

                // Writes len big-endian from the last length byte back toward the 0x8n prefix,
                // stopping before it would overwrite the prefix.
                do {
                    dst[pos--] = (byte) len;
                    len /= 256;
                }
                while (pos > dstOfs);

                dstOfs += nCount;
            }

            return dstOfs;
        }

        /**
         * Converts ECDSA signature to DER format
         * @param data The raw signature value
         * @return The DER-format ECDSA signature
         */
        static byte[] encodeSignature(byte[] data) {
            // The raw signature is r followed by s, each half the length; for P-256, 64 bytes give
            // two 32-byte halves.
            int size = data.length / 2;

            byte[] tmpSrc = new byte[size]; // R and S value

            System.arraycopy(data, 0, tmpSrc, 0, tmpSrc.length);

            // Both halves are read as unsigned, so a set top bit does not make r or s negative.
            BigInteger r = new BigInteger(1, tmpSrc);

            System.arraycopy(data, tmpSrc.length, tmpSrc, 0, tmpSrc.length);

            BigInteger s = new BigInteger(1, tmpSrc);

            //
            // encode into DER format:
            // Signature ::= SEQUENCE {
            //     r     INTEGER,
            //     s     INTEGER
            // }
            //

            tmpSrc = r.toByteArray(); // reuse tmpSrc

            // toByteArray gives minimal two's-complement bytes and adds a leading zero when the
            // top bit is set, as DER INTEGER requires; a 32-byte r with its top bit set becomes 33
            // bytes.
            byte[] tmpDst = s.toByteArray();

            // Content length of the SEQUENCE: two INTEGER tags plus each integer's length field
            // and bytes. With r of 33 bytes and s of 32 this is 2 + 34 + 33 = 69.
            int nSeqLen = 2 + getLenDER(tmpSrc.length) + getLenDER(tmpDst.length);

            // sequence len & R & s

            int ofs = 0;
            // Tag byte plus the sequence's own length field and content: 1 + getLenDER(69) = 71
            // bytes in the example above.
            byte[] derBuf = new byte[1 + getLenDER(nSeqLen)];

            // Written in order: 0x30, the sequence length, 0x02, the r length, r, 0x02, the s
            // length, s; each copyLenToDER call returns the offset just past its length bytes.
            derBuf[ofs++] = 0x30;
            ofs = copyLenToDER(derBuf, ofs, nSeqLen);
            derBuf[ofs++] = 0x02;
            ofs = copyLenToDER(derBuf, ofs, tmpSrc.length);

            System.arraycopy(tmpSrc, 0, derBuf, ofs, tmpSrc.length);

            ofs += tmpSrc.length;
            derBuf[ofs++] = 0x02;
            ofs = copyLenToDER(derBuf, ofs, tmpDst.length);

            System.arraycopy(tmpDst, 0, derBuf, ofs, tmpDst.length);

            // Example result: 30 45 02 21, then 33 bytes of r, then 02 20, then 32 bytes of s.
            return derBuf;
        }
    }
}
