/*
 * Evaluates warning rule definitions against the cube that `makeCube` builds from a model. It does
 * this for one definition in preview mode, or for a list of names in non-preview mode. Errors are
 * returned as error-carrying `WarningRule` objects rather than thrown. This covers a failed cube
 * build and a failed parse of the rule expressions.
 */
package com.dornemex.abi.domain;

import com.dornemex.abi.core.brief.WarningRule;
import com.dornemex.abi.core.brief.WarningRuleExecutor;
import com.dornemex.abi.core.engine.IEngineOutput;
import com.dornemex.abi.core.exception.AnalysisException;
import com.dornemex.abi.core.exception.WarningRuleException;
import com.dornemex.abi.core.model.analysis.AbstractQingModel;
import com.dornemex.abi.core.model.analysis.IQingModel;
import com.dornemex.abi.core.model.analysis.common.brief.WarningRuleDefinition;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WarningRuleDomain extends AbstractBriefOutputDomain {

    public WarningRuleDomain(IDataSourceCreator dataSourceCreator) {
        super(dataSourceCreator);
    }

    /**
     * Builds the cube with a null second argument and evaluates `definition` with `preview` true.
     * A cube failure becomes a `WarningRule` holding that exception's code and message.
     */
    public WarningRule execute(IQingModel model, WarningRuleDefinition definition) {
        IEngineOutput engineOutput = null;
        try {
            engineOutput = makeCube(model , null);
        } catch (AnalysisException ex) {
            return new WarningRule(ex.getErrorCode(), ex.getMessage());
        }
        boolean preview = true;
        return makeBrief(engineOutput, definition, preview);
    }

    /**
     * Builds the cube once and reuses it for every requested name. A name with no matching
     * definition maps to null. If the cube fails, every matched name maps to the same error
     * `WarningRule` instance. A name listed twice yields one map entry.
     */
    public Map<String, WarningRule> execute(IQingModel model, List<String> warningRuleNames) {
        // 所有名称
        Map<String, WarningRuleDefinition> definitionMap = new HashMap<String, WarningRuleDefinition>();
        List<WarningRuleDefinition> definitions = model.getWarningRuleDefinitions();
        for (WarningRuleDefinition definition : definitions) {
            // Definitions sharing a name overwrite each other, so the last one in the model's list
            // is used.
            definitionMap.put(definition.getName(), definition);
        }

        IEngineOutput engineOutput = null;
        WarningRule makeCubeError = null;
        try {
            engineOutput = makeCube(model , null);
        } catch (AnalysisException ex) {
            makeCubeError = new WarningRule(ex.getErrorCode(), ex.getMessage());
        }

        Map<String, WarningRule> warningRuleMap = new HashMap<String, WarningRule>();
        for (String name : warningRuleNames) {
            WarningRuleDefinition definition = definitionMap.get(name);
            WarningRule warningRule = null;
            if (definition != null) {
                if (engineOutput == null) {
                    warningRule = makeCubeError;
                } else {
                    boolean preview = false;
                    warningRule = makeBrief(engineOutput, definition, preview);
                }
            }
            warningRuleMap.put(name, warningRule);
        }
        return warningRuleMap;
    }

    /**
     * Parses the definition's expressions before executing. A `WarningRuleException` is returned
     * as an error rule, so no executor is built for an unparsable definition.
     */
    private WarningRule makeBrief(IEngineOutput engineOutput, WarningRuleDefinition definition,
            boolean preview) {

        try {
            AbstractQingModel.parseWarningRuleExprs(definition, getI18nContext());
        } catch (WarningRuleException ex) {
            return new WarningRule(ex.getErrorCode(), ex.getMessage());
        }

        WarningRuleExecutor executor = new WarningRuleExecutor();
        executor.setI18nContext(getI18nContext());
        executor.setEngineOutput(engineOutput);
        executor.setDefinition(definition);
        executor.setUsageContext(preview);

        // The executor only works after the i18n context, the engine output, the definition and
        // the usage flag have all been set above.
        WarningRule warningRule = executor.pickCube();
        return warningRule;
    }

}
