package com.soltetix.partner.shealth;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref.BooleanRef;
import kotlin.jvm.internal.Ref.IntRef;

/**
 * Combines per-delete statuses into one. Any status other than 1 makes the combined status 4.
 */
final class SHealthDataWriter$deleteDataListByOnyxId$resultAccumulator$1
  extends Lambda
  implements Function1
{
  final BooleanRef $overallStatus;
  final IntRef $currentCompletedIndex;
  final int $totalRequestCount;
  final Function1<Integer, Unit> $completion;

  SHealthDataWriter$deleteDataListByOnyxId$resultAccumulator$1(BooleanRef overallStatus, IntRef currentCompletedIndex, int totalRequestCount, Function1<? super Integer, Unit> completion)
  {
    super(1);
    this.$overallStatus = overallStatus;
    this.$currentCompletedIndex = currentCompletedIndex;
    this.$totalRequestCount = totalRequestCount;
    this.$completion = (Function1<Integer, Unit>) completion;
  }

  public Object invoke(Object p1)
  {
    this.invoke(((Number)p1).intValue());
    return Unit.INSTANCE;
  }

  public final void invoke(int result)
  {
    BooleanRef booleanRef = this.$overallStatus;
    boolean previousStatus = booleanRef.element;
    int successCode = 1;

    // Once false, the flag stays false for the rest of the batch.
    booleanRef.element = previousStatus && result == successCode;
    // Counted before the comparison, so the list reports once, after its last delete.
    int currentIndex = this.$currentCompletedIndex.element;
    this.$currentCompletedIndex.element = currentIndex + 1;
    if (this.$currentCompletedIndex.element == this.$totalRequestCount) {
      int status = !this.$overallStatus.element  ? 4 : successCode;
      this.$completion.invoke(status);
    }
  }
}
