// Stand-in for React Native (not loadable on a JVM): written from the app's calls only.
package com.facebook.react.bridge;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The promise the host hands to a module: records how it settled first (value, or code, message
 * and error) and how many times a settlement was attempted.
 */
public class PromiseImpl implements Promise {
  private final CountDownLatch done = new CountDownLatch(1);
  private volatile int settlements;
  private volatile boolean resolved;
  private volatile Object value;
  private volatile String code;
  private volatile String message;
  private volatile Throwable error;

  private synchronized boolean first() {
    return settlements++ == 0;
  }

  @Override
  public void resolve(Object value) {
    if (first()) {
      this.resolved = true;
      this.value = value;
      done.countDown();
    }
  }

  @Override
  public void reject(String code, String message) {
    reject(code, message, null);
  }

  @Override
  public void reject(String code, Throwable throwable) {
    reject(code, throwable.getMessage(), throwable);
  }

  @Override
  public void reject(Throwable throwable) {
    reject("EUNSPECIFIED", throwable.getMessage(), throwable);
  }

  @Override
  public void reject(String code, String message, Throwable throwable) {
    if (first()) {
      this.code = code;
      this.message = message;
      this.error = throwable;
      done.countDown();
    }
  }

  /** Waits up to timeoutMs for the first settlement; true once settled. */
  public boolean await(long timeoutMs) throws InterruptedException {
    return done.await(timeoutMs, TimeUnit.MILLISECONDS);
  }

  public boolean isSettled() {
    return settlements > 0;
  }

  public int getSettlements() {
    return settlements;
  }

  public boolean isResolved() {
    return resolved;
  }

  /** The resolved value; maps and arrays as plain Java (HashMap, ArrayList). */
  public Object getValue() {
    return Arguments.toJava(value);
  }

  public String getCode() {
    return code;
  }

  public String getMessage() {
    return message;
  }

  public Throwable getError() {
    return error;
  }

  @Override
  public String toString() {
    return resolved ? "resolved " + getValue() : isSettled() ? "rejected " + code + ": " + message : "pending";
  }
}
