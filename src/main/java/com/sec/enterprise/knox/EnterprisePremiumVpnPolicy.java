package com.sec.enterprise.knox;

import android.app.enterprise.CertificateInfo;
import android.app.enterprise.EnterpriseResponseData;
import android.app.enterprise.IEnterpriseVpnPolicy;
import android.app.enterprise.license.EnterpriseLicenseManager;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import java.util.List;

/**
 * Forwards each VPN policy request to the "enterprise_vpn_policy" system service and unwraps the
 * EnterpriseResponseData it returns. Binder failures are logged and turned into default return
 * values; only a failure state of 1 surfaces as an exception.
 */
public class EnterprisePremiumVpnPolicy
{

	private static String TAG = "EnterprisePremiumVpnPolicy";
	private IEnterpriseVpnPolicy mService;
    	/**
    	 * Every policy call overwrites this field with its own response, so it holds only the
    	 * latest response received on this instance, from whichever thread made the call.
    	 */
    	private EnterpriseResponseData<?> mEnterpriseResponseData;

    	/**
    	 * Passed as the container id by addVpnProfileToApp, removeVpnForApplication and
    	 * getAllPackagesForProfile.
    	 */
    	private static final int INVALID_CONTAINER_ID = 0; 

	/** VPN type for the security provider based VPN service.
	 */
	public static final String VPN_TYPE_KEYVPN = "key_vpn";

	/**
     * Constructor
     * 
     * @hide
     * 
     */
	EnterprisePremiumVpnPolicy(){	}

	private IEnterpriseVpnPolicy getService() {
		if (mService == null) {
			// The binder proxy is looked up once and cached. If the service is not registered yet,
			// the field stays null and the lookup is repeated on the next call.
			mService = IEnterpriseVpnPolicy.Stub.asInterface(ServiceManager.getService("enterprise_vpn_policy"));
		}
		return mService;
	}
	
	/**
    * Sets the VPN framework service property
    * @param currentFramework - VPN Framework we wish to set as the system property
    * @hide
    */
    public void setVpnFrameworkSystemProperty(String currentFramework) {
        try{
            // This is the only method that catches every Exception. If the service is unavailable,
            // getService() returns null, and the resulting NullPointerException is logged here
            // instead of reaching the caller.
            getService().setVpnFrameworkSystemProperty(currentFramework);
        }catch(Exception e){
			Log.e(TAG, "Exception at setVpnFrameworkProperty"+Log.getStackTraceString(e));
        }
    }

	/**
	 * Retrieve the Enterprise VPN Connection that matches the provided profile
	 * name.
	 * @param type
	 *            , the type of the VPN profile for which to retrieve the
	 *            connection details.
	 * @param name
	 *            , the VPN connection profile name for which to retrieve
	 *            connection details.
	 * @return {@link EnterprisePremiumVpnConnection}, returns the connection details.
	 * @see EnterprisePremiumVpnConnection
	 */	
	 public EnterprisePremiumVpnConnection getEnterprisePremiumVpnConnection(String type,String name) throws UnsupportedOperationException{
	 // Null is returned when the service is missing, the response is null, a RemoteException
	 // occurs, or the failure state is neither 0 nor 1.
	 EnterprisePremiumVpnConnection getEnterpriseVpnConnectionValue=null;
        try{
            // The calls below read mService directly after this check, which relies on
            // getService() having stored the proxy in the field.
            if(getService()!=null){
            	EnterpriseLicenseManager.log("EnterprisePremiumVpnPolicy.getEnterprisePremiumVpnConnection");
		 	mEnterpriseResponseData = mService.getEnterpriseVpnConnection(type, name);
			if(mEnterpriseResponseData!=null){
				// A failure state of 0 means the service accepted the call and getData() holds the
				// result. A state of 1 becomes an UnsupportedOperationException, which the
				// RemoteException handler below does not catch, so it reaches the caller. Any
				// other state falls through, and the method returns null.
				if( mEnterpriseResponseData!=null && mEnterpriseResponseData.getFailureState()==0){
					getEnterpriseVpnConnectionValue = (EnterprisePremiumVpnConnection) mEnterpriseResponseData.getData();
				}else if( mEnterpriseResponseData!=null && mEnterpriseResponseData.getFailureState()==1){
					throw new UnsupportedOperationException();
				}
			}else{
				Log.e(TAG,"getting premium vpn connection > response data == null");
			}
            }else {
                Log.e(TAG,"getting premium vpn connection  > service == null");
            }
        } catch (RemoteException e) {
            // A binder failure is logged with its stack trace and never reaches the caller as an
            // exception; the default value is returned instead.
            Log.e(TAG,"getting premium vpn connection >> Exception"+ Log.getStackTraceString(e));
        }
        return getEnterpriseVpnConnectionValue;
	 }
	
