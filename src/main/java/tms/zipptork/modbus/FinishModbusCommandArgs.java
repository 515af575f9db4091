/*
 * Carries the outcome of a Modbus command, keyed by a ticket string, and converts it into a
 * ModbusCommandResult once its fields pass range checks. Each failed check reports its own error
 * code through Errors and yields null, so callers must treat null as a rejection.
 */
package tms.zipptork.modbus;

import app.tauri.annotation.InvokeArg;

import unnamed.Errors;
import unnamed.ModbusCommandResult;
import unnamed.StringUtils;

@InvokeArg
public final class FinishModbusCommandArgs {
    private String commandTicket = "";

    private long sequence;

    private int error;

    private long revision;

    private boolean success;

    public String getCommandTicket() {
        return commandTicket;
    }

    public int getError() {
        return error;
    }

    public long getRevision() {
        return revision;
    }

    public long getSequence() {
        return sequence;
    }

    public boolean getSuccess() {
        return success;
    }

    public void setCommandTicket(String value) {
        commandTicket = value;
    }

    public void setError(int value) {
        error = value;
    }

    public void setRevision(long value) {
        revision = value;
    }

    public void setSequence(long value) {
        sequence = value;
    }

    public void setSuccess(boolean value) {
        success = value;
    }

    /**
     * The checks run in order and stop at the first failure, so a blank ticket is the one reported
     * even when other fields are also out of range.
     */
    public ModbusCommandResult validated() {
        if (StringUtils.isBlank(commandTicket)) {
            Errors.reportInvalid("MODBUS_COMMAND_TICKET_INVALID");
            return null;
        } else if (!(1L <= sequence && sequence < 4294967296L)) {
            Errors.reportInvalid("MODBUS_COMMAND_SEQUENCE_INVALID");
            return null;
        } else if (!(0 <= error && error < 9)) {
            Errors.reportInvalid("MODBUS_COMMAND_ERROR_INVALID");
            return null;
        } else if (!(0L <= revision && revision < 4294967296L)) {
            Errors.reportInvalid("MODBUS_COMMAND_REVISION_INVALID");
            return null;
        } else {
            // The ticket is checked but not carried into the result.
            return new ModbusCommandResult(sequence, success, error, revision);
        }
    }
}
