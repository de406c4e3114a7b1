package com.soltetix.contour;

/** Marks the classes that host the readings' views and adapters. */
public interface ReadingAdapterHost {
}