	/**
	 * Either create a new or update an existing Enterprise VPN Connection
	 * that matches the name of the provided profile.
	 * @param vpn
	 *            , the vpn connection to be set (new to create or existing to
	 *            update).
	 * @param oldName
	 *            , the connection name of the existing vpn connection. This
	 *            field should be null only if vpn profile is new otherwise it
	 *            should be either same as connection name or different in
	 *            case of rename (update) of profile.
	 * @return true, if set was successfully.
	 * @see EnterprisePremiumVpnConnection
	 */
	 public boolean setEnterpriseVpnConnection(EnterprisePremiumVpnConnection vpn,
		String oldName) throws UnsupportedOperationException
	{
		// This stays false on a missing service, a null response, a RemoteException, or a failure
		// state other than 0 and 1. A false result therefore does not tell these cases apart from
		// a request the service rejected.
		boolean setEnterpriseVpnConnectionValue=false;
		try{
            if(getService()!=null){
            	EnterpriseLicenseManager.log("EnterprisePremiumVpnPolicy.setEnterpriseVpnConnection");
		 	mEnterpriseResponseData = mService.setEnterprisePremiumVpnConnection(vpn, oldName);
			if(mEnterpriseResponseData!=null){
				if(mEnterpriseResponseData.getFailureState()==0){
					// The data is cast to Boolean and unboxed, so a success response must carry a
					// non-null Boolean. Otherwise a ClassCastException or NullPointerException
					// reaches the caller.
					setEnterpriseVpnConnectionValue = (Boolean)mEnterpriseResponseData.getData();
				}else if( mEnterpriseResponseData.getFailureState()==1){
					throw new UnsupportedOperationException();
				}
			}else{
				Log.e(TAG,"setting premium vpn connction > response data == null");
			}
            }else {
		 	Log.e(TAG,"setting premium vpn connction > service == null");
            }
        } catch (RemoteException e) {
		Log.e(TAG,"setting premium vpn connction >> Exception"+ Log.getStackTraceString(e));
        }
	return setEnterpriseVpnConnectionValue;
	}

	/**
	 * Remove any Enterprise VPN Connection that matches the provided
	 * connection name.
	 * @param type
	 *            , the type of the VPN profile to be removed.
	 * @param name
	 *            , the VPN connection profile name, for matching connections
	 *            to delete.
	 * @param vpnStatusCallback
	 *            , the EnterpriseVpnStatusCallback on which listeners will get result notification.
	 * @return true, if delete was successfully.
	 * @see EnterpriseVpnStatusCallback
	 */
	 public boolean removeEnterpriseVpnConnection(String type, String name,
		EnterpriseVpnStatusCallback vpnStatusCallback) throws UnsupportedOperationException{
	 	boolean removeEnterpriseVpnConnectionValue = false;
		try{
            if(getService()!=null){
            	EnterpriseLicenseManager.log("EnterprisePremiumVpnPolicy.removeEnterpriseVpnConnection");
		 	// The status callback is handed to the service together with the request. The Boolean
		 	// read below is only what the immediate response carries.
		 	mEnterpriseResponseData = mService.removeEnterpriseVpnConnection(type, name, vpnStatusCallback);
			if(mEnterpriseResponseData!=null){
				if(mEnterpriseResponseData.getFailureState()==0){
					removeEnterpriseVpnConnectionValue =(Boolean)mEnterpriseResponseData.getData();
				}else if(mEnterpriseResponseData.getFailureState()==1){
					throw new UnsupportedOperationException();
				}
			}else{
				Log.e(TAG,"remove premium vpn connection > response data == null");
			}
            }else {
		 	Log.e(TAG,"remove premium vpn connection > service == null");
            }
        } catch (RemoteException e) {
		Log.e(TAG,"remove premium vpn connection >> Exception"+ Log.getStackTraceString(e));
        }
        return removeEnterpriseVpnConnectionValue;
	}
	
