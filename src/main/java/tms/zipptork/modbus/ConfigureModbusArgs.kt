/*
 * The Modbus TCP server options of configureModbus: bind address, port, unit id and the
 * foreground service options. validated() checks the ranges and returns the arguments.
 */
package tms.zipptork.modbus

import app.tauri.annotation.InvokeArg
import unnamed.Errors

@InvokeArg
class ConfigureModbusArgs {
    var bindAddress: String = "0.0.0.0"
    var port: Int = 1502
    var unitId: Int = 1
    var service: ServiceOptions = ServiceOptions()

    @InvokeArg
    class ServiceOptions {
        var foregroundEnabled: Boolean = false
        var keepAwake: Boolean = false
    }

    fun validated(): ConfigureModbusArgs {
        if (port !in 1..65535) Errors.reportInvalid("MODBUS_PORT_INVALID")
        if (unitId !in 0..255) Errors.reportInvalid("MODBUS_UNIT_ID_INVALID")
        if (runCatching { java.net.InetAddress.getByName(bindAddress) }.isFailure || bindAddress.isBlank()) {
            Errors.reportInvalid("MODBUS_BIND_ADDRESS_INVALID")
        }
        return this
    }
}
