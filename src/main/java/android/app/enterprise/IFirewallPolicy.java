/*
 * Declares a Binder remote interface of 31 calls, each taking an int container id as its first
 * argument, together with a Stub for the service side and a Proxy for the client side. A client
 * turns an IBinder into an IFirewallPolicy with Stub.asInterface. In the same process it gets the
 * Stub itself; in another process it gets a Proxy. The Proxy writes the interface token and the
 * arguments into a Parcel and calls transact with a fixed integer code. Stub.onTransact matches
 * that code, checks the token, reads the arguments back in the same order and calls the subclass
 * implementation, then writes a no-exception header followed by the result. The codes and the
 * argument order are the only contract between the two halves, so both must change together.
 */
package android.app.enterprise;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Declaration order matches transaction codes 1 to 31 used by Stub and Proxy. RemoteException is
 * declared because the Proxy implementations go through IBinder.transact, which can throw it.
 */
public interface IFirewallPolicy extends IInterface {
  /**
   * Across processes this is transaction 1. The list travels as a count followed by its strings,
   * and the boolean result travels back as an int.
   */
  public abstract boolean addRules(int containerId, List<String> rulesList, int ruleAction)  throws RemoteException;
  
  public abstract boolean removeRules(int containerId, List<String> rulesList, int ruleAction)  throws RemoteException;
  
  /**
   * The returned list is rebuilt from the reply parcel, so a null written by the service reaches a
   * remote caller as null rather than as an empty list.
   */
  public abstract List<String> getRules(int containerId, int ruleAction)  throws RemoteException;
  
  public abstract boolean setRules(int containerId, List<String> rulesList, int ruleAction)  throws RemoteException;
  
  public abstract boolean setProxyRules(int containerId, String hostname, String port)  throws RemoteException;
  
  public abstract boolean cleanRules(int containerId, int ruleAction)  throws RemoteException;
  
  public abstract boolean cleanProxyRules(int containerId, int type)  throws RemoteException;
  
  public abstract boolean cleanAllRules(int containerId)  throws RemoteException;
  
  public abstract boolean enableRules(int containerId, boolean status)  throws RemoteException;
  
  public abstract boolean enableRulesWithUid(int containerId, boolean status, int uid)  throws RemoteException;
  
  public abstract boolean enableProxy(int containerId, boolean status)  throws RemoteException;
  
  public abstract boolean enableProxyWithUid(int containerId, boolean status, int uid)  throws RemoteException;
  
  public abstract boolean isEnabledProxy(int containerId)  throws RemoteException;
  
  public abstract boolean isEnabledRules(int containerId)  throws RemoteException;
  
  /**
   * Only the container id is sent; no uid argument exists in the signature or on the wire.
   */
  public abstract List<String> getAllRulesForUid(int containerId)  throws RemoteException;
  
  public abstract boolean removeAdmin(int containerId, int uid)  throws RemoteException;
  
  public abstract boolean setURLFilterEnabled(int containerId, boolean enable)  throws RemoteException;
  
  public abstract boolean getURLFilterEnabled(int containerId, boolean allAdmins)  throws RemoteException;
  
  public abstract boolean setURLFilterList(int containerId, List<String> urls)  throws RemoteException;
  
  public abstract List<String> getURLFilterList(int containerId, boolean allAdmins)  throws RemoteException;
  
  public abstract boolean isUrlBlocked(int containerId, String url)  throws RemoteException;
  
  public abstract boolean setURLFilterReportEnabled(int containerId, boolean enable)  throws RemoteException;
  
  public abstract boolean getURLFilterReportEnabled(int containerId, boolean allAdmins)  throws RemoteException;
  
  public abstract List<String> getURLFilterReport(int containerId)  throws RemoteException;
  
  public abstract List<String> listIptablesRules(int containerId)  throws RemoteException;
  
  public abstract boolean setNetworkForMarket(int containerId, int networkType)  throws RemoteException;
  
  /**
   * This is the one call that returns an int. onTransact and Proxy pass it through unchanged, so
   * any value the implementation produces, negative included, reaches the caller.
   */
  public abstract int getNetworkForMarket(int containerId, boolean allAdmin)  throws RemoteException;
  
  /**
   * Three strings follow the container id on the wire, always in the order package name, dns1,
   * dns2.
   */
  public abstract boolean setDNSPerApp(int containerId, String packageName, String dns1, String dns2)  throws RemoteException;
  
  public abstract boolean removeDNSForApp(int containerId, String packageName)  throws RemoteException;
  
  public abstract List<String> getDNSPerApp(int containerId, String packageName)  throws RemoteException;
  
  public abstract boolean clearDnsPerApp(int containerId)  throws RemoteException;
  
  /**
   * Service-side base class: a service extends it and implements the 31 methods. Binder delivers
   * incoming calls to onTransact, which unpacks them and dispatches to those implementations.
   */
  public static abstract class Stub extends Binder implements IFirewallPolicy {
    /**
     * This constant is declared, but every use below writes the same text as a literal. Changing
     * the token therefore means changing each literal copy: in the constructor, asInterface, every
     * onTransact case and every Proxy method.
     */
    private static final String DESCRIPTOR = "android.app.enterprise.IFirewallPolicy";
    
    /**
     * Codes 1 to 31 follow the order of the interface methods. onTransact and Proxy use the same
     * numbers as literals rather than these constants. Changing a literal on one side only makes a
     * call run a different method on the service.
     */
    static final int TRANSACTION_addRules = 1;
    
