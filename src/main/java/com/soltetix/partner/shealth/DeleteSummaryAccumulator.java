/*
 * Collects statuses at the list level. GlucoseListCallback and CarbListCallback each pass one list
 * status in, and both share this object's Ref-boxed flag and counter. Once totalRequestCount
 * statuses have arrived, completion receives a JSON string with status, errorcode and
 * errormessage. The Lambda arity is 1, and invoke(Object) unboxes the status before the int
 * overload does the work.
 */
package com.soltetix.partner.shealth;

import com.samsung.android.sdk.healthdata.HealthResultHolder;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref.BooleanRef;
import kotlin.jvm.internal.Ref.IntRef;

import org.json.JSONObject;

/**
 * Collects one status per data type list and emits a single JSON summary when the count reaches
 * the total.
 */
final class DeleteSummaryAccumulator
  extends Lambda
  implements Function1
{
  final BooleanRef overallStatus;
  final IntRef currentCompletedIndex;
  /**
   * With two lists, glucose and carbohydrates, this is 2. Statuses 1 and 4 then give a summary
   * whose status is false.
   */
  final int totalRequestCount;
  final Function1<? super String, Unit> completion;

  DeleteSummaryAccumulator(BooleanRef overallStatus, IntRef currentCompletedIndex, int totalRequestCount, Function1<? super String, Unit> completion)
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
    try {
      // status is true only if every result so far was 1. One non-1 result makes it false for
      // good.
      this.overallStatus.element = this.overallStatus.element && result == HealthResultHolder.BaseResult.STATUS_SUCCESSFUL;
      // The counter is bumped before the comparison, so the summary fires exactly when the last
      // expected result arrives, not after.
      this.currentCompletedIndex.element++;
      if (this.currentCompletedIndex.element == this.totalRequestCount) {
        // Unlike the early error JSON, this summary has no statuscode key, and errormessage is
        // always empty.
        JSONObject deleteSummary = new JSONObject();
        // The boolean flag is written as a JSON true or false, not as a status number.
        deleteSummary.put("status", this.overallStatus.element);
        deleteSummary.put("errorcode", 0);
        deleteSummary.put("errormessage", "");
        this.completion.invoke(deleteSummary.toString());
      }
    } catch (Throwable e) {
      // The thrown object, checked or not, reaches the caller of invoke as it is, without a
      // wrapper.
      throw rethrow(e);
    }
  }

  // Passes checked exceptions through invoke, which cannot declare them
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The cast to T is erased at runtime, so the throw needs no throws clause at the call site and
    // the method never returns normally.
    throw (T) thrown;
  }
}
