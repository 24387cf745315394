package com.dralelix.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.example.ginodevice.DqioUnit;
import com.example.vendorserver.VendorServer;
import java.time.Duration;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DQManagerOAuthTest {
    @Test
    public void aValidTokenGoesWithServerRequestsUntilItIsResetOrExpires() throws Exception {
        DQManagerBench bench = new DQManagerBench();
        DqioUnit tractor = bench.unit("BLE0000000000001", "Tractor");
        List<VendorServer.ConfigurationRequest> requests = bench.server.configurationRequests;

        assertTrue(DQManager.MAIN_INSTANCE.setOAuthAccessToken("token-1", 60_000));
        bench.discover(tractor);
        assertEquals("Bearer token-1", requests.get(0).authorization());

        DQManager.MAIN_INSTANCE.resetOAuthAccessToken();
        DQManager.MAIN_INSTANCE.clearObjectsCache();
        bench.discover(tractor);
        assertEquals(2, requests.size());
        assertNull(requests.get(1).authorization());

        DQManager.MAIN_INSTANCE.setOAuthAccessToken("token-2", 1);
        Events.pass(Duration.ofMillis(20));
        bench.discover(bench.unit("BLE0000000000002", "Harvester"));
        assertEquals(3, requests.size());
        assertNull(requests.get(2).authorization());
    }
}
