package com.melmeza.anuelaa;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out a new request code on each call, so that no two PendingIntents share one. */
public final class IdGenerator {
	private static final AtomicInteger last = new AtomicInteger();

	static int next() {
		return last.incrementAndGet();
	}
}