	/**
	 * Allows setting the specified profile client user credentials.
	 * 
	 * @param type
	 *            , the type of the VPN profile to attach the user
	 *            privatekey,user certificate key and user certificate.
	 * @param profileName
	 *            , the profile name to which user privatekey,user certificate
	 *            key and user certificate needs to be applied.
	 * @param pkcs12Blob
	 *            ,byte[] of pkcs12 keystore file.
	 * @param password
	 *            , password to enable pkcs12 to get user privatekey,user
	 *            certificate key and user certificate.
	 * @return true, if user certificate was set successfully.
	 */
	
	 public boolean setUserCertificate(String type,String profileName,
		byte[] pkcs12Blob,String password) throws UnsupportedOperationException
	{
	 	boolean setUserCertificateValue = false;
		try{
            if(getService()!=null)
            {
		 	mEnterpriseResponseData = mService.setUserCertificate(type, profileName, pkcs12Blob, password);
			if(mEnterpriseResponseData!=null){
				if(mEnterpriseResponseData.getFailureState()==0){
					setUserCertificateValue =(Boolean)mEnterpriseResponseData.getData();
				}else if(mEnterpriseResponseData.getFailureState()==1){
					throw new UnsupportedOperationException();
				}
			}else{
				Log.e(TAG,"setting premium user certificate  > response data == null");
			}
            }else {
		 	Log.e(TAG,"setting premium user certificate > service == null");
            }
        } catch (RemoteException e) {
		Log.e(TAG,"setting premium user certificate >> Exception"+ Log.getStackTraceString(e));
        }
        return setUserCertificateValue;
	}
	
	/**
	 * Allow getting the client user credentials for the specified VPN type
	 * profile.
	 * 
	 * @param type
	 *            , the type of the VPN profile for which client user
	 *            credentials information has to be retrieved
	 * @param profileName
	 *            , the profile name for which client user credentials has to
	 *            be retrieved.
	 * @return CertificateInfo, the client user credentials information.
	 * @see android.app.enterprise.CertificateInfo
	 */ 
	 public CertificateInfo getUserCertificate(String type,String profileName) throws UnsupportedOperationException{
		// Null here covers both a call that could not be made and a response without certificate
		// info. Callers cannot tell the two apart from the return value.
		CertificateInfo getUserCertificateValue = null;
		try{
            if(getService()!=null)
            {
		 	mEnterpriseResponseData = mService.getUserCertificate(type, profileName);
			if(mEnterpriseResponseData!=null){
				if(mEnterpriseResponseData.getFailureState()==0){
					getUserCertificateValue =(CertificateInfo)mEnterpriseResponseData.getData();
				}else if(mEnterpriseResponseData.getFailureState()==1){
					throw new UnsupportedOperationException();
				}
			}else{
				Log.e(TAG,"getting premium user certificate > response data == null");
			}
            }else {
		 	Log.e(TAG,"getting premium user certificate > service == null");
            }
        } catch (RemoteException e) {
		Log.e(TAG,"getting premium user certificate >> Exception"+ Log.getStackTraceString(e));
        }
        return getUserCertificateValue;
	}
	/**
	 * Allows setting the specified profile CA certificates.
	 * @param type
	 *            , the type of the VPN profile to attach the CA certificate.
	 * @param profileName
	 *            , the profile name to which the CA certificate is attached.
	 * @param certificateBlob
	 *            ,byte[] of the certificate data.
	 * @param password
	 *            , password for the certificate data.
	 * @return true, if CA certificates was set successfully.
	 */ 
	 public boolean setCACertificate(String type,String profileName,
		byte[] certificateBlob,String password) throws UnsupportedOperationException
	{
	 	boolean setCACertificateValue = false;
		try{
            if(getService()!=null)
            {
		 	mEnterpriseResponseData = mService.setCACertificate(type, profileName, certificateBlob, password);
			if(mEnterpriseResponseData!=null){
				if(mEnterpriseResponseData.getFailureState()==0){
					setCACertificateValue =(Boolean)mEnterpriseResponseData.getData();
				}else if(mEnterpriseResponseData.getFailureState()==1){
					throw new UnsupportedOperationException();
				}
			}else{
				Log.e(TAG,"setting premium CA certificate > response data == null");
			}
            }else {
		 	Log.e(TAG,"setting premium CA certificate > service == null");
            }
        } catch (RemoteException e) {
		Log.e(TAG,"setting premium CA certificate >> Exception"+ Log.getStackTraceString(e));
        }
        return setCACertificateValue;
	}
	/**
	 * Allow getting the client CA certificate for the specified VPN type
	 * profile.
	 * 
	 * @param type
	 *            , the type of the VPN profile for which client CA
	 *            certificate information has to be retrieved
	 * @param profileName
	 *            , the profile name for which client CA certificate
	 *            information has to be retrieved.
	 * @return CertificateInfo, the certificate information representing CA
	 *         certificate information.
	 * @see android.app.enterprise.CertificateInfo
	 */
	 public CertificateInfo getCACertificate(String type,String profileName) throws UnsupportedOperationException{
		// Same result rules as getUserCertificate: null for a missing service, a null response, a
		// RemoteException or an unknown failure state.
		CertificateInfo getCACertificateValue = null;
		try{
            if(getService()!=null)
            {
		 	mEnterpriseResponseData = mService.getCACertificate(type, profileName);
			if(mEnterpriseResponseData!=null){
				if(mEnterpriseResponseData.getFailureState()==0){
					getCACertificateValue =(CertificateInfo)mEnterpriseResponseData.getData();
				}else if(mEnterpriseResponseData.getFailureState()==1){
					throw new UnsupportedOperationException();
				}
			}else{
				Log.e(TAG,"getting premium CA certificate > response data == null");
			}
            }else {
		 	Log.e(TAG,"getting premium CA certificate > service == null");
            }
        } catch (RemoteException e) {
		Log.e(TAG,"getting premium CA certificate >> Exception"+ Log.getStackTraceString(e));
        }
        return getCACertificateValue;
	}

