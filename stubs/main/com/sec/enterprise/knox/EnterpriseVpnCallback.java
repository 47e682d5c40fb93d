// Stands in for the device-management framework's EnterpriseVpnCallback (com.sec.enterprise.knox),
// the listener for a VPN connection's results; the project only hands it to the service.
package com.sec.enterprise.knox;

public interface EnterpriseVpnCallback {
}
