/*
 * Holds a raw payment result string and extracts the text between "memo=" and ";result" once all
 * curly braces are removed. getResult does the cleanup and getContent does the slicing, which
 * falls back to its input when slicing fails.
 */
package org.galdarix.service;

import java.util.HashMap;
import java.util.Map;

public class AlipayResult {

  private String mResult;
  
  private static final Map<String, String> sResultStatus = new HashMap<String, String>();
  
  static {
    sResultStatus.put("9000", "操作成功");
    sResultStatus.put("4000", "系统异常");
    sResultStatus.put("4001", "数据格式不正确");
    sResultStatus.put("4003", "该用户绑定的支付宝账户被冻结或不允许支付");
    sResultStatus.put("4004", "该用户已解除绑定");
    sResultStatus.put("4005", "绑定失败或没有绑定");
    sResultStatus.put("4006", "订单支付失败");
    sResultStatus.put("4010", "重新绑定账户");
    sResultStatus.put("6000", "支付服务正在进行升级操作");
    sResultStatus.put("6001", "用户中途取消支付操作");
    sResultStatus.put("7001", "网页支付失败");
  }
  
  public AlipayResult(String result) {
    mResult = result;
  }
  
  /**
   * For "resultStatus={9000};memo={ok};result={x}" the braces go first, leaving
   * "resultStatus=9000;memo=ok;result=x", and the slice returns "ok". A null result throws
   * NullPointerException at the first replace.
   */
  public String getResult() {
    String result = mResult;
    result = result.replace("{", "");
    result = result.replace("}", "");
    result = getContent(result, "memo=", ";result");
    return result;
  }

  private String getContent(String source, String begin, String end) {
    String result = source;
    // When begin is absent, indexOf returns -1, so the slice starts at index begin.length() - 1 (4
    // for "memo=") instead of failing.
    int indexBegin = source.indexOf(begin);
    int lengthBegin = begin.length();
    try {
      // the end tag is looked up in the whole source, not after the begin tag
      if(end != null) {
        int indexEnd = source.indexOf(end);
        result = source.substring(indexBegin + lengthBegin, indexEnd);
      } else {
        result = source.substring(indexBegin + lengthBegin);
      }
    } catch(Exception ex) {
      // A missing end tag gives -1 and substring throws. The exception is printed and the unsliced
      // source is returned.
      ex.printStackTrace();
    }
    return result;
  }
  
}
