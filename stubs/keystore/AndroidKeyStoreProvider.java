/*
 * Stand-in for the Android keystore, which is part of the device and absent on the JVM: a JCA
 * provider named "AndroidKeyStore" with an in-memory KeyStore and an AES KeyGenerator that stores
 * each key it makes under the alias of its KeyGenParameterSpec. Keys are plain AES SecretKeySpecs,
 * so the JDK's own Cipher does the crypto. Registered through the JVM's security properties
 * (security.provider.13=keystore.AndroidKeyStoreProvider). It touches only JDK types: the spec is
 * read by reflection, since Robolectric loads android.* in its own class loader.
 */
package keystore;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.InvalidAlgorithmParameterException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreProvider extends Provider {
	/**
	 * One store for the whole process, as on a device: every KeyStore instance sees the keys
	 * every generator made.
	 */
	static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();
	static final Map<String, Date> CREATED = new ConcurrentHashMap<>();

	public AndroidKeyStoreProvider() {
		super("AndroidKeyStore", "1.0", "In-memory stand-in for the Android keystore");
		put("KeyStore.AndroidKeyStore", Store.class.getName());
		put("KeyGenerator.AES", AesGenerator.class.getName());
	}

	static void save(String alias, SecretKey key) {
		KEYS.put(alias, key);
		CREATED.put(alias, new Date());
	}

	public static final class Store extends KeyStoreSpi {
		@Override
		public Key engineGetKey(String alias, char[] password) {
			return KEYS.get(alias);
		}

		@Override
		public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
			final SecretKey key = KEYS.get(alias);
			return key == null ? null : new KeyStore.SecretKeyEntry(key);
		}

		@Override
		public Certificate[] engineGetCertificateChain(String alias) {
			return null;
		}

		@Override
		public Certificate engineGetCertificate(String alias) {
			return null;
		}

		@Override
		public Date engineGetCreationDate(String alias) {
			return CREATED.get(alias);
		}

		@Override
		public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
			if (!(key instanceof SecretKey))
				throw new KeyStoreException("Only secret keys are kept");
			save(alias, (SecretKey) key);
		}

		@Override
		public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
			throw new KeyStoreException("Encoded keys are not kept");
		}

		@Override
		public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
			throw new KeyStoreException("Certificates are not kept");
		}

		@Override
		public void engineDeleteEntry(String alias) {
			KEYS.remove(alias);
			CREATED.remove(alias);
		}

		@Override
		public Enumeration<String> engineAliases() {
			return Collections.enumeration(KEYS.keySet());
		}

		@Override
		public boolean engineContainsAlias(String alias) {
			return KEYS.containsKey(alias);
		}

		@Override
		public int engineSize() {
			return KEYS.size();
		}

		@Override
		public boolean engineIsKeyEntry(String alias) {
			return KEYS.containsKey(alias);
		}

		@Override
		public boolean engineIsCertificateEntry(String alias) {
			return false;
		}

		@Override
		public String engineGetCertificateAlias(Certificate cert) {
			return null;
		}

		@Override
		public void engineStore(OutputStream stream, char[] password) {
			throw new UnsupportedOperationException("The keystore cannot be exported");
		}

		/**
		 * load(null) is all callers do; there is nothing to read.
		 */
		@Override
		public void engineLoad(InputStream stream, char[] password) {}
	}

	public static final class AesGenerator extends KeyGeneratorSpi {
		private final SecureRandom random = new SecureRandom();
		private String alias;
		private int bits = 256;

		/**
		 * Takes the alias from getKeystoreAlias() and the size from getKeySize() (-1 when the
		 * spec leaves it unset) of a KeyGenParameterSpec.
		 */
		@Override
		protected void engineInit(AlgorithmParameterSpec spec, SecureRandom unused) throws InvalidAlgorithmParameterException {
			try {
				alias = (String) spec.getClass().getMethod("getKeystoreAlias").invoke(spec);
				final int size = (Integer) spec.getClass().getMethod("getKeySize").invoke(spec);
				if (size > 0)
					bits = size;
			} catch (ReflectiveOperationException | RuntimeException e) {
				throw new InvalidAlgorithmParameterException("Needs a KeyGenParameterSpec", e);
			}
		}

		@Override
		protected void engineInit(SecureRandom unused) {
			throw new UnsupportedOperationException("Needs a KeyGenParameterSpec");
		}

		@Override
		protected void engineInit(int keysize, SecureRandom unused) {
			throw new UnsupportedOperationException("Needs a KeyGenParameterSpec");
		}

		@Override
		protected SecretKey engineGenerateKey() {
			if (alias == null)
				throw new IllegalStateException("Not initialized");
			final byte[] bytes = new byte[bits / 8];
			random.nextBytes(bytes);
			final SecretKey key = new SecretKeySpec(bytes, "AES");
			save(alias, key);
			return key;
		}
	}
}
