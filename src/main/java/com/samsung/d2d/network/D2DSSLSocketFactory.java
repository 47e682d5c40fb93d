/*
 * Builds TLS socket factories for both ends of a connection from BKS-format key stores that arrive
 * as input streams. The client side gets a key store for its own certificate and a trust store for
 * judging peers, while the server side gets only a key store. One shared instance holds the
 * results, and setSSLKeyStore must run before the getters return anything. The ready flags tell
 * callers whether the last setup of each side succeeded, and setup failures are sent to the
 * inherited log listener rather than thrown.
 */
package com.samsung.d2d.network;

import com.samsung.d2d.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ServerSocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class D2DSSLSocketFactory extends Log{

    /**
     * Generic protocol name for SSLContext.getInstance, not one fixed TLS version.
     */
    public static final String SSL_PROTOCOL_TYPE_TLS = "TLS";
    public static final String SSL_KEYSTORE_TYPE_BKS = "BKS";
    /**
     * One password opens every key store and every private key inside them, because the same value
     * goes to both KeyStore.load and KeyManagerFactory.init.
     */
    public static final String SSL_KEYSTORE_PASSWORD = "123456";

    /**
     * Created on the first getInstance call and then shared by every later caller.
     */
    private static D2DSSLSocketFactory mInstance = null;

    /**
     * Stays null until a client setup succeeds; a later failed setup does not clear it, so check
     * isReadyForUseClientSSL rather than testing for null.
     */
    private SSLSocketFactory mSSLClientSocketFactory = null;
    /**
     * Same rule as the client factory: a failed server setup leaves any earlier value in place, so
     * check isReadyForUseServerSSL.
     */
    private ServerSocketFactory mServerSocketFactory = null;

    private KeyStore mClientTrustStore, mClientKeyStore;
    private TrustManagerFactory mClientTrustManagerFactory;
    private KeyManagerFactory mClientKeyManagerFactory;
    /**
     * Becomes true only after the client SSLContext is fully built.
     */
    private boolean mClientSSLReady = false;

    private KeyStore mServerKeyStore;
    private KeyManagerFactory mServerKeyManagerFactory;
    private boolean mServerSSLReady = false;

    private D2DSSLSocketFactory() {
    }

    public static D2DSSLSocketFactory getInstance() {
        if(mInstance == null) {
            mInstance = new D2DSSLSocketFactory();
        }
        return mInstance;
    }

    /**
     * Sets up the client side first, then the server side. Each side catches its own errors, so a
     * failure on one side does not stop the other. This code does not close the streams.
     */
    public void setSSLKeyStore(InputStream inputStreamClientKey, InputStream inputStreamClientTrust, InputStream inputStreamServerKey) {
        setClientSSLKeyStore(inputStreamClientKey, inputStreamClientTrust);
        setServerSSLKeyStore(inputStreamServerKey);
    }

    public SSLSocketFactory getClientSocketFactory(){
        return mSSLClientSocketFactory;
    }

    public ServerSocketFactory getServerSocketFactory(){
        return mServerSocketFactory;
    }


    public boolean isReadyForUseClientSSL() {
        return mClientSSLReady;
    }

    public boolean isReadyForUseServerSSL() {
        return mServerSSLReady;
    }

    /**
     * Loads the trust store and the key store, builds key and trust managers from them and puts
     * both into one TLS context. The client therefore presents its own certificate and accepts the
     * peers its trust managers accept. Any exception ends setup with the ready flag left false.
     */
    private void setClientSSLKeyStore(InputStream mISKeyStore, InputStream mISTrustStore){
    	
    	// Cleared first so that a failed reload never leaves an earlier success reported.
    	mClientSSLReady = false;
    	
        try{
        	//Trust KeyStore initialize
            mClientTrustStore = KeyStore.getInstance(D2DSSLSocketFactory.SSL_KEYSTORE_TYPE_BKS);
            mClientTrustStore.load(mISTrustStore, D2DSSLSocketFactory.SSL_KEYSTORE_PASSWORD.toCharArray());

            mClientKeyStore = KeyStore.getInstance(D2DSSLSocketFactory.SSL_KEYSTORE_TYPE_BKS);
            mClientKeyStore.load(mISKeyStore, D2DSSLSocketFactory.SSL_KEYSTORE_PASSWORD.toCharArray());

            mClientKeyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            mClientKeyManagerFactory.init(mClientKeyStore, D2DSSLSocketFactory.SSL_KEYSTORE_PASSWORD.toCharArray());

            mClientTrustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            mClientTrustManagerFactory.init(mClientTrustStore);

            SSLContext sslcontext = SSLContext.getInstance(D2DSSLSocketFactory.SSL_PROTOCOL_TYPE_TLS);
            // A null SecureRandom lets the context use the platform's default source.
            sslcontext.init(mClientKeyManagerFactory.getKeyManagers(), mClientTrustManagerFactory.getTrustManagers(), null);

            mSSLClientSocketFactory = sslcontext.getSocketFactory();

            mClientSSLReady = true;
        } catch(IOException e){
            e.printStackTrace();
            onLog("[Client SSL Setting] Key store load failed - IOException");
        } catch(KeyStoreException e){
            e.printStackTrace();
            onLog("[Client SSL Setting] Could not get key store");
        } catch(NoSuchAlgorithmException e){
            e.printStackTrace();
            onLog("[Client SSL Setting] There is no algorithm in ks.load");
            e.printStackTrace();
        } catch (CertificateException e){
            e.printStackTrace();
            onLog("[Client SSL Setting] SSL Connect CertificateException");
        } catch (UnrecoverableKeyException e){
            e.printStackTrace();
            onLog("[Client SSL Setting] kmf.init() no key");
        } catch (Exception e) {
            e.printStackTrace();
            onLog("[Client SSL Setting] Exception Error");
        }

    }

    /**
     * The server side needs only its own key and certificate; peers are not checked against any
     * store loaded here.
     */
    private void setServerSSLKeyStore(InputStream ISKeyStore){
    	
    	mServerSSLReady = false;
    	
        try{
            mServerKeyStore = KeyStore.getInstance(D2DSSLSocketFactory.SSL_KEYSTORE_TYPE_BKS);
            mServerKeyStore.load(ISKeyStore, D2DSSLSocketFactory.SSL_KEYSTORE_PASSWORD.toCharArray());

            mServerKeyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            mServerKeyManagerFactory.init(mServerKeyStore, D2DSSLSocketFactory.SSL_KEYSTORE_PASSWORD.toCharArray());

            SSLContext sslcontext = SSLContext.getInstance(D2DSSLSocketFactory.SSL_PROTOCOL_TYPE_TLS);
            // Null trust managers and a null SecureRandom make the context fall back to the
            // installed defaults.
            sslcontext.init(mServerKeyManagerFactory.getKeyManagers(), null, null);

            mServerSocketFactory = sslcontext.getServerSocketFactory();

            mServerSSLReady = true;
        } catch(KeyStoreException e){
            e.printStackTrace();
            onLog("[Server SSL Setting] Could not get key store");
        } catch (UnrecoverableKeyException e){
            e.printStackTrace();
            onLog("[Server SSL Setting] kmf.init() no key");
        } catch(IOException e){
            e.printStackTrace();
            onLog("[Server SSL Setting] IOException Error");
        } catch(NoSuchAlgorithmException e){
            e.printStackTrace();
            onLog("[Server SSL Setting] There is no algorithm in ks.load");
            e.printStackTrace();
        } catch (CertificateException e){
            e.printStackTrace();
            onLog("[Server SSL Setting] SSL Connect  CertificateException");
        } catch (Exception e) {
            e.printStackTrace();
            onLog("[Server SSL Setting] Exception Error");
        }
    }
}