	/**
	 * Gets the current state of the VPN profile.
	 * 
	 * @param type
	 *            , the type of the VPN profile for which state information
	 *            has to be retrieved
	 * @param profileName
	 *            , the profile name for which state information has to be
	 *            retrieved
	 * @return String, the text representing the current state of the VPN
	 *         profile.
	 */
 
 	
	 public String getState(String type,String profileName) throws UnsupportedOperationException{
 		// The state text is whatever String the service returns, and null whenever the call could
 		// not complete.
 		String getStateValue = null;
		try{
            if(getService()!=null)
            {
		 	mEnterpriseResponseData = mService.getState(type,profileName);
			if(mEnterpriseResponseData!=null){
				if(mEnterpriseResponseData.getFailureState()==0){
					getStateValue =(String)mEnterpriseResponseData.getData();
				}else if(mEnterpriseResponseData.getFailureState()==1){
					throw new UnsupportedOperationException();
				}
		 	}else{
	            	Log.e(TAG,"getting premium vpn state >> reponse data == null");
		    	}
            }else {
		 	Log.e(TAG,"getting premium vpn state >> service == null");
            }
        } catch (RemoteException e) {
		Log.e(TAG,"getting premium vpn state >> Exception"+ Log.getStackTraceString(e));
        }
        return getStateValue;
 	}
	
	/**
	 * Gets the failure reason for a connection failure.
	 * @param type
	 *            , the type of the VPN profile for which reason failure needs to be
	 *            retrieved.
	 * @param profileName
	 *            , the profile name for which error reason needs to be
	 *            retrieved.
	 * @return the error string of the connection
	 */
	 public String getErrorString(String type,String profileName) throws UnsupportedOperationException{
	 	// Null is returned both when no error text exists and when the call could not complete.
	 	String getErrorValue = null;
		try{
            if(getService()!=null)
            {
		 	mEnterpriseResponseData = mService.getErrorString(type,profileName);
			if(mEnterpriseResponseData!=null)
			{
				if(mEnterpriseResponseData.getFailureState()==0){
					getErrorValue =(String)mEnterpriseResponseData.getData();
				}else if(mEnterpriseResponseData.getFailureState()==1){
					throw new UnsupportedOperationException();
				}
			}else{
				Log.e(TAG,"getting premium vpn error string > response data == null");
			}
            }else {
		 	Log.e(TAG,"getting premium vpn error string > service == null");
             }
        } catch (RemoteException e) {
		Log.e(TAG,"getting premium vpn error string >> Exception"+ Log.getStackTraceString(e));
        }
        return getErrorValue;
	 }

