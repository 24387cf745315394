/*
 * Adapts the platform's Bluetooth GATT callback into separate single-method delegate interfaces,
 * one for each callback the class overrides. Each overridden callback reads its delegate through a
 * protected getter. When that getter returns non-null, the callback forwards every argument to the
 * delegate unchanged; when it returns null, the event is silently dropped. The delegate fields are
 * private and are read only through the getters, so a subclass changes the routing by overriding a
 * getter. Delegates run directly on whatever thread the platform uses to deliver the callback,
 * with no queueing or reordering added here.
 */
package com.dralelix.sdk.core;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

@Deprecated
public class InlineGattCallbackImpl extends BluetoothGattCallback {

    /**
     * Each field holds at most one delegate, so a second listener for the same event has to be
     * fanned out by the delegate itself.
     */
    private OnConnectionStateChangeDelegate onConnectionStateChangeDelegate;
    private OnServicesDiscoveredDelegate onServicesDiscoveredDelegate;
    private OnCharacteristicReadDelegate onCharacteristicReadDelegate;
    private OnCharacteristicWriteDelegate onCharacteristicWriteDelegate;
    private OnCharacteristicChangedDelegate onCharacteristicChangedDelegate;
    private OnDescriptorReadDelegate onDescriptorReadDelegate;
    private OnDescriptorWriteDelegate onDescriptorWriteDelegate;
    private OnReliableWriteCompletedDelegate onReliableWriteCompletedDelegate;
    private OnReadRemoteRssiDelegate onReadRemoteRssiDelegate;
    private OnMtuChangedDelegate onMtuChangedDelegate;
    private OnPhyUpdateDelegate onPhyUpdateDelegate;
    private OnPhyReadDelegate onPhyReadDelegate;

    /**
     * Returns the stored delegate or null; a subclass supplies its PHY update handler by
     * overriding this getter, because the field itself is private.
     */
    protected OnPhyUpdateDelegate getOnPhyUpdateDelegate() {
        return onPhyUpdateDelegate;
    }

    protected OnPhyReadDelegate getOnPhyReadDelegate() {
        return onPhyReadDelegate;
    }

    protected OnConnectionStateChangeDelegate getOnConnectionStateChangeDelegate() {
        return onConnectionStateChangeDelegate;
    }

    protected OnServicesDiscoveredDelegate getOnServicesDiscoveredDelegate() {
        return onServicesDiscoveredDelegate;
    }

    protected OnCharacteristicReadDelegate getOnCharacteristicReadDelegate() {
        return onCharacteristicReadDelegate;
    }

    protected OnCharacteristicWriteDelegate getOnCharacteristicWriteDelegate() {
        return onCharacteristicWriteDelegate;
    }

    protected OnCharacteristicChangedDelegate getOnCharacteristicChangedDelegate() {
        return onCharacteristicChangedDelegate;
    }

    protected OnDescriptorReadDelegate getOnDescriptorReadDelegate() {
        return onDescriptorReadDelegate;
    }

    protected OnDescriptorWriteDelegate getOnDescriptorWriteDelegate() {
        return onDescriptorWriteDelegate;
    }

    protected OnReliableWriteCompletedDelegate getOnReliableWriteCompletedDelegate() {
        return onReliableWriteCompletedDelegate;
    }

    protected OnReadRemoteRssiDelegate getOnReadRemoteRssiDelegate() {
        return onReadRemoteRssiDelegate;
    }

    protected OnMtuChangedDelegate getOnMtuChangedDelegate() {
        return onMtuChangedDelegate;
    }


    /**
     * The getter is called twice, once for the null check and once for the call, so an overriding
     * getter must return the same non-null object both times or the second call can throw a
     * NullPointerException.
     */
    @Override
    public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status){
        if(getOnPhyUpdateDelegate() != null)
            getOnPhyUpdateDelegate().onPhyUpdate(gatt, txPhy, rxPhy, status);
    }

    @Override
    public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
        if(getOnPhyReadDelegate() != null)
            getOnPhyReadDelegate().onPhyRead(gatt, txPhy, rxPhy, status);
    }

    /**
     * Forwards status and newState untouched; interpreting them, such as telling a failed connect
     * from a disconnect, is left entirely to the delegate.
     */
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if(getOnConnectionStateChangeDelegate() != null)
            getOnConnectionStateChangeDelegate().onConnectionStateChange(gatt, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if(getOnServicesDiscoveredDelegate() != null)
            getOnServicesDiscoveredDelegate().onServicesDiscovered(gatt, status);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if(getOnCharacteristicReadDelegate() != null)
            getOnCharacteristicReadDelegate().onCharacteristicRead(gatt, characteristic, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if(getOnCharacteristicWriteDelegate() != null)
            getOnCharacteristicWriteDelegate().onCharacteristicWrite(gatt, characteristic, status);
    }

    /**
     * Notifications carry no status argument, so unlike the read and write paths the delegate
     * receives only the gatt and the characteristic.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if(getOnCharacteristicChangedDelegate() != null)
            getOnCharacteristicChangedDelegate().onCharacteristicChanged(gatt, characteristic);
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        if(getOnDescriptorReadDelegate() != null)
            getOnDescriptorReadDelegate().onDescriptorRead(gatt, descriptor, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        if(getOnDescriptorWriteDelegate() != null)
            getOnDescriptorWriteDelegate().onDescriptorWrite(gatt, descriptor, status);
    }

    @Override
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        if(getOnReliableWriteCompletedDelegate() != null)
            getOnReliableWriteCompletedDelegate().onReliableWriteCompleted(gatt, status);
    }

    /**
     * rssi and status reach the delegate as raw ints, with no range check or conversion here.
     */
    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        if(getOnReadRemoteRssiDelegate() != null)
            getOnReadRemoteRssiDelegate().onReadRemoteRssi(gatt, rssi, status);
    }

    /**
     * mtu is passed through unchanged, so any payload-size arithmetic built on it belongs in the
     * delegate.
     */
    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        if(getOnMtuChangedDelegate() != null)
            getOnMtuChangedDelegate().onMtuChanged(gatt, mtu, status);
    }

    /**
     * Each interface declares exactly one method mirroring the matching callback's parameters, so
     * a lambda or method reference can serve as a delegate.
     */
    public interface OnConnectionStateChangeDelegate {
        void onConnectionStateChange(BluetoothGatt gatt, int status, int newState);
    }

    /**
     * txPhy and rxPhy are the platform's PHY constants, forwarded without translation.
     */
    public interface OnPhyUpdateDelegate {
        void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status);
    }

    public interface OnPhyReadDelegate {
        void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status);
    }

    public interface OnServicesDiscoveredDelegate {
        void onServicesDiscovered(BluetoothGatt gatt, int status);
    }

    public interface OnCharacteristicReadDelegate {
        void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);
    }

    public interface OnCharacteristicWriteDelegate {
        void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);
    }

    /**
     * Takes no status, matching the two-argument onCharacteristicChanged it is called from.
     */
    public interface OnCharacteristicChangedDelegate {
        void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);
    }

    public interface OnDescriptorReadDelegate {
        void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);
    }

    public interface OnDescriptorWriteDelegate {
        void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);
    }

    /**
     * Receives only the gatt and a status, with no characteristic or descriptor to identify what
     * was written.
     */
    public interface OnReliableWriteCompletedDelegate {
        void onReliableWriteCompleted(BluetoothGatt gatt, int status);
    }

    public interface OnReadRemoteRssiDelegate {
        void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status);
    }

    public interface OnMtuChangedDelegate {
        void onMtuChanged(BluetoothGatt gatt, int mtu, int status);
    }


}
