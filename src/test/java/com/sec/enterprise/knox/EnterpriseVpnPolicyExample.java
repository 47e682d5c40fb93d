package com.sec.enterprise.knox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.enterprise.EnterpriseResponseData;
import android.app.enterprise.IEnterpriseVpnPolicy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Example, not a test (its name keeps it out of the default run): registers a stand-in
 * "enterprise_vpn_policy" service with Robolectric's ServiceManager and sends a profile's forward
 * routes through EnterprisePremiumVpnPolicy to it and back. Run it with
 * {@code unshare -n sh -c 'ip link set lo up && exec mvn -o -q test -Dtest=EnterpriseVpnPolicyExample'}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EnterpriseVpnPolicyExample {

    /** The stand-in service: keeps each profile's forward routes. */
    public static class RouteService {
        private final Map<String, List<String>> mRoutes = new HashMap<String, List<String>>();

        public EnterpriseResponseData<Boolean> setForwardRoutes(String type, String profileName, List<String> networks) {
            mRoutes.put(type + "/" + profileName, networks);
            return new EnterpriseResponseData<Boolean>(true, 0);
        }

        public EnterpriseResponseData<List<String>> getForwardRoutes(String type, String profileName) {
            return new EnterpriseResponseData<List<String>>(mRoutes.get(type + "/" + profileName), 0);
        }
    }

    @Test
    public void forwardRoutesGoToTheServiceAndBack() {
        ShadowServiceManager.addBinderService("enterprise_vpn_policy", IEnterpriseVpnPolicy.class,
                ReflectionHelpers.createDelegatingProxy(IEnterpriseVpnPolicy.class, new RouteService()));
        EnterprisePremiumVpnPolicy policy = new EnterprisePremiumVpnPolicy();
        List<String> routes = Arrays.asList("198.51.100.0/24", "203.0.113.0/24");

        boolean set = policy.setForwardRoutes(EnterprisePremiumVpnPolicy.VPN_TYPE_KEYVPN, "office", routes);
        List<String> back = policy.getForwardRoutes(EnterprisePremiumVpnPolicy.VPN_TYPE_KEYVPN, "office");
        System.out.println("setForwardRoutes -> " + set + ", getForwardRoutes -> " + back);
        assertTrue(set);
        assertEquals(routes, back);
    }
}
