/*
 * Signs data with private keys held by the secure engine, as a JCA SignatureSpi for plain RSA,
 * RSA-PSS (the ANDMGF1 names) and ECDSA; verification and string parameters throw
 * UnsupportedOperationException. The constructor maps the name to an Algo and its digest.
 * engineInitSign turns them into an engine sign transform, attaching the PSS digest length or an
 * EC curve, which comes from an earlier engineSetParameter or else from the key size. engineUpdate
 * feeds bytes into that transform and engineSign reads its output, re-encoding EC results as DER.
 * The transform is instance state, so initSign must come before update and sign.
 */
package com.selrifen.skb.provider;

import com.selrifen.skb.Engine;
import com.selrifen.skb.Transform;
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
import java.util.Locale;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("javadoc")
final class SkbSignatureSpi extends SignatureSpi {

	/**
	 * ECDSA is an alias: it maps to the same engine algorithm and digest as SHA1WITHECDSA.
	 */
	enum Algo {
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
		MD5WITHECDSA
	}

	private enum DigestAlgo {
		NONE,
		SHA1,
		SHA224,
		SHA256,
		SHA384,
		SHA512,
		MD5
	}
	
	/**
	 * Membership decides which extension engineInitSign attaches and whether engineSign
	 * DER-encodes the output; names in neither set get no extension.
	 */
	private static final Set<Algo> RSA_PSS_ALGS = new HashSet<Algo>();
	private static final Set<Algo> EC_ALGS = new HashSet<Algo>();
	
	private static final Map<Algo, Transform.SignatureAlgorithm> SKB_ALGORITHM_MAP = new HashMap<Algo, Transform.SignatureAlgorithm>();
	private static final Map<Algo, DigestAlgo> DIGEST_ALGORITHM_MAP = new HashMap<Algo, DigestAlgo>();
	/**
	 * Digest output sizes in bytes, read only by the PSS branch of engineInitSign; NONE maps to 0,
	 * but no PSS name uses it.
	 */
	private static final Map<DigestAlgo, Integer> DIGEST_LENGTH_MAP = new HashMap<DigestAlgo, Integer>();

