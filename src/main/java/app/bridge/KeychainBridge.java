/*
 * Stores named string values encrypted with an AES-256-GCM key kept in the Android keystore. The
 * values live in private shared preferences whose file name, the package name plus ".secure", is
 * also the key alias. set creates the key on first use, encrypts the value and saves the
 * ciphertext and IV as two Base64 fields joined by a tab; get reverses these steps. An invalid
 * name or any failure makes get return an empty string and set return false. remove deletes the
 * entry and leaves the key in place.
 */
package app.bridge;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class KeychainBridge extends BridgeModule {
	/**
	 * The key is generated inside AndroidKeyStore under the given alias and allows only GCM
	 * without padding. No user authentication is needed to use it.
	 */
	public static void createKey(String alias) throws
		InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
		KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
		keyGenerator.init(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
					.setBlockModes(KeyProperties.BLOCK_MODE_GCM)
					.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
					.setKeySize(256)
					.setUserAuthenticationRequired(false)
					.build());
		keyGenerator.generateKey();
	}

	public KeychainBridge(BridgeHost host) {
		super(host);
	}

	@Override
	public String scheme() {
		return "keychain";
	}

	@Override
	public void release() {}

	@JavascriptInterface
	public String get(String name) {
		if (isValidName(name)) {
			final String preferencesName = getPreferencesName();
			final SharedPreferences prefs = getContext().getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
			final String encoded = prefs.getString(name, null);
			if (encoded != null) {
				try {
					// The stored form is ciphertext, tab, IV; default Base64 output may contain
					// line breaks but never tabs, so splitting on the tab recovers both fields.
					final String[] tokens = encoded.split("\t");
					final byte[] ciphertext = Base64.decode(tokens[0], Base64.DEFAULT);
					final byte[] iv = Base64.decode(tokens[1], Base64.DEFAULT);

					KeyStore store = KeyStore.getInstance("AndroidKeyStore");
					store.load(null);
					SecretKey secretKey = (SecretKey)store.getKey(preferencesName, null);
					Cipher cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" +
													KeyProperties.BLOCK_MODE_GCM + "/" +
													KeyProperties.ENCRYPTION_PADDING_NONE);
					// 128 is the GCM tag length in bits; the tag travels at the end of ciphertext, so
					// altered data or a replaced key makes doFinal throw, and get returns "".
					cipher.init(Cipher.DECRYPT_MODE, secretKey, new GCMParameterSpec(128, iv));
					byte[] data = cipher.doFinal(ciphertext);
					final String result = new String(data, StandardCharsets.UTF_8);
					// The plaintext bytes are zeroed once they have been copied into the string.
					java.util.Arrays.fill(data, (byte)0);
					return result;
				} catch (Exception e) { // skip
				}
			}
		}
		return "";
	}

	public final String getPreferencesName() {
		return getContext().getPackageName() + ".secure";
	}

	@JavascriptInterface
	public void remove(String name) {
		if (isValidName(name)) {
			final String preferencesName = getPreferencesName();
			final SharedPreferences prefs = getContext().getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
			prefs.edit().remove(name).apply();
		}
	}

	@JavascriptInterface
	public boolean set(String name, String value) {
		if (!isValidName(name) || value == null)
			return false;
		try {
			final String preferencesName = getPreferencesName();
			KeyStore store = KeyStore.getInstance("AndroidKeyStore");
			store.load(null);
			// The key exists only after the first successful call to set; a get before then finds
			// no stored value and returns "".
			if (!store.containsAlias(preferencesName))
				createKey(preferencesName);
			SecretKey secretKey = (SecretKey)store.getKey(preferencesName, null);
			Cipher cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" +
			                                   KeyProperties.BLOCK_MODE_GCM + "/" +
			                                   KeyProperties.ENCRYPTION_PADDING_NONE);
			// No IV is supplied, so the cipher makes a fresh random one on each call; it must be
			// read back and stored with the ciphertext, or the value cannot be decrypted.
			cipher.init(Cipher.ENCRYPT_MODE, secretKey);
			final byte[] ciphertext = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
			final byte[] iv = cipher.getIV();

			SharedPreferences prefs = getContext().getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
			prefs.edit().putString(name, Base64.encodeToString(ciphertext, Base64.DEFAULT) + "\t" + Base64.encodeToString(iv, Base64.DEFAULT)).apply();
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
