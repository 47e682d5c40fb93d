/*
 * Checks the Binder round trip of the IFirewallPolicy interface. A Stub subclass records what
 * addRules receives. It is made to look remote so that Stub.asInterface returns a Proxy. Calls
 * through that Proxy carry their arguments across to the Stub's methods and bring the results
 * back, and the test compares both ends.
 */
package android.app.enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

/** A call through IFirewallPolicy's Proxy is marshalled to a Stub and its answer comes back. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IFirewallPolicyTest {

    @Test
    public void proxyCallReachesStubAndReturnsItsAnswer() throws Exception {
        Policy service = new Policy();
        service.attachInterface(null, null); // no local object: asInterface must wrap it in a Proxy
        IFirewallPolicy policy = IFirewallPolicy.Stub.asInterface(service);
        // A Stub here would mean the calls below were plain method calls that skip the Proxy
        // entirely.
        assertFalse(policy instanceof IFirewallPolicy.Stub);

        // The list crosses as parcelled strings, and the stub stores c, the list's text and a
        // joined by spaces: "3 [allow a, deny b] 1". The true it returns comes back through the
        // reply.
        assertTrue(policy.addRules(3, Arrays.asList("allow a", "deny b"), 1));
        assertEquals(Arrays.asList("3 [allow a, deny b] 1"), service.rules);
        // assertEquals compares by content, so this holds whether or not the list that comes back
        // is the same object.
        assertEquals(service.rules, policy.getRules(3, 1));
        // The null list must still be null when it reaches the stub for its l != null check to
        // give false; the stub meanwhile overwrites rules with "3 null 1".
        assertFalse(policy.addRules(3, null, 1));
    }

    /** Keeps what addRules receives; getRules answers with it. */
    static class Policy extends IFirewallPolicy.Stub {
        /**
         * Replaced on each addRules call and null until the first one.
         */
        List<String> rules;

        public boolean addRules(int c, List<String> l, int a) { rules = Arrays.asList(c + " " + l + " " + a); return l != null; }
        public List<String> getRules(int c, int a) { return rules; }
        /**
         * This method and every one after it exist only to complete the abstract Stub and answer
         * false, null or 0; the test calls none of them.
         */
        public boolean removeRules(int c, List<String> l, int a) { return false; }
        public boolean setRules(int c, List<String> l, int a) { return false; }
        public boolean setProxyRules(int c, String h, String p) { return false; }
        public boolean cleanRules(int c, int a) { return false; }
        public boolean cleanProxyRules(int c, int t) { return false; }
        public boolean cleanAllRules(int c) { return false; }
        public boolean enableRules(int c, boolean s) { return false; }
        public boolean enableRulesWithUid(int c, boolean s, int u) { return false; }
        public boolean enableProxy(int c, boolean s) { return false; }
        public boolean enableProxyWithUid(int c, boolean s, int u) { return false; }
        public boolean isEnabledProxy(int c) { return false; }
        public boolean isEnabledRules(int c) { return false; }
        public List<String> getAllRulesForUid(int c) { return null; }
        public boolean removeAdmin(int c, int u) { return false; }
        public boolean setURLFilterEnabled(int c, boolean e) { return false; }
        public boolean getURLFilterEnabled(int c, boolean a) { return false; }
        public boolean setURLFilterList(int c, List<String> u) { return false; }
        public List<String> getURLFilterList(int c, boolean a) { return null; }
        public boolean isUrlBlocked(int c, String u) { return false; }
        public boolean setURLFilterReportEnabled(int c, boolean e) { return false; }
        public boolean getURLFilterReportEnabled(int c, boolean a) { return false; }
        public List<String> getURLFilterReport(int c) { return null; }
        public List<String> listIptablesRules(int c) { return null; }
        public boolean setNetworkForMarket(int c, int n) { return false; }
        public int getNetworkForMarket(int c, boolean a) { return 0; }
        public boolean setDNSPerApp(int c, String p, String d1, String d2) { return false; }
        public boolean removeDNSForApp(int c, String p) { return false; }
        public List<String> getDNSPerApp(int c, String p) { return null; }
        public boolean clearDnsPerApp(int c) { return false; }
    }
}
