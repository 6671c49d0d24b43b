package com.evratro.vpn

import android.content.Context
import java.io.File
import java.math.BigInteger
import java.net.Socket
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.Principal
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLEngine
import javax.net.ssl.SNIMatcher
import javax.net.ssl.SNIServerName
import javax.net.ssl.SSLSocket
import javax.net.ssl.StandardConstants
import javax.net.ssl.X509ExtendedKeyManager
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.BasicConstraints
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.asn1.x509.GeneralNames
import org.bouncycastle.asn1.x509.KeyUsage
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.bouncycastle.util.IPAddress

private const val DAY_MS = 86_400_000L
private val CA_NAME = X500Name("CN=Sentryx Monitor CA, O=Sentryx Monitor")

/**
 * The app's CA for deep capture: an EC key pair and a self-signed certificate, made once and kept in
 * the app's files. The certificate lies in files/certs/ (served by the FileProvider for the install
 * guide), the key beside that folder. It signs one leaf certificate per decrypted host name.
 */
internal class CertAuthority private constructor(
    private val key: PrivateKey,
    val cert: X509Certificate,
    val certFile: File,
) {
    // One key pair serves every leaf; only the certificates differ per host.
    private val leafKeys by lazy { ecKeyPair() }
    private val leaves = ConcurrentHashMap<String, X509Certificate>()

    /**
     * The server side of TLS over [client], presenting a leaf for [name]: the CONNECT target, replaced
     * by the host the client asks for in SNI, so a flow that tun2socks hands over by IP address still
     * gets the certificate of the name the app dialled.
     */
    inner class TlsServer(client: Socket, @Volatile var name: String) {
        val socket: SSLSocket

        init {
            val keys = object : X509ExtendedKeyManager() {
                // The leaf key is EC: other key types get no alias, so the TLS stack picks EC suites.
                private fun alias(keyType: String?) = if (keyType == "EC") name else null

                override fun chooseServerAlias(keyType: String?, issuers: Array<out Principal>?, socket: Socket?) = alias(keyType)
                override fun chooseEngineServerAlias(keyType: String?, issuers: Array<out Principal>?, engine: SSLEngine?) = alias(keyType)
                override fun getCertificateChain(alias: String) = arrayOf(leaf(alias), cert)
                override fun getPrivateKey(alias: String): PrivateKey = leafKeys.private
                override fun getServerAliases(keyType: String?, issuers: Array<out Principal>?): Array<String>? = null
                override fun getClientAliases(keyType: String?, issuers: Array<out Principal>?): Array<String>? = null
                override fun chooseClientAlias(keyType: Array<out String>?, issuers: Array<out Principal>?, socket: Socket?): String? = null
            }
            // The stack asks the matcher on the ClientHello, before it chooses the certificate.
            val sni = object : SNIMatcher(StandardConstants.SNI_HOST_NAME) {
                override fun matches(serverName: SNIServerName) = true.also { name = (serverName as? SNIHostName)?.asciiName ?: name }
            }
            val context = SSLContext.getInstance("TLS").apply { init(arrayOf(keys), null, null) }
            socket = context.socketFactory.createSocket(client, name, client.port, true) as SSLSocket
            socket.useClientMode = false
            socket.sslParameters = socket.sslParameters.apply { sniMatchers = listOf(sni) }
        }
    }

    private fun leaf(name: String) = leaves.getOrPut(name) {
        // An IP literal goes into the iPAddress entry, a host name into dNSName.
        val san = GeneralName(if (IPAddress.isValid(name)) GeneralName.iPAddress else GeneralName.dNSName, name)
        sign(X500Name("CN=$name"), leafKeys.public, key, days = 365) {
            addExtension(Extension.subjectAlternativeName, false, GeneralNames(san))
        }
    }

    companion object {
        /** The CA kept in [context]'s files; made and saved on first use, then read back each time. */
        fun load(context: Context): CertAuthority = synchronized(this) {
            val certFile = File(context.filesDir, "certs/sentryx-ca.crt")
            val keyFile = File(context.filesDir, "sentryx-ca.key")
            if (!certFile.exists() || !keyFile.exists()) {
                val pair = ecKeyPair()
                val cert = sign(CA_NAME, pair.public, pair.private, days = 3650) {
                    addExtension(Extension.basicConstraints, true, BasicConstraints(true))
                    addExtension(Extension.keyUsage, true, KeyUsage(KeyUsage.keyCertSign or KeyUsage.cRLSign))
                }
                certFile.parentFile?.mkdirs()
                keyFile.writeBytes(pair.private.encoded)
                certFile.writeBytes(cert.encoded)
            }
            val cert = CertificateFactory.getInstance("X.509")
                .generateCertificate(certFile.readBytes().inputStream()) as X509Certificate
            val key = KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(keyFile.readBytes()))
            CertAuthority(key, cert, certFile)
        }
    }
}

private fun ecKeyPair() = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()

/** A certificate for [subject], issued by the app's CA and signed with [signer]. */
private fun sign(
    subject: X500Name,
    publicKey: PublicKey,
    signer: PrivateKey,
    days: Long,
    extensions: JcaX509v3CertificateBuilder.() -> Unit,
): X509Certificate {
    val now = System.currentTimeMillis()
    val builder = JcaX509v3CertificateBuilder(
        CA_NAME, BigInteger(64, SecureRandom()), Date(now - DAY_MS), Date(now + days * DAY_MS), subject, publicKey,
    ).apply(extensions)
    return JcaX509CertificateConverter().getCertificate(builder.build(JcaContentSignerBuilder("SHA256withECDSA").build(signer)))
}
