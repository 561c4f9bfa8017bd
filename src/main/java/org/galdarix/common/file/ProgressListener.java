/*
 * Callback that receives a running byte count while a stream is transferred.
 */
package org.galdarix.common.file;

/**
 * 读取输入流输出流的进度
 */
public interface ProgressListener {
	void transferred(long num);
}
