package com.soltetix.partner.shealth;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref.BooleanRef;
import kotlin.jvm.internal.Ref.IntRef;

import org.json.JSONObject;

/**
 * Collects one status per data type list and emits a single JSON summary when the count reaches
 * the total.
 */
final class SHealthDataWriter$deleteDataListWithPartner$resultAccumulator$1
  extends Lambda
  implements Function1
{
  final BooleanRef $overallStatus;
  final IntRef $currentCompletedIndex;
  final int $totalRequestCount;
  final Function1<String, Unit> $completion;

  SHealthDataWriter$deleteDataListWithPartner$resultAccumulator$1(BooleanRef overallStatus, IntRef currentCompletedIndex, int totalRequestCount, Function1<? super String, Unit> completion)
  {
    super(1);
    this.$overallStatus = overallStatus;
    this.$currentCompletedIndex = currentCompletedIndex;
    this.$totalRequestCount = totalRequestCount;
    this.$completion = (Function1<String, Unit>) completion;
  }

  public Object invoke(Object p1)
  {
    this.invoke(((Number)p1).intValue());
    return Unit.INSTANCE;
  }

  public final void invoke(int result)
  {
    try {
      BooleanRef booleanRef = this.$overallStatus;
      // status is true only if every result so far was 1. One non-1 result makes it false for
      // good.
      booleanRef.element = booleanRef.element && result == 1;
      int currentIndex = this.$currentCompletedIndex.element;
      // The counter is bumped before the comparison, so the summary fires exactly when the last
      // expected result arrives, not after.
      this.$currentCompletedIndex.element = currentIndex + 1;
      if (this.$currentCompletedIndex.element == this.$totalRequestCount) {
        // Unlike the early error JSON, this summary has no statuscode key, and errormessage is
        // always empty.
        JSONObject writeSummary = new JSONObject();
        writeSummary.put("status", (this.$overallStatus.element));
        writeSummary.put("errorcode", 0);
        String errorMessage = "";
        writeSummary.put("errormessage", errorMessage);
        Function1 completion = this.$completion;
        String summaryJson = writeSummary.toString();

        Intrinsics.checkNotNullExpressionValue(summaryJson, "writeSummary.toString()");
        completion.invoke(summaryJson);
      }
    } catch (Throwable e) {
      throw rethrow(e);
    }
  }

  // Passes checked exceptions through invoke, which cannot declare them
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
