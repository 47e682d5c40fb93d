package com.samsung.sphoto.util;

import android.content.Context;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * This class handle wifi connection status.
 * 
 */
public class NetworkConnection {

    private static final String CLASS_NAME = "NetworkConnection";
    
    /**
     * WiFi is connected
     */
    public static final int NETWORK_CONNECTED = 0;
    
    /**
     * WiFi is disconnected
     */
    public static final int NETWORK_DISCONNECTED = 1;
    
    /**
     * WiFi is scanning
     */
    public static final int NETWORK_SCANNING = 2;
    
    /**
     * WiFi network not detected
     */
    public static final int NETWORK_NONE = 3;
    
    /**
     * Connection Listener
     * 
     */
    public interface ConnectionListener {
        
        /**
         * WiFi connected
         */
        public void onConnected();

        /**
         * WiFi disconnected
         */
        public void onDisConnected();

    }

    private ConnectionListener listener;
    /**
     * Reflects only what callers pass to setWifiState; this class never reads it from WifiManager.
     */
    private boolean isWIFIEnabled = false;
    /**
     * Starts as NETWORK_NONE, so the first connected check while Wi-Fi is enabled fires
     * onConnected.
     */
    private int mState = NETWORK_NONE;

    
    /**
     * Set network state
     * 
     * @param state
     *            network state(Network connected, disconnected, scanning)
     * @see NetworkConnection#getState()
     */
    private void setState(int state) {
        mState = state;
    }
    
    /**
     * Return state of mobile network
     * 
     * @see NetworkConnection#setState(int)
     */
    private int getState() {
        return mState;
    }

    /**
     * Set wi-fi state
     * 
     * @param enabled
     *            wi-fi enabled status
     */
    public void setWifiState(boolean enabled) {
        // Enabling changes no state and fires nothing; a later checkNetworkConnection is needed to
        // reach NETWORK_CONNECTED.
        isWIFIEnabled = enabled;
        if (!enabled) {
            setState(NETWORK_NONE);
            if (listener != null) {
                listener.onDisConnected();
            }
        }
    }
    
    /**
     * Return wi-fi enabled state
     * 
     * @see NetworkConnection#setWifiState(boolean)
     */
    public boolean isWiFiEnabled() {
        return isWIFIEnabled;
    }

    /**
     * Set wi-fi connection listener
     * 
     * @param listener
     *            wi-fi connection listener
     * @see ConnectionListener
     */
    public void setListener(ConnectionListener listener) {
        this.listener = listener;
    }

    /**
     * Request check wi-fi connection.
     * 
     * @param context
     *            Context
     * @see NetworkConnection#isWiFiEnabled()
     */
    public void checkNetworkConnection(Context context) {
        WifiManager wifiManager = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        WifiInfo connectionInfo = wifiManager.getConnectionInfo();
        DetailedState ds = WifiInfo.getDetailedStateOf(connectionInfo
                .getSupplicantState());
        // Obtaining an IP address already counts as connected. onConnected fires only on a
        // transition and only while Wi-Fi is flagged enabled; otherwise the state is left as it
        // was.
        if (ds == DetailedState.OBTAINING_IPADDR
                || ds == DetailedState.CONNECTED) {
            if (getState() != NETWORK_CONNECTED && isWiFiEnabled()) {
                Logger.debug(CLASS_NAME, "checkNetworkConnection", "CONNECTED");
                setState(NETWORK_CONNECTED);
                if (listener != null) {
                    listener.onConnected();
                }
            }
        } else if (ds == DetailedState.DISCONNECTED
                || ds == DetailedState.SUSPENDED
                || ds == DetailedState.DISCONNECTING) {
            // Unlike onConnected, onDisConnected fires on every call in these states, not only on
            // a change.
            Logger.debug(CLASS_NAME, "checkNetworkConnection", "DISCONNECTED");
            setState(NETWORK_DISCONNECTED);
            if (listener != null) {
                listener.onDisConnected();
            }
        } else if (ds == DetailedState.SCANNING) {
            Logger.debug(CLASS_NAME, "isNetworkConnected", "SCANNING");
            // Scanning updates the state without a callback; any other detailed state leaves it
            // unchanged.
            setState(NETWORK_SCANNING);
        }
    }
    
    /**
     * Returns whether the device is connected.
     * 
     * @return true means the device is connected, otherwise false
     */
    public boolean isConnected(){
    	Logger.debug(CLASS_NAME, "isConnected", "isConnected? " + String.valueOf(isWiFiEnabled() && getState() == NETWORK_CONNECTED));
        return isWiFiEnabled() && getState() == NETWORK_CONNECTED;
    }
}
