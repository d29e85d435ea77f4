// Stand-in for the statistics event com.tencent.wxop.stat.a.d of Tencent's MTA SDK.
package com.tencent.wxop.stat.a;

public class d {
}
