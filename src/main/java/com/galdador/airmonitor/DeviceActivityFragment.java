/*
 * Contract for DeviceActivity pages: parent attach, value redraw, activation.
 */
package com.galdador.airmonitor;

public interface DeviceActivityFragment {
    public void setParent(DeviceActivity parent);
    public void refreshCurrentValue();
    public void setActive();
}
