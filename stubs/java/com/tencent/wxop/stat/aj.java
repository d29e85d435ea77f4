// Stand-in for the statistics request com.tencent.wxop.stat.aj of Tencent's MTA SDK.
package com.tencent.wxop.stat;

class aj {
}
