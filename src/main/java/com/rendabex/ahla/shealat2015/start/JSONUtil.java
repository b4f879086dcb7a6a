package com.rendabex.ahla.shealat2015.start;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES helper behind the package check: R.string.airpush_id holds encdes(package, package) of this
 * app's own package name.
 */
public class JSONUtil {

	/** The text encrypted with DES under the first eight bytes of the key, in Base64. */
	public static String encdes(String text, String key) throws Exception {
		// ECB gives the same output for the same text and key, so a stored value can be compared.
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE,
				SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.getBytes("UTF-8"))));
		// Padding rounds up to 8-byte blocks: 20 bytes become 24, which are 32 Base64 characters.
		return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
	}
}