    /**
	 * Set the IP addresses that need to be routed to the device over the VPN
	 * connection.
	 * @param type
	 *            , the type of the VPN profile for which to set forwarding
	 *            routes.
	 * @param profileName
	 *            , the profile name for which to set forwarding routes
	 * @param networks
	 *            , set of forwarding routes required to be used for VPN.
	 * @return true, if set was successful.
	 */
        public boolean setForwardRoutes(String type,String profileName,List<String> networks) throws UnsupportedOperationException
	{
	 	boolean setForwardRouteValue = false;
		try{
            if(getService()!=null){
		 	// The list is passed to the service unchanged; no route entry is checked or copied on
		 	// this side.
		 	mEnterpriseResponseData = mService.setForwardRoutes(type,profileName,networks);
			if(mEnterpriseResponseData!=null){
				if(mEnterpriseResponseData.getFailureState()==0){
					setForwardRouteValue = (Boolean)mEnterpriseResponseData.getData();
				}else if(mEnterpriseResponseData.getFailureState()==1){
					throw new UnsupportedOperationException();
				}
			}else{
				Log.e(TAG,"setting premium forward route > response data == null");
			}
            }else {
		 	Log.e(TAG,"setting premium forward route > service == null");
            }
        } catch (RemoteException e) {
		Log.e(TAG,"setting premium forward route >> Exception"+ Log.getStackTraceString(e));
        }
        return setForwardRouteValue;
	}
	
	/**
	 * Get the IP addresses that need to be routed to the device over the VPN
	 * connection.
	 * @param type
	 *            , the type of the VPN profile for which to get forwarding
	 *            routes.
	 * @param profileName
	 *            , the profile name for which to get the forwarding routes
	 * @return List<String>, a list of the forwarding routes for a particular
	 *         profile.
	 */
	 public List<String> getForwardRoutes(String type,String profileName) throws UnsupportedOperationException{
	 	// Null, not an empty list, is returned when the routes cannot be read.
	 	List<String> getForwardRoutesValue = null;
	        try{
            if(getService()!=null)
            {
    		 	mEnterpriseResponseData = mService.getForwardRoutes(type,profileName);
			if(mEnterpriseResponseData!=null){
				if(mEnterpriseResponseData.getFailureState()==0){
					// The cast to List<String> is unchecked. A wrong element type fails only
					// later, when an element is read.
					getForwardRoutesValue =(List<String>)mEnterpriseResponseData.getData();
				}else if(mEnterpriseResponseData.getFailureState()==1){
					throw new UnsupportedOperationException();
				}
			}else{
				Log.e(TAG,"getting premium forward route > response data == null");
			}
            }else {
		 	Log.e(TAG,"getting premium forward route > service == null");
            }
        } catch (RemoteException e) {
		Log.e(TAG,"getting premium forward route >> Exception"+ Log.getStackTraceString(e));
        }
        return getForwardRoutesValue;
	}
	
	/**
	 * Enable or disable routing all IP packets over the VPN connection.
	 * @param type
	 *            , the type of the VPN profile.
	 * @param profileName
	 *            , the profile name for which the default route has to be
	 *            enabled/disabled
	 * @param enable
	 *            , true enables IP packets to be routed over the VPN
	 *            connection
	 * @return true, if set was successful.
	 */
	 public boolean enableDefaultRoute(String type, String profileName, boolean enable) throws UnsupportedOperationException
	{
	 	// Returns false both when the request was refused and when it never reached the service,
	 	// so false does not confirm the route setting changed.
	 	boolean enableDefaultRouteValue = false;
		try{
            if(getService()!=null)
            {
		 	mEnterpriseResponseData = mService.enableDefaultRoute(type,profileName,enable);
			if(mEnterpriseResponseData!=null){
				if(mEnterpriseResponseData.getFailureState()==0){
					enableDefaultRouteValue = (Boolean)mEnterpriseResponseData.getData();
				}else if(mEnterpriseResponseData.getFailureState()==1){
					throw new UnsupportedOperationException();
				}
			}else{
				Log.e(TAG,"enable premium default route > response data == null");
			}
            }else {
 		 	Log.e(TAG,"enable premium default route > service == null");
             }
        } catch (RemoteException e) {
		Log.e(TAG,"enable premium default route >> Exception"+ Log.getStackTraceString(e));
        }
        return enableDefaultRouteValue;
	}

