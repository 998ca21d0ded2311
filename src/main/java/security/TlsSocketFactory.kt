/*
 * Wraps the socket factory of a TLS SSLContext and sets TLSv1, TLSv1.1 and TLSv1.2 as the
 * protocols on the sockets it returns. Each constructor builds the delegate once. Every
 * createSocket overload delegates and then passes its result through enableTlsProtocols, while the
 * cipher-suite getters pass straight through.
 */
package security

import java.io.IOException
import java.net.InetAddress
import java.net.Socket
import java.security.SecureRandom
import javax.net.ssl.KeyManager
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager

// SSL socket factory that enables TLSv1, TLSv1.1 and TLSv1.2 on the sockets it creates

class TlsSocketFactory : SSLSocketFactory {
    private val socketFactory: SSLSocketFactory


    /**
     * If any of the three arguments is null, SSLContext.init uses the installed default for that
     * part.
     */
    constructor(keyManagers: Array<KeyManager>?, trustManagers: Array<TrustManager>?, random: SecureRandom?) : super() {

        val context = SSLContext.getInstance("TLS")

        context.init(keyManagers, trustManagers, random)
        socketFactory = context.socketFactory
    }


    constructor() : super() {
        val context = SSLContext.getInstance("TLS")
        context.init(null, null, null)


        socketFactory = context.socketFactory
    }


    override fun getDefaultCipherSuites(): Array<String> {
        return socketFactory.defaultCipherSuites
    }


    override fun getSupportedCipherSuites(): Array<String> {
        return socketFactory.supportedCipherSuites
    }


    @Throws(IOException::class)
    override fun createSocket(): Socket? {
        return enableTlsProtocols(socketFactory.createSocket())
    }


    @Throws(IOException::class)
    override fun createSocket(socket: Socket?, host: String?, port: Int, autoClose: Boolean): Socket? {
        return enableTlsProtocols(socketFactory.createSocket(socket, host, port, autoClose))
    }


    @Throws(IOException::class)
    override fun createSocket(host: String?, port: Int): Socket? {
        return enableTlsProtocols(socketFactory.createSocket(host, port))
    }


    @Throws(IOException::class)
    override fun createSocket(host: String?, port: Int, localAddr: InetAddress?, localPort: Int): Socket? {
        return enableTlsProtocols(socketFactory.createSocket(host, port, localAddr, localPort))
    }


    @Throws(IOException::class)
    override fun createSocket(address: InetAddress?, port: Int): Socket? {
        return enableTlsProtocols(socketFactory.createSocket(address, port))
    }


    @Throws(IOException::class)
    override fun createSocket(address: InetAddress?, port: Int, localAddr: InetAddress?, localPort: Int): Socket? {
        return enableTlsProtocols(socketFactory.createSocket(address, port, localAddr, localPort))
    }


    /**
     * Replaces the protocol list rather than adding to it. A null or non-SSL socket comes back
     * untouched, and a protocol name the provider does not support makes the setter throw
     * IllegalArgumentException.
     */
    private fun enableTlsProtocols(socket: Socket?): Socket? {
        if (socket != null && socket is SSLSocket) {
            socket.enabledProtocols = arrayOf("TLSv1", "TLSv1.1", "TLSv1.2")
        }

        return socket
    }
}
