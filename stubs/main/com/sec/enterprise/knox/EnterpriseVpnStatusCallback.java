// Stands in for the device-management framework's EnterpriseVpnStatusCallback
// (com.sec.enterprise.knox), the listener for a profile removal; the project only hands it to the
// service.
package com.sec.enterprise.knox;

public interface EnterpriseVpnStatusCallback {
}