    static final int TRANSACTION_removeRules = 2;
    
    static final int TRANSACTION_getRules = 3;
    
    static final int TRANSACTION_setRules = 4;
    
    static final int TRANSACTION_setProxyRules = 5;
    
    static final int TRANSACTION_cleanRules = 6;
    
    static final int TRANSACTION_cleanProxyRules = 7;
    
    static final int TRANSACTION_cleanAllRules = 8;
    
    static final int TRANSACTION_enableRules = 9;
    
    static final int TRANSACTION_enableRulesWithUid = 10;
    
    static final int TRANSACTION_enableProxy = 11;
    
    static final int TRANSACTION_enableProxyWithUid = 12;
    
    static final int TRANSACTION_isEnabledProxy = 13;
    
    static final int TRANSACTION_isEnabledRules = 14;
    
    static final int TRANSACTION_getAllRulesForUid = 15;
    
    static final int TRANSACTION_removeAdmin = 16;
    
    static final int TRANSACTION_setURLFilterEnabled = 17;
    
    static final int TRANSACTION_getURLFilterEnabled = 18;
    
    static final int TRANSACTION_setURLFilterList = 19;
    
    static final int TRANSACTION_getURLFilterList = 20;
    
    static final int TRANSACTION_isUrlBlocked = 21;
    
    static final int TRANSACTION_setURLFilterReportEnabled = 22;
    
    static final int TRANSACTION_getURLFilterReportEnabled = 23;
    
    static final int TRANSACTION_getURLFilterReport = 24;
    
    static final int TRANSACTION_listIptablesRules = 25;
    
    static final int TRANSACTION_setNetworkForMarket = 26;
    
    static final int TRANSACTION_getNetworkForMarket = 27;
    
    static final int TRANSACTION_setDNSPerApp = 28;
    
    static final int TRANSACTION_removeDNSForApp = 29;
    
    static final int TRANSACTION_getDNSPerApp = 30;
    
    static final int TRANSACTION_clearDnsPerApp = 31;
    
    /**
     * attachInterface records this object under the descriptor, which is what lets
     * queryLocalInterface in asInterface find it for callers in the same process.
     */
    public Stub() {
      attachInterface(this, "android.app.enterprise.IFirewallPolicy");
    }
    
    /**
     * Returns null for a null binder. Returns the Stub itself when the binder is local and
     * registered under this descriptor; otherwise it returns a new Proxy that marshals each call.
     * In the local case calls are plain Java method calls, so a list the caller passes is the very
     * object the implementation receives.
     */
    public static IFirewallPolicy asInterface(IBinder obj) {
      if (obj == null)
        return null; 
      IInterface iin = obj.queryLocalInterface("android.app.enterprise.IFirewallPolicy");
      // The instanceof check keeps a local object registered under this descriptor but not
      // implementing IFirewallPolicy from being cast; such a binder falls through to a Proxy.
      if (iin != null && iin instanceof IFirewallPolicy)
        return (IFirewallPolicy)iin; 
      return new Proxy(obj);
    }
    
    /**
     * A Stub is itself the Binder, so it hands back this; the Proxy version instead hands back the
     * remote handle it wraps.
     */
    public IBinder asBinder() {
      return this;
    }
    
