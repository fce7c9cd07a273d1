/*
 * Abstract RecursiveTask base with a fixed serialVersionUID, adding no behaviour of its own.
 */
package com.dornemex.abi.datasource.join.base;

import java.util.concurrent.RecursiveTask;

/**
 * 递归任务
 *
 * @param <V> 任务执行返回值的类型
 */
public abstract class AbstractRecursiveTask<V> extends RecursiveTask<V> {

	private static final long serialVersionUID = -2389230483615846814L;	
}
