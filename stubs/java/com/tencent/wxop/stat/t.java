// Stand-in for the statistics manager com.tencent.wxop.stat.t of Tencent's MTA SDK: reports nothing.
package com.tencent.wxop.stat;

class t {

	void a(com.tencent.wxop.stat.a.d event, aj request, boolean sync, boolean force) {
	}
}
