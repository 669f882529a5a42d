/*
 * Runs one of three service actions chosen by kind. Kind 0 reposts notification 9001 while the
 * service is active and ignores any failure. Kind 1 disconnects through Slcore, picking the call
 * by usingVkLane, and any other kind returns a new ConnectivityUidResolver for the application
 * context. Kinds 0 and 1 return Unit.
 */
package app.vpn

import android.app.NotificationManager
import android.content.Context
import slcore.Slcore
import xyz.telvotra.app.vless.VlessVpnService

class ServiceTask(val service: VlessVpnService, val kind: Int) : () -> Any {

    override fun invoke(): Any {
        when (kind) {
            0 -> {
                if (service.serviceActive) {
                    try {
                        val nm = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                        nm.notify(9001, service.buildNotification())
                    } catch (_: Throwable) {
                    }
                }
                return Unit
            }
            1 -> {
                if (service.usingVkLane) {
                    Slcore.disconnect()
                } else {
                    Slcore.disconnectStd()
                }
                return Unit
            }
            else -> {
                return ConnectivityUidResolver(service.applicationContext)
            }
        }
    }
}
