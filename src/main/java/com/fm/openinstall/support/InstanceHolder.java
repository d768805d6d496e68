/*
 * Holds the single DeviceInfo instance, created when this class first loads.
 */
package com.fm.openinstall.support;

final class InstanceHolder {
    static final DeviceInfo INSTANCE = new DeviceInfo();
}
