/*
 * Outcome tag passed as the first argument to LoadCallback.execute by the services here.
 */
package org.galdarix.service;

/**
 * 回调处理类型
 */
public enum CallbackResult{
    SUCCESS,
    ERROR
}
