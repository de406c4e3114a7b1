/*
 * Shared by every record of one write batch through its Ref-boxed flag and counter. Each status
 * that is not STATUS_SUCCESSFUL clears the flag for good, and each success also emits a trace
 * naming the data type. The call that brings the counter to exactly totalRequestCount sends the
 * JSON summary to completion. Fewer calls leave the summary unsent, and calls past the total never
 * match again.
 */
package com.soltetix.partner.shealth;

import com.samsung.android.sdk.healthdata.HealthResultHolder;

import common.LogRegistry;
import common.Tracer;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref.BooleanRef;
import kotlin.jvm.internal.Ref.IntRef;

import org.json.JSONObject;

/**
 * Collects one write status per record and sends a single JSON summary after the last one.
 * Example: three records reporting 1, 1, 4 give two traces and status false.
 */
final class WriteSummaryAccumulator
  extends Lambda
  implements Function1
{
  /**
   * Must start true, because no call can set it back to true.
   */
  final BooleanRef overallStatus;
  final String dataType;
  final IntRef currentCompletedIndex;
  /**
   * With a total of 0 the equality never holds, so no summary is ever sent.
   */
  final int totalRequestCount;
  final Function1<? super String, Unit> completion;

  WriteSummaryAccumulator(BooleanRef overallStatus, String dataType, IntRef currentCompletedIndex, int totalRequestCount, Function1<? super String, Unit> completion)
  {
    super(1);
    this.overallStatus = overallStatus;
    this.dataType = dataType;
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
      this.overallStatus.element = this.overallStatus.element && result == HealthResultHolder.BaseResult.STATUS_SUCCESSFUL;

      // Only successful writes are traced, one trace per record.
      if(result == HealthResultHolder.BaseResult.STATUS_SUCCESSFUL)
      {
        Tracer tracer = LogRegistry.loggers.getTracer();
        if(tracer != null)
        {
          // Traced before the counter moves, so the last record's trace comes before the summary.
          tracer.trace("SamsungHealth", "Write", this.dataType);
        }
      }

      // The counter is bumped before the comparison, so the summary is sent once, when the last
      // record reports.
      this.currentCompletedIndex.element++;
      if (this.currentCompletedIndex.element == this.totalRequestCount)
      {
        // errorcode is always 0 and errormessage is always empty here. Failure shows only in
        // status.
        JSONObject writeSummary = new JSONObject();
        writeSummary.put("status", this.overallStatus.element);
        writeSummary.put("errorcode", 0);
        writeSummary.put("errormessage", "");
        this.completion.invoke(writeSummary.toString());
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
    throw (T) thrown;
  }
}
