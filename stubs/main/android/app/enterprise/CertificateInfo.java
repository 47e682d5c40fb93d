// Stands in for the device-management framework's CertificateInfo (android.app.enterprise), the
// certificate a VPN policy service hands back; the project only passes it on.
package android.app.enterprise;

public class CertificateInfo {
}
