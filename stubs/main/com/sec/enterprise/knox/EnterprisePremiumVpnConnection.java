// Stands in for the device-management framework's EnterprisePremiumVpnConnection
// (com.sec.enterprise.knox), a VPN profile; the project only passes it on.
package com.sec.enterprise.knox;

public class EnterprisePremiumVpnConnection {
}
