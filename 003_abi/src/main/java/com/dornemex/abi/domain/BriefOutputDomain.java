/*
 * Produces brief outputs from BriefOutputDefinitions after one engine run over the model. The
 * single-definition execute runs the engine and builds one brief with preview on. The multi-name
 * execute runs the engine once, then builds a brief for each requested name with preview off.
 * Engine and expression parse failures come back as BriefOutput objects carrying an error code and
 * message, instead of being thrown.
 */
package com.dornemex.abi.domain;

import com.dornemex.abi.core.brief.BriefOutput;
import com.dornemex.abi.core.brief.BriefOutputExecutor;
import com.dornemex.abi.core.engine.IEngineOutput;
import com.dornemex.abi.core.exception.AnalysisException;
import com.dornemex.abi.core.exception.BriefOutputException;
import com.dornemex.abi.core.model.analysis.AbstractQingModel;
import com.dornemex.abi.core.model.analysis.IQingModel;
import com.dornemex.abi.core.model.analysis.common.brief.BriefOutputDefinition;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BriefOutputDomain extends AbstractBriefOutputDomain {

    public BriefOutputDomain(IDataSourceCreator dataSourceCreator) {
        super(dataSourceCreator);
    }

    public BriefOutput execute(IQingModel model, AdditionalFilterDomain.AdditionalFilters additionalFilters, BriefOutputDefinition definition) {
        IEngineOutput engineOutput;
        try {
            // An engine failure returns an error BriefOutput at once, and the definition is not
            // parsed.
            engineOutput = makeCube(model, additionalFilters);
        } catch (AnalysisException ex) {
            return new BriefOutput(ex.getErrorCode(), ex.getMessage());
        }
        // This path always builds with preview on, unlike the batch execute.
        boolean display = true, preview = true;
        return makeBrief(engineOutput,  definition, display, preview);
    }
    
    /**
     * 一次性获取多个简要输出结果
     * 
     * @param paramNames
     * @return 返回的Map的key对应着paramNames中的名字，
     *         找不到对应定义的名字，其值为null。
     */
    public Map<String, BriefOutput> execute(IQingModel model, AdditionalFilterDomain.AdditionalFilters additionalFilters, List<String> paramNames) {
        
        Map<String, BriefOutputDefinition> definitionMap = new HashMap<String, BriefOutputDefinition>();
        List<BriefOutputDefinition> definitions = model.getBriefOutputDefinitions();
        // If two definitions share a name, the later one wins, because put overwrites the earlier
        // entry.
        for (BriefOutputDefinition definition : definitions) {
            definitionMap.put(definition.getName(), definition);
        }

        IEngineOutput engineOutput = null;
        BriefOutput makeCubeError = null;
        try {
            // The engine runs even when none of the requested names has a definition.
            engineOutput = makeCube(model, additionalFilters);
        } catch (AnalysisException ex) {
            makeCubeError = new BriefOutput(ex.getErrorCode(), ex.getMessage());
        }

        Map<String, BriefOutput> briefOutputMap = new HashMap<String, BriefOutput>();
        for (String paramName : paramNames) {
            BriefOutputDefinition definition = definitionMap.get(paramName);
            BriefOutput briefOutput = null;
            if (definition != null) {
                // When the engine failed, every defined name gets the same shared error object.
                if (engineOutput == null) {
                    //只能把makeCube的错误作为错误结果返回了
                    briefOutput = makeCubeError;
                } else {
                    boolean display = true, preview = false;
                    briefOutput = makeBrief(engineOutput, definition, display,
                            preview);
                }
            }
            // Names without a definition map to null, and a name repeated in paramNames is built
            // again and overwrites the same key.
            briefOutputMap.put(paramName, briefOutput);
        }
        return briefOutputMap;
    }
    
    private BriefOutput makeBrief(IEngineOutput engineOutput, BriefOutputDefinition definition,
             boolean display, boolean preview) {
        try {
            // Expressions are parsed on every call, so a definition is parsed again each time it
            // is used, and a parse error becomes an error BriefOutput.
            AbstractQingModel.parseBriefOutputExprs(definition, getI18nContext());
        } catch (BriefOutputException ex) {
            return new BriefOutput(ex.getErrorCode(), ex.getMessage());
        }
        
        BriefOutputExecutor briefOutputer = new BriefOutputExecutor();
        briefOutputer.setI18nContext(getI18nContext());
        
        briefOutputer.setEngineOutput(engineOutput);
        briefOutputer.setDefinition(definition);
        
        briefOutputer.setUsageContext(display, preview);
        
        BriefOutput briefOutput = briefOutputer.pickCube();
        return briefOutput;
    }

}
