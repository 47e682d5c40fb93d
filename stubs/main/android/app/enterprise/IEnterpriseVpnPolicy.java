// Stands in for the device-management framework's IEnterpriseVpnPolicy (android.app.enterprise),
// the interface of the "enterprise_vpn_policy" system service. Stub.asInterface gives the service
// object that the binder holds under this interface's name in this process; the stand-in has no
// marshalling proxy, so any other binder gives null, as if no service were there.
package android.app.enterprise;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.sec.enterprise.knox.EnterprisePremiumVpnConnection;
import com.sec.enterprise.knox.EnterpriseVpnCallback;
import com.sec.enterprise.knox.EnterpriseVpnStatusCallback;

import java.util.List;

/**
 * Declares the calls of the VPN policy service, each answered with an EnterpriseResponseData;
 * Stub.asInterface finds the object registered in this process under this interface's descriptor.
 */
public interface IEnterpriseVpnPolicy extends IInterface {
    void setVpnFrameworkSystemProperty(String framework) throws RemoteException;
    EnterpriseResponseData<EnterprisePremiumVpnConnection> getEnterpriseVpnConnection(String type, String name) throws RemoteException;
    EnterpriseResponseData<Boolean> setEnterprisePremiumVpnConnection(EnterprisePremiumVpnConnection vpn, String oldName) throws RemoteException;
    EnterpriseResponseData<Boolean> removeEnterpriseVpnConnection(String type, String name, EnterpriseVpnStatusCallback callback) throws RemoteException;
    EnterpriseResponseData<Boolean> setUserCertificate(String type, String profileName, byte[] pkcs12Blob, String password) throws RemoteException;
    EnterpriseResponseData<CertificateInfo> getUserCertificate(String type, String profileName) throws RemoteException;
    EnterpriseResponseData<Boolean> setCACertificate(String type, String profileName, byte[] certificateBlob, String password) throws RemoteException;
    EnterpriseResponseData<CertificateInfo> getCACertificate(String type, String profileName) throws RemoteException;
    EnterpriseResponseData<String> getState(String type, String profileName) throws RemoteException;
    EnterpriseResponseData<String> getErrorString(String type, String profileName) throws RemoteException;
    EnterpriseResponseData<Boolean> setForwardRoutes(String type, String profileName, List<String> networks) throws RemoteException;
    EnterpriseResponseData<List<String>> getForwardRoutes(String type, String profileName) throws RemoteException;
    EnterpriseResponseData<Boolean> enableDefaultRoute(String type, String profileName, boolean enable) throws RemoteException;
    EnterpriseResponseData<Boolean> isDefaultRouteEnabled(String type, String profileName) throws RemoteException;
    EnterpriseResponseData<Boolean> addVpnProfileToApp(int containerId, String packageName, String profileName) throws RemoteException;
    EnterpriseResponseData<Boolean> removeVpnForApplication(int containerId, String packageName) throws RemoteException;
    EnterpriseResponseData<String[]> getAllPackagesForProfile(int containerId, String profileName) throws RemoteException;
    EnterpriseResponseData<Boolean> startConnection(String type, String profileName, EnterpriseVpnCallback callback) throws RemoteException;
    EnterpriseResponseData<Boolean> stopConnection(String type, String profileName, EnterpriseVpnCallback callback) throws RemoteException;
    EnterpriseResponseData<List<EnterprisePremiumVpnConnection>> getAllEnterpriseVpnConnections(String type) throws RemoteException;
    EnterpriseResponseData<Boolean> setVpnModeOfOperation(boolean vpnMode) throws RemoteException;
    EnterpriseResponseData<Integer> getVpnModeOfOperation() throws RemoteException;

    /**
     * Unlike an AIDL-generated Stub, which is an abstract Binder implementing the interface, this
     * nested class only holds asInterface, so a service cannot be made by subclassing it.
     */
    class Stub {
        private static final String DESCRIPTOR = "android.app.enterprise.IEnterpriseVpnPolicy";

        public static IEnterpriseVpnPolicy asInterface(IBinder obj) {
            IInterface iin = obj == null ? null : obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof IEnterpriseVpnPolicy ? (IEnterpriseVpnPolicy) iin : null;
        }
    }
}
