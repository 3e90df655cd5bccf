package com.zaldavan.framework.model;

/**
 * 分页数据提供者
 */
public interface ListDataProvider {
	/**
	 * 取从offset开始的count行，count为-1时取全部行
	 */
	ListData doFetch(int offset, int count) throws Exception;
}
