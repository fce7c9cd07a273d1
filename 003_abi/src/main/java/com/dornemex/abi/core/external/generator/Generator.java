/*
 * Turns an external view expression into the analysis model by picking a square generator from the
 * register according to the view's type. generateSquare checks the view type and asks the chosen
 * generator whether the view still fits; only then does it let that generator build the model
 * book. whichTypesAreFit instead runs the fit test of every registered generator to list the types
 * a view could use. The register is the only state the two methods share.
 */
package com.dornemex.abi.core.external.generator;

import com.dornemex.abi.core.external.generator.square.AbstractSquareGenerator;
import com.dornemex.abi.core.external.generator.square.SquareGeneratorRegister;
import com.dornemex.abi.core.external.model.View;
import com.dornemex.abi.core.external.model.ViewType;
import com.dornemex.abi.core.model.analysis.ModelBook;
import com.dornemex.abi.core.model.meta.Meta;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * 生成器
 * <p>
 * 负责将外部的表达转换为分析中间模型
 * </p>
 */
public class Generator {

    /**
     * 依据视图表达与资源元数据，生成方格模型（数据场）
     *
     * @param view 视图
     * @param meta 资源元数据
     * @return 创建出来的分析模型
     * @throws UnknownViewTypeException 未知视图类型异常，viewType为空即属于此类异常
     * @throws UnfitViewTypeException 不合适的视图类型异常：滤镜改变、维度度量增减等各种原因导致视图类型不再合适，即属于此类异常
     */
    public ModelBook generateSquare(View view, Meta meta) throws UnknownViewTypeException, UnfitViewTypeException {
        ViewType viewType = view.getViewType();
        // A missing type is reported as unknown before any lookup, so the register is never
        // queried with null.
        if (viewType == null)
            throw new UnknownViewTypeException();
        AbstractSquareGenerator generator = SquareGeneratorRegister.get(viewType);
        // Fit is checked before generation because generators read the first dimension and measure
        // by index and assume the view has them.
        if (!(generator.isFit(view)))
            throw new UnfitViewTypeException();
        ModelBook modelBook = generator.generate(view, meta);
        return modelBook;
    }

    /**
     * 判断一个视图表达，适合哪些视图类型
     *
     * @param view 视图表达（逻辑结构）
     * @return 返回适合的所有视图类型
     */
    public Set<ViewType> whichTypesAreFit(View view) {
        Set<ViewType> allFitTypes = new HashSet<>();
        Iterator<Map.Entry<ViewType, AbstractSquareGenerator>> iterator = SquareGeneratorRegister.toVisitAll();
        while (iterator.hasNext()) {
            Map.Entry<ViewType, AbstractSquareGenerator> item = iterator.next();
            AbstractSquareGenerator generator = item.getValue();
            // Each registered type is judged on its own, so the result may hold several types, or
            // be empty when no generator fits.
            if (generator.isFit(view)) {
                ViewType viewType = item.getKey();
                allFitTypes.add(viewType);
            }
        }
        return allFitTypes;
    }

    /**
     * 视图类型不明示错误
     */
    public static class UnknownViewTypeException extends Exception {}

    /**
     * 视图类型不合适异常
     */
    public static class UnfitViewTypeException extends Exception {}

}
