/*
 * Combines the per-record delete statuses of one data type list. The flag and the counter sit in
 * Kotlin Ref boxes, so every record's callback updates the same values, and the last status of the
 * list decides when completion runs and with what status.
 */
package com.soltetix.partner.shealth;

import com.samsung.android.sdk.healthdata.HealthResultHolder;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref.BooleanRef;
import kotlin.jvm.internal.Ref.IntRef;

/**
 * Combines per-delete statuses into one. Any status other than 1 makes the combined status 4.
 */
final class DeleteListAccumulator
  extends Lambda
  implements Function1
{
  /**
   * Must start true: no later call can set it back to true once it is false.
   */
  final BooleanRef overallStatus;
  final IntRef currentCompletedIndex;
  /**
   * With a total of 0 the counter never equals it, so completion never runs.
   */
  final int totalRequestCount;
  final Function1<? super Integer, Unit> completion;

  DeleteListAccumulator(BooleanRef overallStatus, IntRef currentCompletedIndex, int totalRequestCount, Function1<? super Integer, Unit> completion)
  {
    super(1);
    this.overallStatus = overallStatus;
    this.currentCompletedIndex = currentCompletedIndex;
    this.totalRequestCount = totalRequestCount;
    this.completion = completion;
  }

  public Object invoke(Object p1)
  {
    this.invoke(((Number)p1).intValue());
    return Unit.INSTANCE;
  }

  public final void invoke(int result)
  {
    // Once false, the flag stays false for the rest of the batch.
    this.overallStatus.element = this.overallStatus.element && result == HealthResultHolder.BaseResult.STATUS_SUCCESSFUL;
    // Counted before the comparison, so the list reports once, after its last delete.
    this.currentCompletedIndex.element++;
    if (this.currentCompletedIndex.element == this.totalRequestCount) {
      // Example: statuses 1, 4, 1 with a total of 3 leave the flag false, so the third call passes
      // STATUS_FAILED.
      int status = !this.overallStatus.element  ? HealthResultHolder.BaseResult.STATUS_FAILED : HealthResultHolder.BaseResult.STATUS_SUCCESSFUL;
      this.completion.invoke(status);
    }
  }
}