	static {
		RSA_PSS_ALGS.add(Algo.SHA1WITHRSAANDMGF1);
		RSA_PSS_ALGS.add(Algo.SHA224WITHRSAANDMGF1);
		RSA_PSS_ALGS.add(Algo.SHA256WITHRSAANDMGF1);
		RSA_PSS_ALGS.add(Algo.SHA384WITHRSAANDMGF1);
		RSA_PSS_ALGS.add(Algo.SHA512WITHRSAANDMGF1);
		RSA_PSS_ALGS.add(Algo.MD5WITHRSAANDMGF1);

		EC_ALGS.add(Algo.ECDSA);
		EC_ALGS.add(Algo.NONEWITHECDSA);
		EC_ALGS.add(Algo.SHA1WITHECDSA);
		EC_ALGS.add(Algo.SHA224WITHECDSA);
		EC_ALGS.add(Algo.SHA256WITHECDSA);
		EC_ALGS.add(Algo.SHA384WITHECDSA);
		EC_ALGS.add(Algo.SHA512WITHECDSA);
		EC_ALGS.add(Algo.MD5WITHECDSA);
		
		SKB_ALGORITHM_MAP.put(Algo.SHA1WITHRSAANDMGF1, Transform.SignatureAlgorithm.SKB_SIGNATURE_ALGORITHM_RSA_PSS_SHA1);
		SKB_ALGORITHM_MAP.put(Algo.SHA224WITHRSAANDMGF1, Transform.SignatureAlgorithm.SKB_SIGNATURE_ALGORITHM_RSA_PSS_SHA224);
		SKB_ALGORITHM_MAP.put(Algo.SHA256WITHRSAANDMGF1, Transform.SignatureAlgorithm.SKB_SIGNATURE_ALGORITHM_RSA_PSS_SHA256);
		SKB_ALGORITHM_MAP.put(Algo.SHA384WITHRSAANDMGF1, Transform.SignatureAlgorithm.SKB_SIGNATURE_ALGORITHM_RSA_PSS_SHA384);
		SKB_ALGORITHM_MAP.put(Algo.SHA512WITHRSAANDMGF1, Transform.SignatureAlgorithm.SKB_SIGNATURE_ALGORITHM_RSA_PSS_SHA512);
		SKB_ALGORITHM_MAP.put(Algo.MD5WITHRSAANDMGF1, Transform.SignatureAlgorithm.SKB_SIGNATURE_ALGORITHM_RSA_PSS_MD5);
		SKB_ALGORITHM_MAP.put(Algo.NONEWITHRSA, Transform.SignatureAlgorithm.SKB_SIGNATURE_ALGORITHM_RSA);
		SKB_ALGORITHM_MAP.put(Algo.SHA1WITHRSA, Transform.SignatureAlgorithm.SKB_SIGNATURE_ALGORITHM_RSA_SHA1);
		SKB_ALGORITHM_MAP.put(Algo.SHA224WITHRSA, Transform.SignatureAlgorithm.SKB_SIGNATURE_ALGORITHM_RSA_SHA224);
		SKB_ALGORITHM_MAP.put(Algo.SHA256WITHRSA, Transform.SignatureAlgorithm.SKB_SIGNATURE_ALGORITHM_RSA_SHA256);
		SKB_ALGORITHM_MAP.put(Algo.SHA384WITHRSA, Transform.SignatureAlgorithm.SKB_SIGNATURE_ALGORITHM_RSA_SHA384);
		SKB_ALGORITHM_MAP.put(Algo.SHA512WITHRSA, Transform.SignatureAlgorithm.SKB_SIGNATURE_ALGORITHM_RSA_SHA512);
		SKB_ALGORITHM_MAP.put(Algo.MD5WITHRSA, Transform.SignatureAlgorithm.SKB_SIGNATURE_ALGORITHM_RSA_MD5);
		SKB_ALGORITHM_MAP.put(Algo.ECDSA, Transform.SignatureAlgorithm.SKB_SIGNATURE_ALGORITHM_ECDSA_SHA1);
		SKB_ALGORITHM_MAP.put(Algo.NONEWITHECDSA, Transform.SignatureAlgorithm.SKB_SIGNATURE_ALGORITHM_ECDSA);
		SKB_ALGORITHM_MAP.put(Algo.SHA1WITHECDSA, Transform.SignatureAlgorithm.SKB_SIGNATURE_ALGORITHM_ECDSA_SHA1);
		SKB_ALGORITHM_MAP.put(Algo.SHA224WITHECDSA, Transform.SignatureAlgorithm.SKB_SIGNATURE_ALGORITHM_ECDSA_SHA224);
		SKB_ALGORITHM_MAP.put(Algo.SHA256WITHECDSA, Transform.SignatureAlgorithm.SKB_SIGNATURE_ALGORITHM_ECDSA_SHA256);
		SKB_ALGORITHM_MAP.put(Algo.SHA384WITHECDSA, Transform.SignatureAlgorithm.SKB_SIGNATURE_ALGORITHM_ECDSA_SHA384);
		SKB_ALGORITHM_MAP.put(Algo.SHA512WITHECDSA, Transform.SignatureAlgorithm.SKB_SIGNATURE_ALGORITHM_ECDSA_SHA512);
		SKB_ALGORITHM_MAP.put(Algo.MD5WITHECDSA, Transform.SignatureAlgorithm.SKB_SIGNATURE_ALGORITHM_ECDSA_MD5);
		
		DIGEST_ALGORITHM_MAP.put(Algo.NONEWITHRSA, DigestAlgo.NONE);
		DIGEST_ALGORITHM_MAP.put(Algo.SHA1WITHRSA, DigestAlgo.SHA1);
		DIGEST_ALGORITHM_MAP.put(Algo.SHA224WITHRSA, DigestAlgo.SHA224);
		DIGEST_ALGORITHM_MAP.put(Algo.SHA256WITHRSA, DigestAlgo.SHA256);
		DIGEST_ALGORITHM_MAP.put(Algo.SHA384WITHRSA, DigestAlgo.SHA384);
		DIGEST_ALGORITHM_MAP.put(Algo.SHA512WITHRSA, DigestAlgo.SHA512);
		DIGEST_ALGORITHM_MAP.put(Algo.MD5WITHRSA, DigestAlgo.MD5);
		
		DIGEST_ALGORITHM_MAP.put(Algo.SHA1WITHRSAANDMGF1, DigestAlgo.SHA1);
		DIGEST_ALGORITHM_MAP.put(Algo.SHA224WITHRSAANDMGF1, DigestAlgo.SHA224);
		DIGEST_ALGORITHM_MAP.put(Algo.SHA256WITHRSAANDMGF1, DigestAlgo.SHA256);
		DIGEST_ALGORITHM_MAP.put(Algo.SHA384WITHRSAANDMGF1, DigestAlgo.SHA384);
		DIGEST_ALGORITHM_MAP.put(Algo.SHA512WITHRSAANDMGF1, DigestAlgo.SHA512);
		DIGEST_ALGORITHM_MAP.put(Algo.MD5WITHRSAANDMGF1, DigestAlgo.MD5);
		
		DIGEST_ALGORITHM_MAP.put(Algo.ECDSA, DigestAlgo.SHA1);
		DIGEST_ALGORITHM_MAP.put(Algo.NONEWITHECDSA, DigestAlgo.NONE);
		DIGEST_ALGORITHM_MAP.put(Algo.SHA1WITHECDSA, DigestAlgo.SHA1);
		DIGEST_ALGORITHM_MAP.put(Algo.SHA224WITHECDSA, DigestAlgo.SHA224);
		DIGEST_ALGORITHM_MAP.put(Algo.SHA256WITHECDSA, DigestAlgo.SHA256);
		DIGEST_ALGORITHM_MAP.put(Algo.SHA384WITHECDSA, DigestAlgo.SHA384);
		DIGEST_ALGORITHM_MAP.put(Algo.SHA512WITHECDSA, DigestAlgo.SHA512);
		DIGEST_ALGORITHM_MAP.put(Algo.MD5WITHECDSA, DigestAlgo.MD5);
		
		DIGEST_LENGTH_MAP.put(DigestAlgo.NONE, 0);
		DIGEST_LENGTH_MAP.put(DigestAlgo.SHA1, 20);
		DIGEST_LENGTH_MAP.put(DigestAlgo.SHA224, 28);
		DIGEST_LENGTH_MAP.put(DigestAlgo.SHA256, 32);
		DIGEST_LENGTH_MAP.put(DigestAlgo.SHA384, 48);
		DIGEST_LENGTH_MAP.put(DigestAlgo.SHA512, 64);
		DIGEST_LENGTH_MAP.put(DigestAlgo.MD5, 16);
	}
	
