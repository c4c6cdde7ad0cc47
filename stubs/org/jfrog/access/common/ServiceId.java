/*
 * Stand-in for the maker's access ServiceId, which no registry serves: a service identity written
 * as "<serviceType>@<id>".
 */
package org.jfrog.access.common;

public final class ServiceId {

    private final String serviceType;

    private ServiceId(String serviceType) {
        this.serviceType = serviceType;
    }

    /**
     * Throws IllegalArgumentException when the name has no service type or no id around its '@'.
     */
    public static ServiceId fromFormattedName(String formattedName) {
        int at = formattedName.indexOf('@');
        if (at <= 0 || at == formattedName.length() - 1) {
            throw new IllegalArgumentException("Not a formatted service id: " + formattedName);
        }
        return new ServiceId(formattedName.substring(0, at));
    }

    public String getServiceType() {
        return serviceType;
    }
}
