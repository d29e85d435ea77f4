/*
 * Runs a StatTask on its own thread and checks that it calls a on the given t exactly with the d,
 * aj and two flags it was built with. The override copies the four arguments into got, and join
 * ensures they are written before the assertion reads them.
 */
package com.tencent.wxop.stat;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

import com.tencent.wxop.stat.a.d;

public class StatTaskTest {

	@Test
	public void runningTheTaskReportsItsEventToTheManager() throws InterruptedException {
		final Object[] got = new Object[4];
		t manager = new t() {
			@Override
			void a(d event, aj request, boolean sync, boolean force) {
				got[0] = event;
				got[1] = request;
				got[2] = sync;
				got[3] = force;
			}
		};
		d event = new d();
		aj request = new aj();
		Thread worker = new Thread(new StatTask(manager, event, request, true, false));
		worker.start();
		worker.join();
		assertArrayEquals(new Object[] { event, request, true, false }, got);
	}
}
