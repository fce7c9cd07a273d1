/*
 * Base for join result sets built on a left and a right atomic data set, holding the join fields,
 * their data types and the flags saying which side is compared as a string. nextRow is a fixed
 * loop that subclasses drive through three hooks: initTwoSizeCompareValue prepares the compared
 * values, hasNextCompare advances to the next candidate pair, and matchJoinCondition decides
 * whether that pair joins. exchangeBothSide swaps every side-specific field together, and close
 * closes both inputs before the base class notifies listeners.
 */
package com.dornemex.abi.datasource.join.base;

import com.dornemex.abi.datasource.exception.AbstractDataSourceException;
import com.dornemex.abi.datasource.join.JoinOption;
import com.dornemex.abi.datasource.join.util.JoinUtil;
import com.dornemex.abi.datasource.meta.DSFieldKey;
import com.dornemex.abi.datasource.meta.DataType;
import com.dornemex.abi.datasource.model.JoinDataSetModel;
import com.dornemex.abi.util.CloseUtil;

import java.io.Closeable;

/**
 * 所有Join类型的虚拟数据集合的基类
 *
 */
public abstract class AbstractJoinDataSet extends AbstractDataSet {
	
	/**
	 * 加入的左边数据集合
	 */
	private AbstractAtomicDataSet leftDataSet;
	
	/**
	 * 加入的右边数据集合
	 */
	private AbstractAtomicDataSet rightDataSet;
	
	/**
	 * 左边的加入字段
	 */
	private DSFieldKey leftField;
	
	/**
	 * 右边的加入字段
	 */
	private DSFieldKey rightField;
	
	/**
	 * 是否需要把左边的字段转换为字符串，两个类型比较不一致的情况下需要
	 */
	private boolean changeLeftToString;
	
	/**
	 * 是否需要把右边的字段转换为字符串，两个类型比较不一致的情况下需要
	 */
	private boolean changeRightToString;
	
	/**
	 * 左边字段的数据类型
	 */
	private DataType leftFiledDataType;
	
	/**
	 * 右边字段的数据类型
	 */
	private DataType rightFiledDataType;
	
	/**
	 * 左右的加入配置
	 */
	protected JoinOption joinOption;
	
	/**
	 * 构造函数
	 * 
	 * @param leftDataSet Join的左边数据集合
	 * @param rightDataSet Join的右边数据集合
	 * @param joinDataSetModel 生成Join数据集合的描述
	 * @param joinOption Join的各个选项参数文件
	 */
	public AbstractJoinDataSet(AbstractAtomicDataSet leftDataSet, AbstractAtomicDataSet rightDataSet, 
			JoinDataSetModel joinDataSetModel, JoinOption joinOption) {
		super(joinDataSetModel);
		// Fields, types and string flags are read from the model once, so exchangeBothSide can
		// swap them without touching the model.
		this.leftField = joinDataSetModel.getLeftField();
		this.rightField = joinDataSetModel.getRightField();
		this.changeLeftToString = joinDataSetModel.isChangeLeftToString();
		this.changeRightToString = joinDataSetModel.isChangeRightToString();
		this.leftFiledDataType = joinDataSetModel.getLeftFieldDataType();
		this.rightFiledDataType = joinDataSetModel.getRightFieldDataType();		
		this.leftDataSet = leftDataSet;
		this.rightDataSet = rightDataSet;	
		this.joinOption = joinOption;
	}

	/**
	 * 获取加入的左边数据集合
	 * 
	 * @return 加入的左边数据集合
	 */
	protected final AbstractAtomicDataSet getLeftDataSet() {
		return leftDataSet;
	}
	
	/**
	 * 获取加入的右边数据集合
	 * 
	 * @return 加入的右边数据集合
	 */
	protected final AbstractAtomicDataSet getRightDataSet() {
		return rightDataSet;
	}
	
	@Override
	public JoinDataSetModel getDataSetModel() {
		// The cast holds because the only constructor passes a JoinDataSetModel to the base class.
		return (JoinDataSetModel) super.getDataSetModel();
	}	
	
	/**
	 * 初始化当前比较的两个数据源的值
	 * 
	 * @throws AbstractDataSourceException 执行相关的操作发生数据源异常
	 */
	protected abstract void initTwoSizeCompareValue() throws  AbstractDataSourceException,InterruptedException;
	
