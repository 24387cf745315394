/*
 * Base for components that send commands: keeps the owning object weakly, so the component does
 * not keep it alive, along with the CommandOperationHelper used to dispatch those commands.
 */
package com.dralelix.sdk.core.gino;

import com.dralelix.sdk.utils.DelegateUtils;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

public class CommandsComponent <T>{
  public interface SendCommandResponseCompletionDelegate extends DelegateUtils.CompletionDelegate<ByteBuffer> {
  }

  protected CommandOperationHelper commandHelper ;
  protected WeakReference<T> ownerRef;

  public CommandsComponent(T owner, CommandOperationHelper helper) {
    this.ownerRef = new WeakReference<T>(owner);
    this.commandHelper = helper;
  }
}
