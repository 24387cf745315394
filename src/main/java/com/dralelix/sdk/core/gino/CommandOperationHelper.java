/*
 * Matches replies read from a device's input property to commands written to its output property.
 * dispatchCommandOperation writes an operation's payload through the delegate and, when the
 * operation has a callback, records it in a map keyed by its protocol function.
 * parseIncomingCommand identifies the function from the reply's first byte among the functions
 * allowed in the current connect mode, removes the recorded operation and passes the reply to it.
 * The mode is only set by the two-argument dispatch; until then it is null and replies are matched
 * against the normal function list.
 */
package com.dralelix.sdk.core.gino;

import com.dralelix.sdk.core.ConnectionContract;
import com.dralelix.sdk.core.DQData;
import com.dralelix.sdk.core.GinoContract;
import com.dralelix.sdk.utils.CollectionUtils;
import com.dralelix.sdk.utils.DQLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CommandOperationHelper {
  public static final String TAG = "CommandOperationHelper";
  final GinoContract.PropertyDef input;
  final GinoContract.PropertyDef output;
  final List<GinoContract.ProtocolFunction> supportedFunctions;
  final List<GinoContract.ProtocolFunction> bootloaderSupportedFunctions;
  /**
   * Set only by the mode-aware dispatch; any value other than BOOTLOADER, including null, selects
   * the normal function list.
   */
  ConnectionContract.ConnectMode currentMode;

  /**
   * Updates that carry no values for the input property are ignored; otherwise only the latest
   * value is parsed.
   */
  public void handle(Map<String, List<DQData>> confirmedData) {
    final List<DQData> inputData = confirmedData.get(input.getName());
    if (inputData == null) {
      return;
    }
    parseIncomingCommand(inputData);
  }
  public void handle(byte[] receivedData) {
    parseIncomingCommand(receivedData);
  }

  public interface Delegate {
    boolean writeProperty(GinoContract.PropertyDef definition, byte[] data);
  }

  // for each command, there should be maximum 1 pending response
  private Map<GinoContract.ProtocolFunction, CommandOperation> pendingOperations = new ConcurrentHashMap<>();

  /**
   * Held weakly, so once the delegate is collected every dispatch returns false without writing or
   * registering anything.
   */
  final WeakReference<Delegate> delegateRef;

  public CommandOperationHelper(GinoContract.PropertyDef input, GinoContract.PropertyDef output, List<GinoContract.ProtocolFunction> supportedFunctions,
                                List<GinoContract.ProtocolFunction> bootloaderSupportedFunctions, Delegate delegate) {
    this.input = input;
    this.output = output;
    this.supportedFunctions = supportedFunctions;
    this.bootloaderSupportedFunctions = bootloaderSupportedFunctions;
    this.delegateRef = new WeakReference<>(delegate);
  }


  /**
   * With an empty bootloader list, every reply is ignored while the mode is BOOTLOADER, because no
   * function can be found for it.
   */
  public CommandOperationHelper(GinoContract.PropertyDef input, GinoContract.PropertyDef output, GinoContract.ProtocolFunction[] supportedFunctions, Delegate delegate) {
    this(input, output, Arrays.asList(supportedFunctions), new ArrayList<>(), delegate);
  }

  public CommandOperationHelper(GinoContract.PropertyDef input, GinoContract.PropertyDef output, GinoContract.ProtocolFunction[] supportedFunctions, GinoContract.ProtocolFunction[] bootloaderSupportedFunctions, Delegate delegate) {
    this(input, output, Arrays.asList(supportedFunctions), Arrays.asList(bootloaderSupportedFunctions), delegate);
  }

  /**
   * Returns null when the first byte names no function in the list for the current mode, which
   * makes the caller drop the reply.
   */
  private GinoContract.ProtocolFunction findSupportedFunctionByValue(byte value) {
    return CollectionUtils.findFirst(getFunctionsListByMode(currentMode), fn -> fn.getValue() == value, null);
  }

  private List<GinoContract.ProtocolFunction> getFunctionsListByMode(ConnectionContract.ConnectMode currentMode) {
    return currentMode == ConnectionContract.ConnectMode.BOOTLOADER ? bootloaderSupportedFunctions : supportedFunctions;
  }

  /**
   * Only the last received value is parsed; earlier values in the same update are not looked at.
   */
  public void parseIncomingCommand(List<DQData> dataList) {
    DQData last = dataList
        .get(dataList.size() - 1);
    byte[] data = last.getRawValue();
    parseIncomingCommand(data);
  }

  /**
   * The first byte identifies the function, matching the layout CommandOperation builds. Because
   * the operation is removed before its callback runs, each recorded operation fires at most once:
   * two replies for the same function after one dispatch reach the callback once, and the second
   * is dropped.
   */
  public void parseIncomingCommand(byte[] data) {
    final GinoContract.ProtocolFunction sourceFunction = findSupportedFunctionByValue(data[0]);
    if (sourceFunction == null) {
      return;
    }

    final CommandOperation latestPendingOperation = pendingOperations.remove(sourceFunction);
    // missing pending request means no callback was registered for it
    if (latestPendingOperation == null) {
      return;
    }

    latestPendingOperation.digestResponse(data);
  }

  public boolean dispatchCommandOperation(CommandOperation operation) {
    Delegate delegate = delegateRef.get();
    if (delegate == null) {
      return false;
    }

    final boolean hasCallback = operation.onResponseDelegate != null;
    if (hasCallback) {
      // Registered before the write, so a reply delivered while writeProperty runs can still be
      // matched. A second dispatch of the same function before its reply replaces this entry, so
      // only the newer callback gets that reply.
      pendingOperations.put(operation.command, operation);
    }

    final boolean result = delegate.writeProperty(output, operation.payload);
    if (!result) {
      DQLog.d(TAG, "could not dispatch operation");
    }
    return result;
  }

  /**
   * Behaves like the single-argument overload, but first stores the mode. That mode then picks the
   * function list for all later replies, including replies to operations sent before this call.
   */
  public boolean dispatchCommandOperation(CommandOperation operation, ConnectionContract.ConnectMode currentMode) {
    this.currentMode = currentMode;
    Delegate delegate = delegateRef.get();
    if (delegate == null) {
      return false;
    }

    final boolean hasCallback = operation.onResponseDelegate != null;
    if (hasCallback) {
      pendingOperations.put(operation.command, operation);
    }

    final boolean result = delegate.writeProperty(output, operation.payload);
    if (!result) {
      DQLog.d(TAG, "could not dispatch operation");
    }
    return result;
  }

  public GinoContract.PropertyDef getInput() {
    return this.input;
  }
}
