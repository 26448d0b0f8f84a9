// Stand-in for the backend's TLS certificate: a self-signed certificate for 127.0.0.1 made with
// BouncyCastle at run time. Made once per JVM (kept in a key store file named by a system property, so
// every Robolectric sandbox uses the same one); the run trusts it through javax.net.ssl.trustStore.
package de.zalvenex.stubs.servers

import java.io.File
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.Date
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.asn1.x509.GeneralNames
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

object TestCertificate {
    private const val KEY_STORE_PROPERTY = "identbackend.keyStore"
    private val password = "changeit".toCharArray()

    private val keyStore: KeyStore by lazy { synchronized(System.getProperties()) { loadOrCreate() } }

    val certificate: X509Certificate get() = keyStore.getCertificate("server") as X509Certificate

    /** OkHttp's pin form: sha256/ and the Base64 SHA-256 hash of the public key info. */
    val pin: String
        get() = "sha256/" + Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(certificate.publicKey.encoded))

    fun serverContext(): SSLContext {
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, password) }.keyManagers
        return SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
    }

    private fun loadOrCreate(): KeyStore {
        System.getProperty(KEY_STORE_PROPERTY)?.let { path ->
            return KeyStore.getInstance("PKCS12").apply { File(path).inputStream().use { load(it, password) } }
        }
        val keyPair = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        val name = X500Name("CN=127.0.0.1")
        val now = System.currentTimeMillis()
        val builder = JcaX509v3CertificateBuilder(
            name, BigInteger.valueOf(now), Date(now - 3_600_000), Date(now + 30 * 86_400_000L), name, keyPair.public
        ).addExtension(
            Extension.subjectAlternativeName, false,
            GeneralNames(arrayOf(GeneralName(GeneralName.iPAddress, "127.0.0.1"), GeneralName(GeneralName.dNSName, "localhost")))
        )
        val certificate = JcaX509CertificateConverter().getCertificate(builder.build(JcaContentSignerBuilder("SHA256withECDSA").build(keyPair.private)))
        val keyStore = store { setKeyEntry("server", keyPair.private, password, arrayOf(certificate)) }
        val trustStore = store { setCertificateEntry("identbackend", certificate) }
        System.setProperty("javax.net.ssl.trustStore", trustStore.path)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        System.setProperty("javax.net.ssl.trustStorePassword", String(password))
        System.setProperty(KEY_STORE_PROPERTY, keyStore.path)
        return KeyStore.getInstance("PKCS12").apply { keyStore.inputStream().use { load(it, password) } }
    }

    private fun store(fill: KeyStore.() -> Unit): File {
        val file = File.createTempFile("identbackend", ".p12").apply { deleteOnExit() }
        val store = KeyStore.getInstance("PKCS12").apply { load(null, null); fill() }
        file.outputStream().use { store.store(it, password) }
        return file
    }
}
