/*
 * Connects an SdfBtmGinoManager to a simulated SDF BT M device and issues each SDF BTM command
 * once, checking what its completion delegate receives. Every call waits for its own onCompletion
 * before the next is made. The two recording delegates are shared, so a later await would
 * otherwise pick up an earlier answer.
 */
package com.dralelix.sdk.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.dralelix.sdk.utils.DelegateUtils;
import com.example.ginodevice.GinoDevice;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SdfBtmCommandsTest {
    @Test
    @SuppressWarnings("unchecked")
    public void answersEverySdfBtmCommand() throws Exception {
        // A second thread that asks for the manager while the first initializes it gets it whole.
        GinoBench bench = GinoBench.askedAgainDuringInit(listener -> SdfBtmGinoManager.getSharedInstance(RuntimeEnvironment.getApplication(),
                listener, new SdfBtmPlugin(), GinoBench.KEY), m -> ((SdfBtmGinoManager) m).getDataLogStatus(status -> { }));
        SdfBtmGinoManager manager = (SdfBtmGinoManager) bench.manager;
        GinoDevice device = GinoBench.device("SDF BT M", 0x5D5D, 2, GinoBench.KEY);
        manager.startDiscovery();
        Events.pass(java.time.Duration.ofMillis(100));
        device.advertise();
        Gino gino = (Gino) bench.events.await("onGinoDiscovered")[1];
        manager.connectToGino(gino, ConnectionContract.ConnectMode.APPLICATION);
        bench.events.await("onConnectionEstablishedForGino");
        // These listeners come from bench.events, which logs each call as an event. Completions
        // are read back with await, where index 0 is the method name and the rest are its
        // arguments.
        DelegateUtils.CompletionDelegate<Object> one = bench.events.listener(DelegateUtils.CompletionDelegate.class);
        DelegateUtils.CompletionDelegate2<Object, Object> two = bench.events.listener(DelegateUtils.CompletionDelegate2.class);

        manager.gracefullyRelease((DelegateUtils.CompletionDelegate) one);
        assertEquals(false, bench.events.await("onCompletion")[1]);
        manager.getFlashStatus((DelegateUtils.CompletionDelegate) one);
        // One status per partition: at the start, index 1 is the only empty partition on the
        // simulated device.
        assertEquals("[NOTEMPTY, EMPTY, NOTEMPTY]", Arrays.toString((Object[]) bench.events.await("onCompletion")[1]));
        manager.flashErasePartition((short) 2, (DelegateUtils.CompletionDelegate2) two);
        // Erasing partition 2 completes with 0 and the partition number, and the device's slot 2
        // is cleared.
        assertArrayEquals(new Object[]{"onCompletion", (short) 0, (short) 2}, bench.events.await("onCompletion"));
        assertEquals(0, device.flashSlots[2]);
        manager.getFlashDataForPartition((short) 1, (DelegateUtils.CompletionDelegate2) two);
        assertArrayEquals(new Object[]{"onCompletion", (short) 3, (short) 1}, bench.events.await("onCompletion"));
        manager.startStopFlashDataPartition((short) 1, (short) 1, (DelegateUtils.CompletionDelegate2) two);
        // For partition 1 with argument 1, the completion carries 1 and DataLogMode.STOP.
        assertArrayEquals(new Object[]{"onCompletion", (short) 1, SdfBtmContract.DataLogMode.STOP}, bench.events.await("onCompletion"));
        // Storing completes with false, and getConfigurationId then returns the same id, so the
        // value is kept on the device between calls.
        manager.storeConfigurationId("CFG042", (DelegateUtils.CompletionDelegate) one);
        assertEquals(false, bench.events.await("onCompletion")[1]);
        manager.getConfigurationId((DelegateUtils.CompletionDelegate2) two);
        assertEquals("CFG042", bench.events.await("onCompletion")[1]);
        // START gives status ON both in its own completion and in a later getDataLogStatus, so the
        // mode stays set after the call returns.
        manager.setDataLogMode(SdfBtmContract.DataLogMode.START, (DelegateUtils.CompletionDelegate2) two);
        assertEquals(SdfBtmContract.DataLogStatus.ON, bench.events.await("onCompletion")[1]);
        manager.getDataLogStatus((DelegateUtils.CompletionDelegate) one);
        assertEquals(SdfBtmContract.DataLogStatus.ON, bench.events.await("onCompletion")[1]);
    }
}
