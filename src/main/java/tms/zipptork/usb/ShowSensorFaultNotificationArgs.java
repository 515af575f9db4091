/*
 * Carries a sensor fault's kind, severity and event id, each an empty string by default, and wraps
 * them in an AlertRequest.
 */
package tms.zipptork.usb;

import app.tauri.annotation.InvokeArg;

import unnamed.AlertRequest;

@InvokeArg
public final class ShowSensorFaultNotificationArgs {
    private String kind = "";

    private String severity = "";

    private String eventId = "";

    public String getEventId() {
        return eventId;
    }

    public String getKind() {
        return kind;
    }

    public String getSeverity() {
        return severity;
    }

    public void setEventId(String value) {
        eventId = value;
    }

    public void setKind(String value) {
        kind = value;
    }

    public void setSeverity(String value) {
        severity = value;
    }

    /**
     * Builds the request and validates it before returning it, so the caller gets back the very
     * object that validate ran on.
     */
    public AlertRequest validated() {
        AlertRequest request = new AlertRequest(kind, severity, eventId);
        request.validate();
        return request;
    }
}
