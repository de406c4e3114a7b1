/*
 * Sits between a delete on the Samsung Health SDK and a per-list accumulator. It reduces the SDK's
 * BaseResult to its status int, so the accumulator deals only in numbers.
 */
package com.soltetix.partner.shealth;

import com.samsung.android.sdk.healthdata.HealthResultHolder;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/**
 * Turns a delete result into an int status for a delete-list callback. A null result, from a
 * missing record or a failed delete, becomes 4.
 */
final class DeleteResultCallback
  extends Lambda
  implements Function1
{
  final Function1<? super Integer, Unit> completion;

  DeleteResultCallback(Function1<? super Integer, Unit> completion)
  {
    super(1);
    this.completion = completion;
  }

  public Object invoke(Object p1)
  {
    this.invoke((HealthResultHolder.BaseResult)p1);
    return Unit.INSTANCE;
  }

  public final void invoke(HealthResultHolder.BaseResult result)
  {
    // Reporting STATUS_FAILED instead of skipping keeps the accumulator's count moving, so the
    // list still completes.
    if (result == null) {
      this.completion.invoke(HealthResultHolder.BaseResult.STATUS_FAILED);
    } else {
      this.completion.invoke(result.getStatus());
    }
  }
}
