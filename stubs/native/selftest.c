/*
 * Stand-in for libselftest.so, the maker's VCI self-test library that libjniselftest.so loads. It tests a
 * simulated, healthy VCI: every item SelfTester defines (0x01 J1587/RS232 .. 0x1A 8 V signal) passes within
 * the timeout; an item code it does not know fails.
 */
int SelfTest(int item, int timeoutMs) {
    return item >= 0x01 && item <= 0x1A && timeoutMs > 0;
}
