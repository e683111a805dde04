/*
 * Receives each self-test item's pass or fail result, called from SelfTester's worker thread.
 */
package com.peldatix.selftest;

public interface ISelfTestNotify {
  void onSelfTestItemResult(int testItem, boolean result);
}
