package com.dornemex.abi.datasource.io;

/**
 * For data kept in several files, read one at a time by selecting the file's index.
 */
public interface IMutiFileSupport {
	
	/**
	 * 切换当前数据文件
	 * @param mutiFileIndex :文件次序
	 */
	void setCurrentFile(int mutiFileIndex);
	
	/**
	 * 获得数据文件个数 
	 */
	int getFileCount();

}
