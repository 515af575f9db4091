/*
 * Places a time limit on an ObservableFuture. Given a promise, it propagates the future into the
 * promise. If the future is not done yet, it schedules a TimeoutTask after timeoutMillis and adds
 * a listener to the future that wraps the scheduled task.
 */
package unnamed;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class TimeoutFuture implements TrustedFuture {
  public final ScheduledExecutor executor;
  public final long timeoutMillis;
  public final ObservableFuture future;

  public TimeoutFuture(ObservableFuture future, ScheduledExecutor executor, long timeoutMillis) {
    this.future = future;
    this.executor = executor;
    this.timeoutMillis = timeoutMillis;
  }

  @Override
  public final Object pendingToString(Promise promise) {
    long millis = this.timeoutMillis;
    ObservableFuture future = this.future;
    FutureUtils.propagate(future, promise);
    // If the future is already done, no timer is scheduled and no listener is added.
    if (!future.isDone()) {
      ScheduledFuture<?> scheduled =
          this.executor.schedule(new TimeoutTask(promise, future, millis), millis, TimeUnit.MILLISECONDS);
      future.addListener(new FutureCanceller(scheduled, (byte) 20), ExecutorHolder.executor());
    }
    // Returns a string naming the wrapped future, whether or not a timer was scheduled.
    return "TimeoutFuture[" + future + "]";
  }
}
