/*
 * Serves HTTPS from MockWebServer with a freshly made self-signed certificate and calls the
 * register path. The client comes from ApiClient.applySslConfig, and the handshake must fail
 * because the platform does not trust that certificate.
 */
package com.syraro.usb

import javax.net.ssl.SSLHandshakeException
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.Test

class SslConfigTest {

    @Test(expected = SSLHandshakeException::class)
    fun clientRefusesAServerThePlatformDoesNotTrust() {
        val self = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
        MockWebServer().use { server ->
            server.useHttps(HandshakeCertificates.Builder().heldCertificate(self).build().sslSocketFactory(), false)
            server.enqueue(MockResponse().setBody("{}"))
            val client = ApiClient.applySslConfig(OkHttpClient.Builder()).build()
            // The test passes only if this call throws SSLHandshakeException before any reply is
            // read.
            client.newCall(Request.Builder().url(server.url("/api/v1/agent/register")).build()).execute()
        }
    }
}