	private final Algo algorithm;
	private final DigestAlgo digestAlgorithm;
	/**
	 * Replaced on each engineInitSign and null before the first one, so update or sign before
	 * initSign fails with a NullPointerException wrapped as SignatureException.
	 */
	private Transform transform;
	/**
	 * Set only by engineSetParameter and never cleared, so a curve given once applies to every
	 * later initSign on this instance.
	 */
	private EccParameters ecParams;

	SkbSignatureSpi(String algorithm) {
		SkbIntegrity.selfIntegrityChecking();
		this.algorithm = Algo.valueOf(algorithm.toUpperCase(Locale.ENGLISH));
		this.digestAlgorithm = DIGEST_ALGORITHM_MAP.get(this.algorithm);
	}

	@Override
	protected void engineSetParameter(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
		// Only EC names take parameters, and only as SkbEcParameterSpec; any other combination is
		// rejected.
		if (EC_ALGS.contains(algorithm) && params instanceof SkbEcParameterSpec) {
			ecParams = ((SkbEcParameterSpec) params).getEccParameters();
		} else {
			throw new InvalidAlgorithmParameterException("Parameters not supported for algorithm: " + algorithm);
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected Object engineGetParameter(String param) {
		throw new UnsupportedOperationException();
	}

	@Override
	protected void engineInitSign(PrivateKey key) throws InvalidKeyException {
		if (key instanceof SkbPrivateKey) {
			// Every Algo constant has an entry in this map, so skbAlgorithm is never null here.
			final Transform.SignatureAlgorithm skbAlgorithm = SKB_ALGORITHM_MAP.get(algorithm);
			final SkbSecureKey secureKey = (SkbPrivateKey) key;
			final SignTransformParametersEx params = new SignTransformParametersEx(skbAlgorithm, secureKey.getSecureData(), null);
			if (RSA_PSS_ALGS.contains(algorithm)) {
				// e.g. SHA384WITHRSAANDMGF1 passes 48 from DIGEST_LENGTH_MAP.
				params.setExtension(new RsaPssParameters(DIGEST_LENGTH_MAP.get(digestAlgorithm), null));
			} else if (EC_ALGS.contains(algorithm)) {
				EccParameters curve = ecParams;
				if (curve == null) {
					// Without explicit parameters the curve size comes from the key's byte size,
					// e.g. a 32-byte key gives 256; 0 means the key reports no data.
					int size = secureKey.getSize() * 8;
					if (size == 0) {
						throw new InvalidKeyException("Failed to init signature: EC parameters not set");
					}
					// a 521-bit key is stored in 66 bytes
					if (size == 528) {
						size = 521;
					}
					// The derived parameters belong to this key alone; a later initSign with
					// another key derives its own.
					curve = new SkbEcParameterSpec(size).getEccParameters();
				}
				params.setExtension(curve);
			}
			try {
				transform = Engine.createTransform(Transform.TransformType.SKB_TRANSFORM_TYPE_SIGN, params);
			} catch (Exception e) {
				// Engine failures surface as an unchecked RuntimeException rather than
				// InvalidKeyException, and the previous transform stays in place because the
				// assignment never happens.
				throw new RuntimeException("Failed to init signature", e);
			}
		} else {
			// Only engine-held private keys can sign; keys of any other class are refused.
			throw new InvalidKeyException("Unsupported private key class: " + key.getClass());
		}
	}

	@Override
	protected void engineInitVerify(PublicKey publicKey) {
		throw new UnsupportedOperationException("Verification not supported");
	}

	@Override
	protected void engineSetParameter(String param, Object value) {
		throw new UnsupportedOperationException();
	}

	@Override
	protected void engineUpdate(byte b) throws SignatureException {
		try {
			// addBytes takes an array, so the single byte goes into a fresh one-element buffer.
			byte[] buf = new byte[1];
			buf[0] = b;
			transform.addBytes(buf);
		} catch (Exception e) {
			throw new SignatureException(e);
		}
	}

	@Override
	protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
		try {
			transform.addBytes(b, off, len);
		} catch (Exception e) {
			throw new SignatureException(e);
		}
	}

	@Override
	protected byte[] engineSign() throws SignatureException {
		try {
			// The first getOutput call, with null, is used only for its return value as the output
			// length; the second fills a buffer of that size.
			final byte[] sig = new byte[transform.getOutput(null)];
			transform.getOutput(sig);
			// EC output is treated as r and s side by side and converted to a DER SEQUENCE; RSA
			// output is returned as it is.
			return EC_ALGS.contains(algorithm) ? DerEncoder.encodeSignature(sig) : sig;
		} catch (Exception e) {
			throw new SignatureException("Failed to sign data", e);
		}
	}

	@Override
	protected boolean engineVerify(byte[] sigBytes) {
		throw new UnsupportedOperationException("Verification not supported");
	}
	
	/**
	 * Builds the DER form of an ECDSA signature from the engine's fixed-width r followed by s.
	 */
	private static final class DerEncoder {

		private DerEncoder() {
		}

		/**
		 * Returns dataLen plus the size of its DER length field: one byte up to 127, else one
		 * prefix byte plus one per base-256 digit; e.g. 69 gives 70 and 200 gives 202.
		 */
		private static int getLenDER(int dataLen) {
			int finalLen = dataLen + 1;
			if (dataLen > 127) {
				while (dataLen > 0) {
					dataLen /= 256;
					finalLen++;
				}
			}
			return finalLen;
		}

		/**
		 * Writes the length field at offset and returns the offset just past it; for 200 it writes
		 * 0x81 then 0xC8 and returns offset + 2.
		 */
		private static int copyLenToDER(byte[] target, final int offset, int dataLen) {
			if (dataLen < 127) {
				target[offset] = (byte) dataLen;
				return offset + 1;
			}
			final int derLen = getLenDER(dataLen);
			int value = dataLen;
			// dataLen now holds the field size, e.g. 2 for 200, so the first byte becomes 0x80
			// plus the count of bytes that follow it.
			dataLen = derLen - dataLen;
			target[offset] = (byte) (128 + dataLen - 1);
			int offsetEnd = offset + dataLen;
			int index = offsetEnd - 1;
			// length bytes are written big-endian, starting from the last one
			do {
				target[index] = (byte) value;
				value /= 256;
				index--;
			} while (index > offset);
			return offsetEnd;
		}

		static byte[] encodeSignature(byte[] signature) {
			// r and s are read as unsigned halves; toByteArray adds a leading zero when the top
			// bit is set, e.g. 33 bytes for a 32-byte r whose first byte is 0x80 or more.
			final int halfLen = signature.length / 2;
			byte[] r = new byte[halfLen];
			System.arraycopy(signature, 0, r, 0, halfLen);
			final BigInteger rInt = new BigInteger(1, r);
			// The r buffer is reused for s; rInt already holds its value, since BigInteger is
			// immutable.
			System.arraycopy(signature, halfLen, r, 0, halfLen);
			final BigInteger sInt = new BigInteger(1, r);
			final byte[] rBytes = rInt.toByteArray();
			final byte[] sBytes = sInt.toByteArray();
			// SEQUENCE content: each INTEGER's tag, length field and bytes; e.g. a 33-byte r and a
			// 32-byte s give 34 + 2 + 33 = 69.
			final int derLength = getLenDER(rBytes.length) + 2 + getLenDER(sBytes.length);
			final int totalLength = getLenDER(derLength);
			// The extra byte holds the 0x30 tag; for 69 the array has 71 bytes: 30 45 02 21 r 02
			// 20 s.
			final byte[] derData = new byte[totalLength + 1];
			int offset = 0;
			derData[offset] = 0x30;
			offset++;
			offset = copyLenToDER(derData, offset, derLength);
			derData[offset] = 0x02;
			offset++;
			offset = copyLenToDER(derData, offset, rBytes.length);
			System.arraycopy(rBytes, 0, derData, offset, rBytes.length);
			offset += rBytes.length;
			derData[offset] = 0x02;
			offset++;
			offset = copyLenToDER(derData, offset, sBytes.length);
			System.arraycopy(sBytes, 0, derData, offset, sBytes.length);
			return derData;
		}
	}
}
