/*
 * A TypeCache for a type whose data is never stored: it passes false for live caching to the base
 * and throws if live bytes are ever handed to it.
 */
package com.cydanex.dataflow.cache;

import com.cydanex.dataflow.livedata.provider.ILiveDataProvider;
import com.cydanex.dataflow.protocol.TypeDescriptor;

public class OnlineTypeCache extends TypeCache {
  public OnlineTypeCache(TypeDescriptor descriptor, ILiveDataProvider liveProvider) {
    super(descriptor, liveProvider, false);
  }

  @Override
  public void liveDataToCache(byte[] data) {
    throw new UnsupportedOperationException("Not possible.");
  }

  @Override
  public String toString() {
    return "Online   " + super.toString();
  }
}