	/**
	 * Used for checking whether VPN connection routes all IP packets through
	 * the VPN connection.
	 * @param type
	 *            , the type of the VPN profile.
	 * @param profileName
	 *            , the profile name to check
	 * @return true, if VPN connection routes all IP packets through VPN
	 *         connection
	 */
	 public boolean isDefaultRouteEnabled(String type, String profileName) throws UnsupportedOperationException{
	 	// False is also returned when the service cannot be reached, so false does not prove the
	 	// default route is disabled.
	 	boolean isDefaultRouteEnabledValue=false;
	 	try{
            if(getService()!=null)
            {
		 	mEnterpriseResponseData = mService.isDefaultRouteEnabled(type,profileName);
			if(mEnterpriseResponseData!=null){
				if(mEnterpriseResponseData.getFailureState()==0){
					isDefaultRouteEnabledValue = (Boolean)mEnterpriseResponseData.getData();
				}else if(mEnterpriseResponseData.getFailureState()==1){
					throw new UnsupportedOperationException();
				}
		 	}else {
			 	Log.e(TAG,"check to premium default route > response data == null");
			 }
       	 }else {
        		Log.e(TAG,"check to premium default route > service == null");
             }
        } catch (RemoteException e) {
		Log.e(TAG,"check to premium default route >> Exception"+ Log.getStackTraceString(e));
        }
        return isDefaultRouteEnabledValue;
	}

	/**
	 * Adds a specified package to a specified existing vpn profile.
	 * @param packageName
	 *            , package name of the app which needs to be added to the vpn
	 *            connection
	 * @param profileName
	 *            , the profile name to which to add the package
	 * @return true, if successfully added.
	 */
	 public boolean addVpnProfileToApp(String packageName,String profileName) throws UnsupportedOperationException{
		boolean returnValue=false;
		try{
            if(getService()!=null){
		 	// Package calls always send the fixed INVALID_CONTAINER_ID, never a container id
		 	// chosen by the caller.
		 	mEnterpriseResponseData = mService.addVpnProfileToApp(INVALID_CONTAINER_ID, packageName, profileName);
			if(mEnterpriseResponseData!=null){
				if(mEnterpriseResponseData.getFailureState()==0){
					returnValue=(Boolean)mEnterpriseResponseData.getData();
				}else if( mEnterpriseResponseData.getFailureState()==1){
					throw new UnsupportedOperationException();
				}
			}else{
				Log.e(TAG,"add premium pakcage in profile > response data == null");
			}
            }else {
	     		Log.e(TAG,"add premium pakcage in profile > service == null");
            	}
        	} catch (RemoteException e) {
		Log.e(TAG,"add premium pakcage in profile >> Exception"+ Log.getStackTraceString(e));
        	}
        	return returnValue;
	}
	 
	/**
	 * Removes the specified package from VPN connection/profile set.
	 * @param packageName
	 *            , package name of the app which needs to be removed.
	 * @return true, if successfully removed.
	 */
	 public boolean removeVpnForApplication(String packageName) throws UnsupportedOperationException{
		// Only the package name and the fixed container id are sent; no profile name is involved
		// in the removal.
		boolean returnValue=false;
		try{
            if(getService()!=null){
			mEnterpriseResponseData = mService.removeVpnForApplication(INVALID_CONTAINER_ID, packageName);
			if(mEnterpriseResponseData!=null){
				if(mEnterpriseResponseData.getFailureState()==0){
					returnValue=(Boolean)mEnterpriseResponseData.getData();
				}else if( mEnterpriseResponseData.getFailureState()==1){
					throw new UnsupportedOperationException();
				}
			}else{
				Log.e(TAG,"remove to premium package > response data == null");
			}
                }else {
		        Log.e(TAG,"remove to premium package > service == null");
             	}
        } catch (RemoteException e) {
		Log.e(TAG,"remove to premium package >>Exception: " + Log.getStackTraceString(e));
        }
        return returnValue;
	}
	