    /**
     * Runs on the service side for each incoming transaction. Each numbered case reads arguments
     * in exactly the order the matching Proxy method wrote them, then calls the subclass
     * implementation. It writes the no-exception header before the result, because Proxy calls
     * readException before reading any value. The locals below are declared once and shared by the
     * cases; each case assigns the ones it uses before reading them. Returning true tells Binder
     * the code was handled.
     */
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      List<String> _result_list;
      boolean _result_bool;
      String _arg1_str, _arg2_str;
      int _arg0;
      int _arg1;
      boolean _arg1_bool;
      int _result_int;
      String _arg3_str;
      boolean _result3;
      List<String> _arg1_list;
      int _arg2;
      boolean _result2;
      List<String> _result_list1;
      switch (code) {
        // interface transaction: reply with the descriptor
        case 1598968902:
          reply.writeString("android.app.enterprise.IFirewallPolicy");
          return true;
        case 1:
          // enforceInterface reads the token Proxy wrote with writeInterfaceToken and throws
          // SecurityException when it names another interface, so no argument is read from a
          // parcel meant for a different contract.
          data.enforceInterface("android.app.enterprise.IFirewallPolicy");
          _arg0 = data.readInt();
          // createStringArrayList reads a count and then that many strings. A null list written by
          // the caller arrives as null, so implementations must accept null as well as an empty
          // list.
          _arg1_list = data.createStringArrayList();
          _arg2 = data.readInt();
          _result_bool = addRules(_arg0, _arg1_list, _arg2);
          reply.writeNoException();
          // Booleans go back as 1 or 0, and Proxy treats any nonzero int as true.
          reply.writeInt(_result_bool ? 1 : 0);
          return true;
        case 2:
          data.enforceInterface("android.app.enterprise.IFirewallPolicy");
          _arg0 = data.readInt();
          _arg1_list = data.createStringArrayList();
          _arg2 = data.readInt();
          _result_bool = removeRules(_arg0, _arg1_list, _arg2);
          reply.writeNoException();
          reply.writeInt(_result_bool ? 1 : 0);
          return true;
        case 3:
          data.enforceInterface("android.app.enterprise.IFirewallPolicy");
          _arg0 = data.readInt();
          _arg1 = data.readInt();
          // The two ints are read as container id then ruleAction, the same order in which
          // Proxy.getRules writes them.
          _result_list1 = getRules(_arg0, _arg1);
          reply.writeNoException();
          // writeStringList accepts null and marks it so that Proxy's createStringArrayList
          // returns null again.
          reply.writeStringList(_result_list1);
          return true;
        case 4:
          data.enforceInterface("android.app.enterprise.IFirewallPolicy");
          _arg0 = data.readInt();
          _arg1_list = data.createStringArrayList();
          _arg2 = data.readInt();
          _result_bool = setRules(_arg0, _arg1_list, _arg2);
          reply.writeNoException();
          reply.writeInt(_result_bool ? 1 : 0);
          return true;
        case 5:
          data.enforceInterface("android.app.enterprise.IFirewallPolicy");
          _arg0 = data.readInt();
          // readString yields null when the caller wrote null, so hostname and port may both be
          // null when they reach setProxyRules.
          _arg1_str = data.readString();
          _arg2_str = data.readString();
          _result_bool = setProxyRules(_arg0, _arg1_str, _arg2_str);
          reply.writeNoException();
          reply.writeInt(_result_bool ? 1 : 0);
          return true;
        case 6:
          data.enforceInterface("android.app.enterprise.IFirewallPolicy");
          _arg0 = data.readInt();
          _arg1 = data.readInt();
          _result_bool = cleanRules(_arg0, _arg1);
          reply.writeNoException();
          reply.writeInt(_result_bool ? 1 : 0);
          return true;
        case 7:
          data.enforceInterface("android.app.enterprise.IFirewallPolicy");
          _arg0 = data.readInt();
          _arg1 = data.readInt();
          _result_bool = cleanProxyRules(_arg0, _arg1);
          reply.writeNoException();
          reply.writeInt(_result_bool ? 1 : 0);
          return true;
        case 8:
          data.enforceInterface("android.app.enterprise.IFirewallPolicy");
          _arg0 = data.readInt();
          // Only the container id is read, so a caller that wrote extra values would have them
          // ignored.
          _result2 = cleanAllRules(_arg0);
          reply.writeNoException();
          reply.writeInt(_result2 ? 1 : 0);
          return true;
        case 9:
          data.enforceInterface("android.app.enterprise.IFirewallPolicy");
          _arg0 = data.readInt();
          // Booleans arrive as ints, and any nonzero value, not only 1, becomes true. Proxy always
          // writes 1 or 0.
          if (data.readInt() != 0) {
            _arg1_bool = true;
          } else {
            _arg1_bool = false;
          } 
          _result3 = enableRules(_arg0, _arg1_bool);
          reply.writeNoException();
          reply.writeInt(_result3 ? 1 : 0);
          return true;
        case 10:
          data.enforceInterface("android.app.enterprise.IFirewallPolicy");
          _arg0 = data.readInt();
          if (data.readInt() != 0) {
            _arg1_bool = true;
          } else {
            _arg1_bool = false;
          } 
          // The uid is read after the boolean because Proxy writes containerId, status, uid in
          // that order. For example, a parcel holding 7, 1, 10050 becomes enableRulesWithUid(7,
          // true, 10050); reading the uid first would pass 1 as the uid.
          _arg2 = data.readInt();
          _result3 = enableRulesWithUid(_arg0, _arg1_bool, _arg2);
          reply.writeNoException();
          reply.writeInt(_result3 ? 1 : 0);
          return true;
        case 11:
          data.enforceInterface("android.app.enterprise.IFirewallPolicy");
          _arg0 = data.readInt();
          if (data.readInt() != 0) {
            _arg1_bool = true;
          } else {
            _arg1_bool = false;
          } 
          _result3 = enableProxy(_arg0, _arg1_bool);
          reply.writeNoException();
          reply.writeInt(_result3 ? 1 : 0);
          return true;
        case 12:
          data.enforceInterface("android.app.enterprise.IFirewallPolicy");
          _arg0 = data.readInt();
          if (data.readInt() != 0) {
            _arg1_bool = true;
          } else {
            _arg1_bool = false;
          } 
          // Same three-value layout as case 10, but the values go to enableProxyWithUid instead.
          _arg2 = data.readInt();
          _result3 = enableProxyWithUid(_arg0, _arg1_bool, _arg2);
          reply.writeNoException();
          reply.writeInt(_result3 ? 1 : 0);
          return true;
        case 13:
          data.enforceInterface("android.app.enterprise.IFirewallPolicy");
          _arg0 = data.readInt();
          // Single-argument query: only the container id is read, and the boolean answer goes back
          // as 1 or 0.
          _result2 = isEnabledProxy(_arg0);
          reply.writeNoException();
          reply.writeInt(_result2 ? 1 : 0);
          return true;
        case 14:
          data.enforceInterface("android.app.enterprise.IFirewallPolicy");
          _arg0 = data.readInt();
          _result2 = isEnabledRules(_arg0);
          reply.writeNoException();
          reply.writeInt(_result2 ? 1 : 0);
          return true;
        case 15:
          data.enforceInterface("android.app.enterprise.IFirewallPolicy");
          _arg0 = data.readInt();
          // getAllRulesForUid receives just the container id; its list result is written the same
          // way as getRules.
          _result_list = getAllRulesForUid(_arg0);
          reply.writeNoException();
          reply.writeStringList(_result_list);
          return true;
        case 16:
          data.enforceInterface("android.app.enterprise.IFirewallPolicy");
          _arg0 = data.readInt();
          _arg1 = data.readInt();
          // The second int is passed as the uid argument of removeAdmin.
          _result_bool = removeAdmin(_arg0, _arg1);
          reply.writeNoException();
          reply.writeInt(_result_bool ? 1 : 0);
          return true;
        case 17:
          data.enforceInterface("android.app.enterprise.IFirewallPolicy");
          _arg0 = data.readInt();
          if (data.readInt() != 0) {
            _arg1_bool = true;
          } else {
            _arg1_bool = false;
          } 
          _result_bool = setURLFilterEnabled(_arg0, _arg1_bool);
          reply.writeNoException();
          reply.writeInt(_result_bool ? 1 : 0);
          return true;
        case 18:
          data.enforceInterface("android.app.enterprise.IFirewallPolicy");
          _arg0 = data.readInt();
          if (data.readInt() != 0) {
            _arg1_bool = true;
          } else {
            _arg1_bool = false;
          } 
          // The flag is handed to the implementation unchanged; how it changes the answer is
          // decided there.
          _result_bool = getURLFilterEnabled(_arg0, _arg1_bool);
          reply.writeNoException();
          reply.writeInt(_result_bool ? 1 : 0);
          return true;
        case 19:
          data.enforceInterface("android.app.enterprise.IFirewallPolicy");
          _arg0 = data.readInt();
          // Here the list is the last value in the parcel, with no trailing int, unlike the rule
          // calls.
          _arg1_list = data.createStringArrayList();
          _result_bool = setURLFilterList(_arg0, _arg1_list);
          reply.writeNoException();
          reply.writeInt(_result_bool ? 1 : 0);
          return true;
        case 20:
          data.enforceInterface("android.app.enterprise.IFirewallPolicy");
          _arg0 = data.readInt();
          if (data.readInt() != 0) {
            _arg1_bool = true;
          } else {
            _arg1_bool = false;
          } 
          // A boolean argument followed by a list result: the flag is decoded from an int before
          // the call, and the list is written with writeStringList afterwards.
          _result_list1 = getURLFilterList(_arg0, _arg1_bool);
          reply.writeNoException();
          reply.writeStringList(_result_list1);
          return true;
        case 21:
          data.enforceInterface("android.app.enterprise.IFirewallPolicy");
          _arg0 = data.readInt();
          _arg1_str = data.readString();
          // The URL string may be null if the caller passed null, since readString mirrors
          // writeString.
          _result_bool = isUrlBlocked(_arg0, _arg1_str);
          reply.writeNoException();
          reply.writeInt(_result_bool ? 1 : 0);
          return true;
        case 22:
          data.enforceInterface("android.app.enterprise.IFirewallPolicy");
          _arg0 = data.readInt();
          if (data.readInt() != 0) {
            _arg1_bool = true;
          } else {
            _arg1_bool = false;
          } 
          _result_bool = setURLFilterReportEnabled(_arg0, _arg1_bool);
          reply.writeNoException();
          reply.writeInt(_result_bool ? 1 : 0);
          return true;
        case 23:
          data.enforceInterface("android.app.enterprise.IFirewallPolicy");
          _arg0 = data.readInt();
          if (data.readInt() != 0) {
            _arg1_bool = true;
          } else {
            _arg1_bool = false;
          } 
          _result_bool = getURLFilterReportEnabled(_arg0, _arg1_bool);
          reply.writeNoException();
          reply.writeInt(_result_bool ? 1 : 0);
          return true;
        case 24:
          data.enforceInterface("android.app.enterprise.IFirewallPolicy");
          _arg0 = data.readInt();
          // Only the container id is read; the list from getURLFilterReport goes back as is.
          _result_list1 = getURLFilterReport(_arg0);
          reply.writeNoException();
          reply.writeStringList(_result_list1);
          return true;
        case 25:
          data.enforceInterface("android.app.enterprise.IFirewallPolicy");
          _arg0 = data.readInt();
          // listIptablesRules follows the same one-int-in, list-out layout as getAllRulesForUid.
          _result_list = listIptablesRules(_arg0);
          reply.writeNoException();
          reply.writeStringList(_result_list);
          return true;
        case 26:
          data.enforceInterface("android.app.enterprise.IFirewallPolicy");
          _arg0 = data.readInt();
          _arg1 = data.readInt();
          // networkType travels as a raw int; no range check happens at this layer.
          _result_bool = setNetworkForMarket(_arg0, _arg1);
          reply.writeNoException();
          reply.writeInt(_result_bool ? 1 : 0);
          return true;
        case 27:
          data.enforceInterface("android.app.enterprise.IFirewallPolicy");
          _arg0 = data.readInt();
          if (data.readInt() != 0) {
            _arg1_bool = true;
          } else {
            _arg1_bool = false;
          } 
          _result_int = getNetworkForMarket(_arg0, _arg1_bool);
          reply.writeNoException();
          // The int result is written directly, not mapped to 1 or 0 like the boolean results.
          reply.writeInt(_result_int);
          return true;
        case 28:
          data.enforceInterface("android.app.enterprise.IFirewallPolicy");
          _arg0 = data.readInt();
          _arg1_str = data.readString();
          _arg2_str = data.readString();
          // Four values are read in the order container id, package name, first DNS string, second
          // DNS string. Proxy.setDNSPerApp writes them in the same order, and swapping the two DNS
          // reads would silently exchange them.
          _arg3_str = data.readString();
          _result_bool = setDNSPerApp(_arg0, _arg1_str, _arg2_str, _arg3_str);
          reply.writeNoException();
          reply.writeInt(_result_bool ? 1 : 0);
          return true;
        case 29:
          data.enforceInterface("android.app.enterprise.IFirewallPolicy");
          _arg0 = data.readInt();
          _arg1_str = data.readString();
          _result_bool = removeDNSForApp(_arg0, _arg1_str);
          reply.writeNoException();
          reply.writeInt(_result_bool ? 1 : 0);
          return true;
        case 30:
          data.enforceInterface("android.app.enterprise.IFirewallPolicy");
          _arg0 = data.readInt();
          _arg1_str = data.readString();
          // Package name in, list out; a null package name written by the caller arrives as null.
          _result_list1 = getDNSPerApp(_arg0, _arg1_str);
          reply.writeNoException();
          reply.writeStringList(_result_list1);
          return true;
        case 31:
          data.enforceInterface("android.app.enterprise.IFirewallPolicy");
          _arg0 = data.readInt();
          // Last numbered case; a new call would need the next code here and in its Proxy method.
          _result_bool = clearDnsPerApp(_arg0);
          reply.writeNoException();
          reply.writeInt(_result_bool ? 1 : 0);
          return true;
      } 
      // Any other code, including the standard codes Binder itself knows, goes to
      // Binder.onTransact, which returns false for codes it does not handle.
      return super.onTransact(code, data, reply, flags);
    }
    
