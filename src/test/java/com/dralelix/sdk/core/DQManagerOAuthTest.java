/*
 * Tests two DQManager behaviours against a bench with a recording vendor server. The first checks
 * the Authorization header on configuration requests: it is sent while a token is live, and it is
 * absent after the token is reset or has outlived its lifetime. The second checks that a failing
 * picture request reaches its listener's error callback exactly once. Both tests move time forward
 * with Events.pass, which runs the main looper and real threads together.
 */
package com.dralelix.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.Drawable;
import com.example.ginodevice.DqioUnit;
import com.example.vendorserver.VendorServer;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DQManagerOAuthTest {
    @Test
    public void aValidTokenGoesWithServerRequestsUntilItIsResetOrExpires() throws Exception {
        // The bench owns the vendor server whose configurationRequests list records, in order,
        // each request that discovery makes.
        DQManagerBench bench = new DQManagerBench();
        DqioUnit tractor = bench.unit("BLE0000000000001", "Tractor");
        List<VendorServer.ConfigurationRequest> requests = bench.server.configurationRequests;

        // The token lasts 60_000 here, which easily outlives the test; the call must report that
        // it accepted the token.
        assertTrue(DQManager.MAIN_INSTANCE.setOAuthAccessToken("token-1", 60_000));
        bench.discover(tractor);
        // The header value is the token behind a "Bearer " prefix, read from the first recorded
        // request.
        assertEquals("Bearer token-1", requests.get(0).authorization());

        DQManager.MAIN_INSTANCE.resetOAuthAccessToken();
        // Clearing the cached objects makes a second discovery of the same unit reach the server
        // again; the count of 2 below relies on it.
        DQManager.MAIN_INSTANCE.clearObjectsCache();
        bench.discover(tractor);
        assertEquals(2, requests.size());
        assertNull(requests.get(1).authorization());

        // A lifetime of 1 has run out once 20 ms have passed, so the next request must carry no
        // header.
        DQManager.MAIN_INSTANCE.setOAuthAccessToken("token-2", 1);
        Events.pass(Duration.ofMillis(20));
        // A second unit, never discovered before, forces a fresh request without clearing the
        // cache again.
        bench.discover(bench.unit("BLE0000000000002", "Harvester"));
        assertEquals(3, requests.size());
        assertNull(requests.get(2).authorization());
    }

    @Test
    public void aPictureRequestThatFailsIsReportedOnce() {
        List<DQError> errors = new CopyOnWriteArrayList<>();
        // The listener only collects errors; the list is copy-on-write because the SDK may report
        // from another thread.
        DQObjectPictureRequest request = new DQObjectPictureRequest(new DQObjectPicture("picture-1"), DQObjectPictureRequest.REQ_PICTURE,
                new DQObjectPictureRequest.DQObjectPictureRequestListener() {
                    @Override
                    public void onPictureReceived(DQObjectPicture picture, Drawable pic) {
                    }

                    @Override
                    public void onRequestError(DQObjectPicture picture, DQObjectPictureRequest request, DQError error) {
                        errors.add(error);
                    }
                });
        assertTrue(request.performRequest());
        // At most 500 rounds of 20 ms, about ten seconds, stopping as soon as the first error
        // arrives.
        for (int i = 0; i < 500 && errors.isEmpty(); i++) {
            Events.pass(Duration.ofMillis(20));
        }
        // Running the main looper past the default request timeout lets any timer-driven second
        // report fire before the count is checked.
        ShadowLooper.idleMainLooper(DQObjectPictureRequest.DQObjectPictureRequestTimersHandler.T_DEFAULT_REQ + 1, TimeUnit.MILLISECONDS);
        assertEquals(1, errors.size());
        assertEquals(DQError.E_GENERIC, errors.get(0).code);
    }
}
