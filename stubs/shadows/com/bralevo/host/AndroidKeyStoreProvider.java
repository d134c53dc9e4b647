/*
 * Stand-in for the device's Android keystore, which Robolectric lacks and no served package provides: a
 * java.security.Provider named "AndroidKeyStore" with an in-memory KeyStore and an RSA KeyPairGenerator that
 * stores the pair under the alias of the KeyGenParameterSpec it is given, its public key readable through the alias's
 * certificate, and the keystore's RSA cipher. DeviceApplication installs it first for every run.
 */
package com.bralevo.host;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.CipherSpi;

public class AndroidKeyStoreProvider extends Provider
{
    private final Map<String, KeyPair> m_keys = new HashMap<String, KeyPair>();

    public AndroidKeyStoreProvider()
    {
        super("AndroidKeyStore", "1.0", "In-memory stand-in for the Android keystore");
        putService(new Service(this, "KeyStore", "AndroidKeyStore", KeyStoreSpi.class.getName(), null, null)
        {
            @Override
            public Object newInstance(Object parameter)
            {
                return new InMemoryKeyStore();
            }
        });
        putService(new Service(this, "KeyPairGenerator", "RSA", KeyPairGeneratorSpi.class.getName(), null, null)
        {
            @Override
            public Object newInstance(Object parameter)
            {
                return new RsaKeyPairGenerator();
            }
        });
        // the keystore's RSA cipher takes SHA-1 for the MGF1 of OAEP whatever the main digest, as SunJCE's does
        putService(new Service(this, "Cipher", "RSA", CipherSpi.class.getName(), null, null)
        {
            @Override
            public Object newInstance(Object parameter) throws NoSuchAlgorithmException
            {
                return Security.getProvider("SunJCE").getService("Cipher", "RSA").newInstance(parameter);
            }
        });
    }

    private class RsaKeyPairGenerator extends KeyPairGeneratorSpi
    {
        private KeyGenParameterSpec m_spec;

        @Override
        public void initialize(int keySize, SecureRandom random)
        {
            throw new UnsupportedOperationException("the Android keystore needs a KeyGenParameterSpec");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random)
        {
            m_spec = (KeyGenParameterSpec)params;
        }

        @Override
        public KeyPair generateKeyPair()
        {
            try
            {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                // The spec's purposes, digests and paddings are ignored and a plain SunRsaSign
                // pair is made, whereas the Android keystore enforces them when the key is used.
                generator.initialize(m_spec.getKeySize() > 0 ? m_spec.getKeySize() : 2048);
                KeyPair pair = generator.generateKeyPair();
                m_keys.put(m_spec.getKeystoreAlias(), pair);
                return pair;
            }
            catch (Exception e)
            {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The self-signed certificate that the keystore keeps with a pair: only its public key is read. */
    private static class PublicKeyCertificate extends Certificate
    {
        private static final String ONLY_THE_KEY = "only the public key of the certificate is kept";

        private final PublicKey m_publicKey;

        PublicKeyCertificate(PublicKey publicKey)
        {
            super("X.509");
            m_publicKey = publicKey;
        }

        @Override
        public PublicKey getPublicKey()
        {
            return m_publicKey;
        }

        @Override
        public byte[] getEncoded()
        {
            // This throws here, whereas certificates from the Android keystore return their X.509
            // encoding.
            throw new UnsupportedOperationException(ONLY_THE_KEY);
        }

        @Override
        public void verify(PublicKey key)
        {
            throw new UnsupportedOperationException(ONLY_THE_KEY);
        }

        @Override
        public void verify(PublicKey key, String sigProvider)
        {
            throw new UnsupportedOperationException(ONLY_THE_KEY);
        }

        @Override
        public String toString()
        {
            return "certificate of " + m_publicKey;
        }
    }

    private class InMemoryKeyStore extends KeyStoreSpi
    {
        @Override
        public Key engineGetKey(String alias, char[] password)
        {
            KeyPair pair = m_keys.get(alias);
            return pair == null ? null : pair.getPrivate();
        }

        @Override
        public boolean engineContainsAlias(String alias)
        {
            return m_keys.containsKey(alias);
        }

        @Override
        public Enumeration<String> engineAliases()
        {
            return Collections.enumeration(m_keys.keySet());
        }

        @Override
        public int engineSize()
        {
            return m_keys.size();
        }

        @Override
        public void engineLoad(InputStream stream, char[] password)
        {
        }

        @Override
        public boolean engineIsKeyEntry(String alias)
        {
            return m_keys.containsKey(alias);
        }

        @Override
        public void engineDeleteEntry(String alias)
        {
            m_keys.remove(alias);
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias)
        {
            // Every alias gives null in this stub, whereas the Android keystore returns a chain
            // holding the key's certificate.
            return null;
        }

        @Override
        public Certificate engineGetCertificate(String alias)
        {
            KeyPair pair = m_keys.get(alias);
            return pair == null ? null : new PublicKeyCertificate(pair.getPublic());
        }

        @Override
        public Date engineGetCreationDate(String alias)
        {
            // Every alias gives null here, whereas the Android keystore reports when the entry was
            // made.
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
        {
            // Importing a key throws in this stub, whereas the Android keystore accepts key
            // entries.
            throw new UnsupportedOperationException("keys are made by the KeyPairGenerator");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
        {
            throw new UnsupportedOperationException("keys are made by the KeyPairGenerator");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert)
        {
            // This throws here, whereas the Android keystore stores trusted certificate entries.
            throw new UnsupportedOperationException("keys are made by the KeyPairGenerator");
        }

        @Override
        public boolean engineIsCertificateEntry(String alias)
        {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert)
        {
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password)
        {
        }
    }
}
