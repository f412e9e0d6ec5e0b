/*
 * Base for keys whose material lives in engine-held SecureData: a key either adopts an existing
 * SecureData or rebuilds one from an exported byte blob, and can export itself again for the
 * persistent target.
 */
package com.selrifen.skb.provider;

import com.selrifen.skb.Engine;
import com.selrifen.skb.SecureData;

@SuppressWarnings("javadoc")
public abstract class SkbSecureKey extends SkbKey {
	
	private static final long serialVersionUID = 1;
	
	private final SecureData secureData;

	SkbSecureKey(String algorithm, SecureData secureData) {
		super(algorithm);
		this.secureData = secureData;
	}

	SkbSecureKey(String algorithm, byte[] encodedData) throws Exception {
		super(algorithm);
		this.secureData = Engine.createDataFromExported(encodedData);
	}
	
	public SecureData getSecureData() {
		return secureData;
	}
	
	int getSize() {
		// Byte size reported by the engine, 0 when no data is held; SkbSignatureSpi multiplies it
		// by 8 to choose an EC curve.
		return secureData == null ? 0 : secureData.getInfo().size;
	}
	
	byte[] exportKey() throws Exception {
		return secureData.export(SecureData.ExportTarget.SKB_EXPORT_TARGET_PERSISTENT, null);
	}
}
