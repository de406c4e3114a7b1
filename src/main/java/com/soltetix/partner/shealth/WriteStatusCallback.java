/*
 * Takes the boxed Integer status of a Function1 call, unboxes it to an int and forwards it,
 * unchanged, to the accumulator given at construction.
 */
package com.soltetix.partner.shealth;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/**
 * Forwards one record's write status to the shared accumulator.
 */
final class WriteStatusCallback extends Lambda implements Function1 {
   final Function1<? super Integer, Unit> resultAccumulator;

   WriteStatusCallback(Function1<? super Integer, Unit> resultAccumulator) {
      super(1);
      this.resultAccumulator = resultAccumulator;
   }

   public Object invoke(Object p1) {
      // Anything but a Number fails this cast with a ClassCastException.
      this.invoke(((Number)p1).intValue());
      return Unit.INSTANCE;
   }

   public final void invoke(int result) {
      this.resultAccumulator.invoke(result);
   }
}
