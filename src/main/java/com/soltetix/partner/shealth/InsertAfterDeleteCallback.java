/*
 * Chains the second step of a replace. It receives the delete's BaseResult, then calls
 * insertHealthData on the same data type with the held request. Only the insert's outcome reaches
 * completion, through InsertResultCallback.
 */
package com.soltetix.partner.shealth;

import com.soltetix.partner.shealth.datatype.SHealthDataType;
import com.samsung.android.sdk.healthdata.HealthResultHolder;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/**
 * Runs after the delete step of a replace-style write.
 */
final class InsertAfterDeleteCallback
  extends Lambda
  implements Function1
{
  final SHealthDataType shealthType;
  /**
   * Held until the delete finishes. Its metadata id also sets the inserted record's start time.
   */
  final ADCHealthData writeRequest;
  final Function1<? super Integer, Unit> completion;

  InsertAfterDeleteCallback(SHealthDataType shealthType, ADCHealthData writeRequest, Function1<? super Integer, Unit> completion)
  {
    super(1);
    this.shealthType = shealthType;
    this.writeRequest = writeRequest;
    this.completion = completion;
  }

  public Object invoke(Object p1)
  {
    this.invoke((HealthResultHolder.BaseResult)p1);
    return Unit.INSTANCE;
  }

  public final void invoke(HealthResultHolder.BaseResult result)
  {
    // The delete result is not checked, so the insert also runs when no earlier record existed,
    // which is the first-write case.
    this.shealthType.insertHealthData(this.writeRequest, new InsertResultCallback(this.completion));
  }
}
