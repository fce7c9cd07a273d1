/*
 * Gathers the field names a square model uses by running each StandardSquareStep's collector over
 * it in enum order.
 */
package com.dornemex.abi.core.model.analysis.common;

import com.dornemex.abi.core.model.analysis.square.SquareModel;

import java.util.Set;

/**
 * 通过 {@link BeyondMarksMeasureOrchestrator.StandardSquareStep} 的各个步骤，收集分析模型所使用的字段名称。
 */
public final class BeyondMarksDependencyOrchestrator {

	private BeyondMarksDependencyOrchestrator() {
	}

	/**
	 * 依次让每个标准步骤把模型中使用的字段名称写入 collector。
	 *
	 * @param model     分析模型，可为 null
	 * @param collector 外部集合，可为 null
	 */
	public static void collectStandardSquare(SquareModel model, Set<String> collector) {
		// A null model or collector makes this a no-op; names accumulate in the caller's set, so
		// duplicates collapse.
		if (model == null || collector == null) {
			return;
		}
		for (BeyondMarksMeasureOrchestrator.StandardSquareStep step : BeyondMarksMeasureOrchestrator.StandardSquareStep
				.values()) {
			step.collectUsedMetaNames(model, collector);
		}
	}
}
