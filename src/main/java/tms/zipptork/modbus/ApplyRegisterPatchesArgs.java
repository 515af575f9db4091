/*
 * Carries the list of Modbus register patches for a Tauri command. The field starts as
 * ListDefaults.emptyList() until a setter replaces it.
 */
package tms.zipptork.modbus;

import app.tauri.annotation.InvokeArg;

import java.util.List;

import unnamed.ListDefaults;

@InvokeArg
public final class ApplyRegisterPatchesArgs {
    private List<ModbusRegisterPatchArgs> patches = ListDefaults.emptyList();

    public List<ModbusRegisterPatchArgs> getPatches() {
        return patches;
    }

    public void setPatches(List<ModbusRegisterPatchArgs> value) {
        patches = value;
    }
}