	/**
	 * Used for getting all the packages added to particular vpn connection.
	 * @param profileName
	 *            , the profile name for which to get the all the packages
	 * @return the String array containing all packages added to particular vpn
	 *         connection.
	 */
	 public String[] getAllPackagesForProfile(String profileName){
 		try{
            if(getService()!=null){
        		mEnterpriseResponseData = mService.getAllPackagesForProfile(INVALID_CONTAINER_ID,profileName);
			if(mEnterpriseResponseData!=null){
				if(mEnterpriseResponseData.getFailureState()==0){
					// No failure state throws here, unlike the other calls. A non-zero state, a
					// null response, a missing service or a RemoteException all end in the null
					// returned below.
					return (String[])(String[])mEnterpriseResponseData.getData();
				}
	      		}else{
				Log.e(TAG,"get all premium added package > response data == null");
			}
            }else{
        		Log.e(TAG,"get all premium added package > service == null");
             }
        }catch(RemoteException e){
          	// Logged as a warning with the throwable attached, unlike the error-level stack-trace
          	// logs in the other methods.
          	Log.w(TAG, "get all premium added package >> Exception : ", e);
        }
        return null;
    }
	
	/**
	 * Starts a new connection / attach to existing connection.
	 * @param type
	 *            , the type of the VPN profile for which vpn connection needs to be initiated.
	 * @param profileName
	 *            , the profile for which vpn connection needs to be initiated.
	 * @param statusCb
	 *            , the EnterpriseVpnCallback on which listeners will get result notification.
	 * @return true, if successfully connected.
	 * @see EnterpriseVpnCallback
	 */
	 	 public boolean startConnection(String type,String profileName,EnterpriseVpnCallback statusCb) throws UnsupportedOperationException{
		// True is only what the service's immediate response reports. Further results go to
		// statusCb.
		boolean startConnectionValue=false;
		try{
            if(getService()!=null){
		 	mEnterpriseResponseData = mService.startConnection(type,profileName,statusCb);
        		if(mEnterpriseResponseData!=null){
				if(mEnterpriseResponseData.getFailureState()==0){
					startConnectionValue = (Boolean)mEnterpriseResponseData.getData();
				}else if(mEnterpriseResponseData.getFailureState()==1){
					throw new UnsupportedOperationException();
				}
			}else{
				Log.e(TAG,"start premium connection > response data == null");
				}
            	}else {
		 	Log.e(TAG,"start premium connection > service == null");
            	}
        	} catch (RemoteException e) {
	    		Log.e(TAG,"start premium connection >> Exception"+ Log.getStackTraceString(e));
        	}
        	return startConnectionValue;
	 }
	 
	/**
	 * Stop a specified vpn connection.
	 * @param type
	 *            , the type of the VPN profile for which vpn connection needs to be stopped.
	 * @param profileName
	 *            , the profile for which vpn connection needs to be stopped.
	 * @param statusCb
	 *            , the EnterpriseVpnCallback on which listeners will get result notification.
	 * @return true, if successfully stopped.
	 * @see EnterpriseVpnCallback
	 */
	 	public boolean stopConnection(String type,String profileName,EnterpriseVpnCallback statusCb) throws UnsupportedOperationException{
	 	// As with startConnection, the returned value comes from the immediate response, and
	 	// further results go to statusCb.
	 	boolean stopConnectionValue=false;
		try{
            if(getService()!=null){
		 	mEnterpriseResponseData = mService.stopConnection(type,profileName,statusCb);
			if(mEnterpriseResponseData!=null){
				if(mEnterpriseResponseData.getFailureState()==0){
					stopConnectionValue = (Boolean)mEnterpriseResponseData.getData();
				}else if(mEnterpriseResponseData.getFailureState()==1){
					throw new UnsupportedOperationException();
				}
			}else{
				Log.e(TAG,"stop premium connection > response data == null");
			}
            }else {
		 	Log.e(TAG,"stop premium connection > service == null");
            }
        } catch (RemoteException e) {
		Log.e(TAG,"stop premium connection >> Exception : "+ Log.getStackTraceString(e));
        }
        return stopConnectionValue;
	 }