	/**
	 * 是否还有下一个需要比较的Join项，就是Join条件已经比较完成
	 * 
	 * @return 如果还有下一个需要比较的Join项，返回true，否则返回false
	 * 
	 * @throws AbstractDataSourceException 执行相关的操作发生数据源异常
	 */
	protected abstract boolean hasNextCompare() throws AbstractDataSourceException,InterruptedException;
	
	/**
	 * 判断当前比较的数据行是否满足Join条件
	 * 
	 * @return 如果满足Join条件，则返回true，否则返回false
	 * 
	 * @throws AbstractDataSourceException 执行相关的操作发生数据源异常
	 */
	protected abstract boolean matchJoinCondition() throws AbstractDataSourceException,InterruptedException;
	
	/**
	 * Counts loop iterations so that the interruption check runs on only every hundredth one.
	 */
	private long checkInterruptedCount = 0;
	
	private void checkInterrupted() throws InterruptedException {
		// The test uses the value before incrementing, so the first call and then every hundredth
		// call (counts 0, 100, 200) reach JoinUtil.checkInterrupted.
		if ((checkInterruptedCount++ % 100) == 0) {
			JoinUtil.checkInterrupted();
		}
	}
	
	@Override
	public final boolean nextRow() throws InterruptedException, AbstractDataSourceException {		
		// Clearing first means hasNextRow stays false unless a hook publishes a row through
		// setCurrentRow before the loop ends.
		setCurrentRow(null);
		initTwoSizeCompareValue();
		// Each pass asks for the next candidate pair; the loop stops at the first pair that meets
		// the join condition or when no candidates remain.
		while(hasNextCompare()) {
			checkInterrupted(); //检测任务是否中断
			if (matchJoinCondition()) {
				return true;
			}
		}
		return true;
	}

	/**
	 * 获取Join的左字段
	 * 
	 * @return Join的左字段
	 */
	public DSFieldKey getLeftField() {
		return leftField;
	}
	
	/**
	 * 左边字段的数据类型和右边是否不一致，需要转换为字符串比较
	 * 
	 * @return 左边字段的数据类型和右边是否不一致，需要转换为字符串比较
	 */
	public boolean isChangeLeftToString() {
		return changeLeftToString;
	}
	
	/**
	 * 获取Join的右字段
	 * 
	 * @return Join的右字段
	 */
	public DSFieldKey getRightField() {
		return rightField;
	}

	/**
	 * 右边字段的数据类型和左边是否不一致，需要转换为字符串比较
	 * 
	 * @return 右边字段的数据类型和左边是否不一致，需要转换为字符串比较
	 */
	public boolean isChangeRightToString() {
		return changeRightToString;
	}

	/**
	 * 获取Join的左字段数据类型
	 * 
	 * @return Join的左字段数据类型
	 */
	public DataType getLeftFieldDataType() {
		return leftFiledDataType;
	}

	public DataType getRightFiledDataType() {
		return rightFiledDataType;
	}

	/**
	 * 交换左右两个数据集合和相关字段
	 */
	protected void exchangeBothSide() {
		// All four left/right pairs are swapped together so that fields, types and string flags
		// stay with their data set; joinOption is left unchanged.
		AbstractAtomicDataSet tempDataSet = rightDataSet;
		rightDataSet = leftDataSet;
		leftDataSet = tempDataSet;
		
		DSFieldKey tempField = rightField;
		rightField = leftField;
		leftField = tempField;
		
		boolean tempChangeToString = changeRightToString;
		changeRightToString = changeLeftToString;
		changeLeftToString = tempChangeToString;
		
		DataType tempFiledDataType = rightFiledDataType;
		rightFiledDataType = leftFiledDataType;
		leftFiledDataType = tempFiledDataType;
	}	
	
	@Override
	public void close() {
		// Inputs are closed before their references are dropped, and super.close runs last so
		// listeners see a fully released join.
		CloseUtil.close(new Closeable[]{leftDataSet, rightDataSet});
		leftDataSet = null;
		rightDataSet = null;
		leftField = null;
		rightField = null;
		leftFiledDataType = null;
		rightFiledDataType = null;
		joinOption = null;
		super.close();
	}
}
