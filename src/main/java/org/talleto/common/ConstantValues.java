package org.talleto.common;

/**
 * Feature flags. Each is read from the system property "talleto." + its name and is off unless
 * that property is "true".
 */
public enum ConstantValues {
    remoteRepoRequestAdditionalLogFieldsEnabled,
    trafficReplicationAddActorEnabled,
    trafficSmartRemoteAddActorEnabled;

    public boolean getBoolean() {
        return Boolean.getBoolean("talleto." + name());
    }
}
