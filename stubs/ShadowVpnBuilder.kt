// Stand-in for the device's VPN tunnel under Robolectric, registered in
// src/test/resources/robolectric.properties. Robolectric's own VpnService.Builder cannot parse
// addresses off Android and its establish() gives no interface, so the service would end at once.
// This shadow keeps the session, addresses, DNS servers and routes that the service sets, and
// establish() hands back one end of a pipe, on which the service's own read loop runs.
package com.example.stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder

    var session: String? = null
    val addresses = mutableListOf<String>()
    val dnsServers = mutableListOf<String>()
    val routes = mutableListOf<String>()

    /** The end of the pipe that establish() handed to the service. */
    var tunnel: ParcelFileDescriptor? = null

    @Implementation
    fun setSession(session: String): VpnService.Builder = builder.also { this.session = session }

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder = builder.also { addresses += "$address/$prefixLength" }

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = builder.also { dnsServers += address }

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder = builder.also { routes += "$address/$prefixLength" }

    @Implementation
    fun establish(): ParcelFileDescriptor = ParcelFileDescriptor.createPipe()[0].also {
        tunnel = it
        established = this
    }

    companion object {
        /** The builder whose tunnel was established last. */
        @Volatile
        var established: ShadowVpnBuilder? = null
    }
}