	 /**
	  * Retrieve all the Enterprise VPN Connections created.
	  * @param type
	  *            , the type of the VPN profile for which to retrieve the
	  *            all the available connections details.
	  * @return the list of connections details.
	  * @see EnterprisePremiumVpnConnection
	  */
	 
		 public List<EnterprisePremiumVpnConnection> getAllEnterpriseVpnConnections(String type) throws UnsupportedOperationException{
		// The license log entry is written before the service check, so it is recorded even when
		// the service is unavailable or the call then fails.
		EnterpriseLicenseManager.log("EnterprisePremiumVpnPolicy.getAllEnterpriseVpnConnections");
		// Null, not an empty list, is returned when the connections cannot be read.
		List<EnterprisePremiumVpnConnection> connectionList = null;
		try{
            if(getService()!=null){
		 	mEnterpriseResponseData = mService.getAllEnterpriseVpnConnections(type);
			if(mEnterpriseResponseData!=null){
				if(mEnterpriseResponseData.getFailureState()==0){
					// This cast is also unchecked, so elements that are not
					// EnterprisePremiumVpnConnection fail only when they are read.
					connectionList =(List<EnterprisePremiumVpnConnection>)mEnterpriseResponseData.getData();
				}else if(mEnterpriseResponseData.getFailureState()==1){
					throw new UnsupportedOperationException();
				}
			}else{
				Log.e(TAG,"getting all premium vpn connection > response data == null");
			}
            }else {
		 	Log.e(TAG,"getting all premium vpn connection  > service == null");
            }
        } catch (RemoteException e) {
		Log.e(TAG,"getting all premium vpn connection  >> Exception"+ Log.getStackTraceString(e));
        }
        return connectionList;
	 }
	
	/**
	 * Sets the mode of operation for vpn connections.
	 * 
	 * @param vpnMode
	 *            , the mode to set.
	 * @return true, if successfully set.
	 */
	 public boolean setVpnModeOfOperation(boolean vpnMode) throws UnsupportedOperationException{
	 	// Stays false when the call cannot complete, so false does not mean the mode was left
	 	// unchanged on purpose.
	 	boolean setVpnModeOfOperationValue = false;
		try{
            if(getService()!=null){
		 	mEnterpriseResponseData = mService.setVpnModeOfOperation(vpnMode);
			if(mEnterpriseResponseData!=null){
				if(mEnterpriseResponseData.getFailureState()==0){
					setVpnModeOfOperationValue =(Boolean)mEnterpriseResponseData.getData();
				}else if(mEnterpriseResponseData.getFailureState()==1){
					throw new UnsupportedOperationException();
				}
			}else{
				Log.e(TAG,"setting premium vpn mode > response data == null");
			}
            }else {
		 	Log.e(TAG,"setting premium vpn mode > service == null");
            }
        } catch (RemoteException e) {
            Log.e(TAG,"setting premium vpn mode >> Exception"+ Log.getStackTraceString(e));
        }
        return setVpnModeOfOperationValue;
	 }
	 
    /**
     * This api is used to get the mode in which vpn should be launched.
     * @return the vpn mode of operation, or -1 if it could not be retrieved.
     */
	 	 public int getVpnModeOfOperation(){
	 	 // -1 is returned whenever the mode cannot be read. That includes a failure state of 1,
	 	 // which this method does not turn into an exception.
	 	 int getVpnModeOfOperationValue=-1;
		try{
            if(getService() != null){
		 	mEnterpriseResponseData = mService.getVpnModeOfOperation();
			if(mEnterpriseResponseData!=null){
				if(mEnterpriseResponseData.getFailureState()==0){
					// The success data is unboxed to int, so a success response must carry a
					// non-null Integer, or a ClassCastException or NullPointerException reaches
					// the caller.
					getVpnModeOfOperationValue =(Integer)mEnterpriseResponseData.getData();
				}
			}else{
				Log.e(TAG,"getting premium vpn mode > response data == null");
			}
            }else {
		 	Log.e(TAG,"getting premium vpn mode > service == null");
            }
        } catch (RemoteException e) {
            Log.e(TAG,"getting premium vpn mode >> Exception"+ Log.getStackTraceString(e));
        }
        return getVpnModeOfOperationValue;
	 }
}
