/*
 * An atomic counter makes codes distinct even when called from several threads; the first call
 * returns 1001.
 */
package com.mivorio.dev842139.app999799;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, a new one on every call.
 */
public class RequestCodes {
   private static final AtomicInteger lastCode = new AtomicInteger(1000);
   
   static int next() {
      return lastCode.incrementAndGet();
   }
}
