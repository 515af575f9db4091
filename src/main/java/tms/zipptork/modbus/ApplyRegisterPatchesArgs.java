/*
 * Carries the list of Modbus register patches for a Tauri command. The field starts as
 * CollectionsKt.emptyList() until a setter replaces it.
 */
package tms.zipptork.modbus;

import app.tauri.annotation.InvokeArg;

import java.util.List;

import kotlin.collections.CollectionsKt;

@InvokeArg
public final class ApplyRegisterPatchesArgs {
    private List<ModbusRegisterPatchArgs> patches = CollectionsKt.emptyList();

    public List<ModbusRegisterPatchArgs> getPatches() {
        return patches;
    }

    public void setPatches(List<ModbusRegisterPatchArgs> value) {
        patches = value;
    }
}