    /**
     * Client-side implementation used when the service lives in another process. Every method
     * passes flags 0 to transact, making it a two-way call that blocks until the service replies.
     */
    private static class Proxy implements IFirewallPolicy {
      /**
       * Handle to the service's binder; every call is sent through it, and asBinder returns it.
       */
      private IBinder mRemote;
      
      Proxy(IBinder remote) {
        this.mRemote = remote;
      }
      
      public IBinder asBinder() {
        return this.mRemote;
      }
      
      /**
       * Returns the same token text that every method here writes with writeInterfaceToken.
       */
      public String getInterfaceDescriptor() {
        return "android.app.enterprise.IFirewallPolicy";
      }
      
      /**
       * Wire layout for transaction 1 is token, containerId, string list, ruleAction; the reply
       * holds the exception header and then one int. Example: addRules(0, ["a","b"], 2) writes 0,
       * a count of 2 with both strings, then 2, and a reply int of 1 returns true.
       */
      public boolean addRules(int containerId, List<String> rulesList, int ruleAction) throws RemoteException {
        boolean _result = false;
        // Parcels come from a pool via obtain and must be recycled exactly once. The finally block
        // does this even when transact or readException throws, and neither parcel is used
        // afterwards.
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("android.app.enterprise.IFirewallPolicy");
          _data.writeInt(containerId);
          _data.writeStringList(rulesList);
          _data.writeInt(ruleAction);
          this.mRemote.transact(1, _data, _reply, 0);
          // readException rethrows an exception the service reported in the reply header. It must
          // run before readInt because the header comes before the result.
          _reply.readException();
          _result = false;
          if (_reply.readInt() != 0)
            _result = true; 
        } finally {
          _reply.recycle();
          _data.recycle();
        } 
        return _result;
      }
      
