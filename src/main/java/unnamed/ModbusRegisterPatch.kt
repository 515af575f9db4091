/*
 * Data holder grouping a register bank, an address and a list of integer values.
 */
package unnamed

data class ModbusRegisterPatch(
    val bank: RegisterBank,
    val address: Int,
    val values: List<Int>,
)
