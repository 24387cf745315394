package com.dralelix.sdk.core.gino;

import java.lang.ref.WeakReference;

/**
 * The owner is held weakly so the component does not keep it alive; the helper is held strongly.
 */
public class CommandsComponent <T>{
  protected CommandOperationHelper commandHelper ;
  protected WeakReference<T> ownerRef;

  public CommandsComponent(T owner, CommandOperationHelper helper) {
    this.ownerRef = new WeakReference<T>(owner);
    this.commandHelper = helper;
  }
}
