package com.soltetix.partner.shealth;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/**
 * Forwards the status for the glucose list to the shared accumulator. Both list wrappers feed the
 * same counters.
 */
final class SHealthDataWriter$deleteDataListWithPartner$1 extends Lambda implements Function1
{
  final Function1<Integer, Unit> $resultAccumulator;

  SHealthDataWriter$deleteDataListWithPartner$1(Function1<? super Integer, Unit> resultAccumulator)
  {
    super(1);
    this.$resultAccumulator = (Function1<Integer, Unit>) resultAccumulator;
  }

  public Object invoke(Object p1)
  {
    this.invoke(((Number)p1).intValue());
    return Unit.INSTANCE;
  }

  public final void invoke(int result)
  {
    this.$resultAccumulator.invoke(Integer.valueOf(result));
  }
}