      /**
       * Same layout as addRules; only code 2 makes onTransact call removeRules instead.
       */
      public boolean removeRules(int containerId, List<String> rulesList, int ruleAction) throws RemoteException {
        boolean _result = false;
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("android.app.enterprise.IFirewallPolicy");
          _data.writeInt(containerId);
          _data.writeStringList(rulesList);
          _data.writeInt(ruleAction);
          this.mRemote.transact(2, _data, _reply, 0);
          _reply.readException();
          _result = false;
          if (_reply.readInt() != 0)
            _result = true; 
        } finally {
          _reply.recycle();
          _data.recycle();
        } 
        return _result;
      }
      
      /**
       * Returns from inside try, and the finally block still recycles both parcels.
       * createStringArrayList has already copied the strings into a new list, so the returned list
       * no longer depends on the reply parcel.
       */
      public List<String> getRules(int containerId, int ruleAction) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("android.app.enterprise.IFirewallPolicy");
          _data.writeInt(containerId);
          _data.writeInt(ruleAction);
          this.mRemote.transact(3, _data, _reply, 0);
          _reply.readException();
          // A null list sent by the service comes back as null, so callers must handle null as
          // well as empty.
          List<String> _result = _reply.createStringArrayList();
          return _result;
        } finally {
          _reply.recycle();
          _data.recycle();
        } 
      }
      
      /**
       * Same argument layout as addRules and removeRules; code 4 alone tells the service to run
       * setRules.
       */
      public boolean setRules(int containerId, List<String> rulesList, int ruleAction) throws RemoteException {
        boolean _result = false;
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("android.app.enterprise.IFirewallPolicy");
          _data.writeInt(containerId);
          _data.writeStringList(rulesList);
          _data.writeInt(ruleAction);
          this.mRemote.transact(4, _data, _reply, 0);
          _reply.readException();
          _result = false;
          if (_reply.readInt() != 0)
            _result = true; 
        } finally {
          _reply.recycle();
          _data.recycle();
        } 
        return _result;
      }
      
      /**
       * Transaction 5 sends containerId and then two strings, hostname before port. The port
       * travels as a string, so nothing on this side checks that it is numeric.
       */
      public boolean setProxyRules(int containerId, String hostname, String port) throws RemoteException {
        boolean _result = false;
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("android.app.enterprise.IFirewallPolicy");
          _data.writeInt(containerId);
          _data.writeString(hostname);
          _data.writeString(port);
          this.mRemote.transact(5, _data, _reply, 0);
          _reply.readException();
          _result = false;
          if (_reply.readInt() != 0)
            _result = true; 
        } finally {
          _reply.recycle();
          _data.recycle();
        } 
        return _result;
      }
      
      /**
       * Transaction 6 sends two ints, containerId then ruleAction, and gets one boolean int back.
       */
      public boolean cleanRules(int containerId, int ruleAction) throws RemoteException {
        boolean _result = false;
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("android.app.enterprise.IFirewallPolicy");
          _data.writeInt(containerId);
          _data.writeInt(ruleAction);
          this.mRemote.transact(6, _data, _reply, 0);
          _reply.readException();
          _result = false;
          if (_reply.readInt() != 0)
            _result = true; 
        } finally {
          _reply.recycle();
          _data.recycle();
        } 
        return _result;
      }
      
      /**
       * Transaction 7 uses the same two-int layout as cleanRules, with type as the second int.
       */
      public boolean cleanProxyRules(int containerId, int type) throws RemoteException {
        boolean _result = false;
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("android.app.enterprise.IFirewallPolicy");
          _data.writeInt(containerId);
          _data.writeInt(type);
          this.mRemote.transact(7, _data, _reply, 0);
          _reply.readException();
          _result = false;
          if (_reply.readInt() != 0)
            _result = true; 
        } finally {
          _reply.recycle();
          _data.recycle();
        } 
        return _result;
      }
      
      /**
       * Transaction 8 carries only the container id.
       */
      public boolean cleanAllRules(int containerId) throws RemoteException {
        boolean _result = false;
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("android.app.enterprise.IFirewallPolicy");
          _data.writeInt(containerId);
          this.mRemote.transact(8, _data, _reply, 0);
          _reply.readException();
          _result = false;
          if (_reply.readInt() != 0)
            _result = true; 
        } finally {
          _reply.recycle();
          _data.recycle();
        } 
        return _result;
      }
      
      /**
       * _result starts true and is cleared when the reply int is 0. This gives the same outcome as
       * the false-first pattern in the other methods: an exception never reaches the return, and
       * any nonzero int leaves true.
       */
      public boolean enableRules(int containerId, boolean status) throws RemoteException {
        boolean _result = true;
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("android.app.enterprise.IFirewallPolicy");
          _data.writeInt(containerId);
          // The boolean goes out as 1 or 0, which onTransact maps back with a nonzero test.
          _data.writeInt(status ? 1 : 0);
          this.mRemote.transact(9, _data, _reply, 0);
          _reply.readException();
          if (_reply.readInt() == 0)
            _result = false; 
        } finally {
          _reply.recycle();
          _data.recycle();
        } 
        return _result;
      }
      
      /**
       * Transaction 10 writes containerId, status as 1 or 0, then uid, the order onTransact reads
       * them. For example, (3, false, 1000) writes 3, 0, 1000.
       */
      public boolean enableRulesWithUid(int containerId, boolean status, int uid) throws RemoteException {
        boolean _result = true;
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("android.app.enterprise.IFirewallPolicy");
          _data.writeInt(containerId);
          _data.writeInt(status ? 1 : 0);
          _data.writeInt(uid);
          this.mRemote.transact(10, _data, _reply, 0);
          _reply.readException();
          if (_reply.readInt() == 0)
            _result = false; 
        } finally {
          _reply.recycle();
          _data.recycle();
        } 
        return _result;
      }
      
      /**
       * Transaction 11 has the two-value layout of enableRules: container id then status as an
       * int.
       */
      public boolean enableProxy(int containerId, boolean status) throws RemoteException {
        boolean _result = true;
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("android.app.enterprise.IFirewallPolicy");
          _data.writeInt(containerId);
          _data.writeInt(status ? 1 : 0);
          this.mRemote.transact(11, _data, _reply, 0);
          _reply.readException();
          if (_reply.readInt() == 0)
            _result = false; 
        } finally {
          _reply.recycle();
          _data.recycle();
        } 
        return _result;
      }
      
      /**
       * Transaction 12 has the same containerId, status, uid layout as enableRulesWithUid; only
       * the code differs.
       */
      public boolean enableProxyWithUid(int containerId, boolean status, int uid) throws RemoteException {
        boolean _result = true;
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("android.app.enterprise.IFirewallPolicy");
          _data.writeInt(containerId);
          _data.writeInt(status ? 1 : 0);
          _data.writeInt(uid);
          this.mRemote.transact(12, _data, _reply, 0);
          _reply.readException();
          if (_reply.readInt() == 0)
            _result = false; 
        } finally {
          _reply.recycle();
          _data.recycle();
        } 
        return _result;
      }
      
      /**
       * Transaction 13 sends only the container id and decodes the reply int with a nonzero test.
       */
      public boolean isEnabledProxy(int containerId) throws RemoteException {
        boolean _result = false;
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("android.app.enterprise.IFirewallPolicy");
          _data.writeInt(containerId);
          this.mRemote.transact(13, _data, _reply, 0);
          _reply.readException();
          _result = false;
          if (_reply.readInt() != 0)
            _result = true; 
        } finally {
          _reply.recycle();
          _data.recycle();
        } 
        return _result;
      }
      
      /**
       * Transaction 14 is identical in layout to isEnabledProxy; only the code differs.
       */
      public boolean isEnabledRules(int containerId) throws RemoteException {
        boolean _result = false;
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("android.app.enterprise.IFirewallPolicy");
          _data.writeInt(containerId);
          this.mRemote.transact(14, _data, _reply, 0);
          _reply.readException();
          _result = false;
          if (_reply.readInt() != 0)
            _result = true; 
        } finally {
          _reply.recycle();
          _data.recycle();
        } 
        return _result;
      }
      
      /**
       * Transaction 15 sends only the container id; the list reply is decoded as in getRules.
       */
      public List<String> getAllRulesForUid(int containerId) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("android.app.enterprise.IFirewallPolicy");
          _data.writeInt(containerId);
          this.mRemote.transact(15, _data, _reply, 0);
          _reply.readException();
          List<String> _result = _reply.createStringArrayList();
          return _result;
        } finally {
          _reply.recycle();
          _data.recycle();
        } 
      }
      
      /**
       * Transaction 16 sends containerId then uid, and onTransact reads them in that order.
       */
      public boolean removeAdmin(int containerId, int uid) throws RemoteException {
        boolean _result = false;
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("android.app.enterprise.IFirewallPolicy");
          _data.writeInt(containerId);
          _data.writeInt(uid);
          this.mRemote.transact(16, _data, _reply, 0);
          _reply.readException();
          _result = false;
          if (_reply.readInt() != 0)
            _result = true; 
        } finally {
          _reply.recycle();
          _data.recycle();
        } 
        return _result;
      }
      
      /**
       * Transaction 17 sends the enable flag as 1 or 0 after the container id.
       */
      public boolean setURLFilterEnabled(int containerId, boolean enable) throws RemoteException {
        boolean _result = true;
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("android.app.enterprise.IFirewallPolicy");
          _data.writeInt(containerId);
          _data.writeInt(enable ? 1 : 0);
          this.mRemote.transact(17, _data, _reply, 0);
          _reply.readException();
          if (_reply.readInt() == 0)
            _result = false; 
        } finally {
          _reply.recycle();
          _data.recycle();
        } 
        return _result;
      }
      
      /**
       * Transaction 18 sends the allAdmins flag as 1 or 0; the reply is decoded with the
       * true-first pattern of enableRules.
       */
      public boolean getURLFilterEnabled(int containerId, boolean allAdmins) throws RemoteException {
        boolean _result = true;
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("android.app.enterprise.IFirewallPolicy");
          _data.writeInt(containerId);
          _data.writeInt(allAdmins ? 1 : 0);
          this.mRemote.transact(18, _data, _reply, 0);
          _reply.readException();
          if (_reply.readInt() == 0)
            _result = false; 
        } finally {
          _reply.recycle();
          _data.recycle();
        } 
        return _result;
      }
      
      /**
       * Transaction 19 ends with the URL list; a null list is sent as null and reaches the service
       * as null.
       */
      public boolean setURLFilterList(int containerId, List<String> urls) throws RemoteException {
        boolean _result = false;
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("android.app.enterprise.IFirewallPolicy");
          _data.writeInt(containerId);
          _data.writeStringList(urls);
          this.mRemote.transact(19, _data, _reply, 0);
          _reply.readException();
          _result = false;
          if (_reply.readInt() != 0)
            _result = true; 
        } finally {
          _reply.recycle();
          _data.recycle();
        } 
        return _result;
      }
      
      /**
       * Transaction 20 sends the flag and reads back a list, which may be null.
       */
      public List<String> getURLFilterList(int containerId, boolean allAdmins) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("android.app.enterprise.IFirewallPolicy");
          _data.writeInt(containerId);
          _data.writeInt(allAdmins ? 1 : 0);
          this.mRemote.transact(20, _data, _reply, 0);
          _reply.readException();
          List<String> _result = _reply.createStringArrayList();
          return _result;
        } finally {
          _reply.recycle();
          _data.recycle();
        } 
      }
      
      /**
       * Transaction 21 sends the URL as a string after the container id.
       */
      public boolean isUrlBlocked(int containerId, String url) throws RemoteException {
        boolean _result = false;
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("android.app.enterprise.IFirewallPolicy");
          _data.writeInt(containerId);
          _data.writeString(url);
          this.mRemote.transact(21, _data, _reply, 0);
          _reply.readException();
          _result = false;
          if (_reply.readInt() != 0)
            _result = true; 
        } finally {
          _reply.recycle();
          _data.recycle();
        } 
        return _result;
      }
      
      /**
       * Transaction 22 uses the same flag layout as setURLFilterEnabled.
       */
      public boolean setURLFilterReportEnabled(int containerId, boolean enable) throws RemoteException {
        boolean _result = true;
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("android.app.enterprise.IFirewallPolicy");
          _data.writeInt(containerId);
          _data.writeInt(enable ? 1 : 0);
          this.mRemote.transact(22, _data, _reply, 0);
          _reply.readException();
          if (_reply.readInt() == 0)
            _result = false; 
        } finally {
          _reply.recycle();
          _data.recycle();
        } 
        return _result;
      }
      
      /**
       * Transaction 23 uses the same flag layout as getURLFilterEnabled.
       */
      public boolean getURLFilterReportEnabled(int containerId, boolean allAdmins) throws RemoteException {
        boolean _result = true;
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("android.app.enterprise.IFirewallPolicy");
          _data.writeInt(containerId);
          _data.writeInt(allAdmins ? 1 : 0);
          this.mRemote.transact(23, _data, _reply, 0);
          _reply.readException();
          if (_reply.readInt() == 0)
            _result = false; 
        } finally {
          _reply.recycle();
          _data.recycle();
        } 
        return _result;
      }
      
      /**
       * Transaction 24 sends only the container id and returns the decoded list.
       */
      public List<String> getURLFilterReport(int containerId) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("android.app.enterprise.IFirewallPolicy");
          _data.writeInt(containerId);
          this.mRemote.transact(24, _data, _reply, 0);
          _reply.readException();
          List<String> _result = _reply.createStringArrayList();
          return _result;
        } finally {
          _reply.recycle();
          _data.recycle();
        } 
      }
      
      /**
       * Transaction 25 has the same one-int-in, list-out layout as getURLFilterReport.
       */
      public List<String> listIptablesRules(int containerId) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("android.app.enterprise.IFirewallPolicy");
          _data.writeInt(containerId);
          this.mRemote.transact(25, _data, _reply, 0);
          _reply.readException();
          List<String> _result = _reply.createStringArrayList();
          return _result;
        } finally {
          _reply.recycle();
          _data.recycle();
        } 
      }
      
      /**
       * Transaction 26 sends networkType as a raw int after the container id.
       */
      public boolean setNetworkForMarket(int containerId, int networkType) throws RemoteException {
        boolean _result = false;
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("android.app.enterprise.IFirewallPolicy");
          _data.writeInt(containerId);
          _data.writeInt(networkType);
          this.mRemote.transact(26, _data, _reply, 0);
          _reply.readException();
          _result = false;
          if (_reply.readInt() != 0)
            _result = true; 
        } finally {
          _reply.recycle();
          _data.recycle();
        } 
        return _result;
      }
      
      /**
       * Transaction 27 returns the reply int with no conversion. The initial 0 never reaches the
       * caller: either readInt overwrites it or an exception leaves the method.
       */
      public int getNetworkForMarket(int containerId, boolean allAdmin) throws RemoteException {
        int _result = 0;
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("android.app.enterprise.IFirewallPolicy");
          _data.writeInt(containerId);
          _data.writeInt(allAdmin ? 1 : 0);
          this.mRemote.transact(27, _data, _reply, 0);
          _reply.readException();
          _result = _reply.readInt();
        } finally {
          _reply.recycle();
          _data.recycle();
        } 
        return _result;
      }
      
      /**
       * Transaction 28 writes the container id and then three strings. For example, (0, "p", "d1",
       * "d2") writes 0, "p", "d1", "d2", and onTransact reads them back in that order.
       */
      public boolean setDNSPerApp(int mContainerId, String packageName, String dns1, String dns2) throws RemoteException {
        boolean _result = false;
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("android.app.enterprise.IFirewallPolicy");
          _data.writeInt(mContainerId);
          _data.writeString(packageName);
          _data.writeString(dns1);
          _data.writeString(dns2);
          this.mRemote.transact(28, _data, _reply, 0);
          _reply.readException();
          _result = false;
          if (_reply.readInt() != 0)
            _result = true; 
        } finally {
          _reply.recycle();
          _data.recycle();
        } 
        return _result;
      }
      
      /**
       * Transaction 29 sends the container id and the package name, then decodes one boolean int.
       */
      public boolean removeDNSForApp(int mContainerId, String packageName) throws RemoteException {
        boolean _result = false;
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("android.app.enterprise.IFirewallPolicy");
          _data.writeInt(mContainerId);
          _data.writeString(packageName);
          this.mRemote.transact(29, _data, _reply, 0);
          _reply.readException();
          _result = false;
          if (_reply.readInt() != 0)
            _result = true; 
        } finally {
          _reply.recycle();
          _data.recycle();
        } 
        return _result;
      }
      
      /**
       * Transaction 30 sends the container id and the package name, then returns the list rebuilt
       * from the reply, which may be null.
       */
      public List<String> getDNSPerApp(int mContainerId, String packageName) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("android.app.enterprise.IFirewallPolicy");
          _data.writeInt(mContainerId);
          _data.writeString(packageName);
          this.mRemote.transact(30, _data, _reply, 0);
          _reply.readException();
          List<String> _result = _reply.createStringArrayList();
          return _result;
        } finally {
          _reply.recycle();
          _data.recycle();
        } 
      }
      
      /**
       * Transaction 31, the highest code, sends only the container id.
       */
      public boolean clearDnsPerApp(int mContainerId) throws RemoteException {
        boolean _result = false;
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("android.app.enterprise.IFirewallPolicy");
          _data.writeInt(mContainerId);
          this.mRemote.transact(31, _data, _reply, 0);
          _reply.readException();
          _result = false;
          if (_reply.readInt() != 0)
            _result = true; 
        } finally {
          _reply.recycle();
          _data.recycle();
        } 
        return _result;
      }
    }
  }
}
