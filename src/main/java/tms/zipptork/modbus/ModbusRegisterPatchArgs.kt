/*
 * One register patch of applyRegisterPatches: the bank name, the first address and the values.
 */
package tms.zipptork.modbus

import app.tauri.annotation.InvokeArg
import unnamed.Errors
import unnamed.ModbusRegisterPatch
import unnamed.RegisterBank

@InvokeArg
class ModbusRegisterPatchArgs {
    var bank: String = ""
    var address: Int = 0
    var values: List<Int> = emptyList()

    fun validated(): ModbusRegisterPatch {
        // The bank name matches a RegisterBank entry ignoring case, so holding and HOLDING both
        // pick the holding bank.
        val registerBank = RegisterBank.entries.firstOrNull { it.name.equals(bank, ignoreCase = true) }
            ?: Errors.reportInvalid("MODBUS_PATCH_BANK_INVALID")
        // The patch must fit in the 65536 registers. Address 65530 with six values ends at 65535
        // and passes; with seven values it reaches 65537 and is rejected.
        if (values.isEmpty() || address !in 0..65535 || address + values.size > 65536) {
            Errors.reportInvalid("MODBUS_PATCH_ADDRESS_INVALID")
        }
        if (values.any { it !in 0..65535 }) Errors.reportInvalid("MODBUS_PATCH_VALUE_INVALID")
        return ModbusRegisterPatch(registerBank, address, values)
    }
}
