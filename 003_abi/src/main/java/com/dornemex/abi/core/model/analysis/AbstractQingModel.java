/*
 * Base for models. It holds the bound meta, lazily created parameters, and the brief-output and
 * warning-rule definitions shared by every model. It also handles XML persistence and shallow
 * copying for these parts. bindMeta stores the meta and then lets the subclass repair its field
 * bindings. sharedToXml and sharedFromXml write and read the BriefOutput and WarningRule nodes.
 * The static parse methods compile each definition's scripts into expressions and turn parser
 * failures into localized exceptions.
 */
package com.dornemex.abi.core.model.analysis;

import com.dornemex.abi.common.grammar.exception.ParserException;
import com.dornemex.abi.common.grammar.expr.IExpr;
import com.dornemex.abi.common.grammar.i18n.ErrorMessage;
import com.dornemex.abi.common.i18n.II18nContext;
import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.exception.BriefOutputException;
import com.dornemex.abi.core.exception.PersistentModelParseException;
import com.dornemex.abi.core.exception.WarningRuleException;
import com.dornemex.abi.core.i18n.Messages;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.common.brief.BriefOutputDefinition;
import com.dornemex.abi.core.model.analysis.common.brief.WarningRuleDefinition;
import com.dornemex.abi.core.model.analysis.common.filter.AbstractAnalyticalFilter;
import com.dornemex.abi.core.model.analysis.common.param.Parameters;
import com.dornemex.abi.core.model.meta.Meta;
import com.dornemex.abi.core.model.parser.BriefOutputScriptParser;
import com.dornemex.abi.core.model.parser.WarningRuleScriptParser;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractQingModel implements IQingModel {
  
  /**
   * Because this field is transient, Java serialization skips it, and after deserialization the
   * meta is null until bindMeta is called again.
   */
  private transient Meta _meta;
  
  public final void bindMeta(Meta meta) {
    this._meta = meta;
    fixMetaFieldBinding(meta);
  }
  
  protected abstract void fixMetaFieldBinding(Meta meta);
  
  public final Meta getMeta() {
    return this._meta;
  }
  
  private transient Parameters _parameters;
  
  public final Parameters getParameters() {
    // The object is created on first access, so the getter never returns null, even when the
    // transient field comes back null after deserialization.
    if (_parameters == null) {
      _parameters = new Parameters();
    }
    return _parameters;
  }
  
   /**
    * Null means no BriefOutput node was read, while an empty list means the node existed but had
    * no items. The getter hands out the live list.
    */
   private List<BriefOutputDefinition> briefOutputDefinitions;

  public final List<BriefOutputDefinition> getBriefOutputDefinitions() {
      return briefOutputDefinitions;
  }

    private List<WarningRuleDefinition> warningRuleDefinitions;

    public final List<WarningRuleDefinition> getWarningRuleDefinitions() {
        return warningRuleDefinitions;
    }
  
  /**
   * Copies references, not contents: the new instance shares the same parameters object and
   * definition lists, so a change made through either model shows in both.
   */
  protected final void sharedCopy(AbstractQingModel newInst) {
    newInst._meta = this._meta;
    newInst._parameters = this._parameters;
    newInst.briefOutputDefinitions = this.briefOutputDefinitions;
      newInst.warningRuleDefinitions = this.warningRuleDefinitions;
  }
  
  protected final void sharedToXml(IXmlElement node) {
    // A null list writes no node at all, while an empty list writes an empty BriefOutput node.
    // sharedFromXml reads that empty node back as an empty list, so the two cases survive a round
    // trip.
    if (briefOutputDefinitions != null) {
      IXmlElement nodeBriefOutputs = XmlUtil.createNode("BriefOutput");
      for (BriefOutputDefinition bod : briefOutputDefinitions) {
        IXmlElement nodeBriefOutput = XmlUtil.createNode("Item");
        bod.toXml(nodeBriefOutput);
        nodeBriefOutputs.addChild(nodeBriefOutput);
      }
      node.addChild(nodeBriefOutputs);
    }
    if (warningRuleDefinitions != null) {
      IXmlElement nodeWarningRules = XmlUtil.createNode("WarningRule");
      for (WarningRuleDefinition wrd : warningRuleDefinitions) {
        IXmlElement nodeWarningRule = XmlUtil.createNode("Item");
        wrd.toXml(nodeWarningRule);
        nodeWarningRules.addChild(nodeWarningRule);
      }
      node.addChild(nodeWarningRules);
    }
  }
  
  protected final void sharedFromXml(IXmlElement node) throws PersistentModelParseException {
    {
      // The field is reset first, so XML without a BriefOutput node leaves the list null instead
      // of keeping definitions from an earlier read.
      briefOutputDefinitions = null;
      IXmlElement nodeBriefOutputs = XmlUtil.getChild(node, "BriefOutput");
      if (nodeBriefOutputs != null) {
        List<IXmlElement> briefOutputNodes = XmlUtil.getChildren(nodeBriefOutputs, "Item");
        // Each Item child becomes one definition, in document order. If an item's fromXml throws,
        // the field keeps the items added before the failure.
        briefOutputDefinitions = new ArrayList<>(briefOutputNodes.size());
        for (IXmlElement nodeBriefOutput : briefOutputNodes) {
          BriefOutputDefinition bod = new BriefOutputDefinition();
          bod.fromXml(nodeBriefOutput);
          briefOutputDefinitions.add(bod);
        }
      }
    }
    {
      // The warning rules follow the same rules as the brief-output block: reset to null, then
      // rebuilt only when a WarningRule node exists.
      warningRuleDefinitions = null;
      IXmlElement nodeWarningRules = XmlUtil.getChild(node, "WarningRule");
      if (nodeWarningRules != null) {
        List<IXmlElement> warningRuleNodes = XmlUtil.getChildren(nodeWarningRules, "Item");
        warningRuleDefinitions = new ArrayList<>(warningRuleNodes.size());
        for (IXmlElement nodeWarningRule : warningRuleNodes) {
            WarningRuleDefinition wrd = new WarningRuleDefinition();
          wrd.fromXml(nodeWarningRule);
            warningRuleDefinitions.add(wrd);
        }
      }
    }
  }
  
  /**
   * Callback that receives each filter together with its field, in the order a subclass's
   * visitFilters walks them.
   */
  public static interface IFilterVisitor {
    void visit(AnalyticalField f, AbstractAnalyticalFilter af);
  }
  
  public abstract void visitFilters(IFilterVisitor visitor);
  
  /**
   * Compiles the condition scripts of the dimension pickers and then the measure pickers, and
   * after that the post-script, storing each parsed expression on its owner. The first parse
   * failure stops the work, and pickers handled before it keep their compiled expressions.
   */
  public static void parseBriefOutputExprs(BriefOutputDefinition bod, II18nContext i18nCtx) throws BriefOutputException {
    List<BriefOutputDefinition.AbstractPicker> dimensionPickers = bod.getDimensionPickers();
    // The index is kept so the error can name the picker by its 1-based position; for example, a
    // failure in the third dimension picker reports 3.
    for (int i = 0; i < dimensionPickers.size(); i++) {
      BriefOutputDefinition.AbstractPicker picker = dimensionPickers.get(i);
      if (picker.getType() == BriefOutputDefinition.PickerType.CONDITION) {
        BriefOutputDefinition.ConditionPicker cp = (BriefOutputDefinition.ConditionPicker) picker;
        String formula = cp.getConditionScript();
        try {
          // A null script clears any stored expression instead of being parsed. Pickers that are
          // not conditions are skipped entirely.
          IExpr expr = formula == null ? null : BriefOutputScriptParser.parseConditionFilter(formula);
          cp.setConditionExpr(expr);
        } catch (ParserException ex) {
          String which = String.format(Messages.getLangMessage(i18nCtx, "briefOutputDimensionCondition", "第%d个维度的筛选条件"), i + 1);
          throw createBriefOutputException(ex, i18nCtx, bod, which, formula);
        }
      }
    }
    List<BriefOutputDefinition.AbstractPicker> measurePickers = bod.getMeasurePickers();
    for (int i = 0; i < measurePickers.size(); i++) {
      BriefOutputDefinition.AbstractPicker picker = measurePickers.get(i);
      if (picker.getType() == BriefOutputDefinition.PickerType.CONDITION) {
        BriefOutputDefinition.ConditionPicker cp = (BriefOutputDefinition.ConditionPicker) picker;
        String formula = cp.getConditionScript();
        try {
          IExpr expr = formula == null ? null : BriefOutputScriptParser.parseConditionFilter(formula);
          cp.setConditionExpr(expr);
        } catch (ParserException ex) {
          String which = String.format(Messages.getLangMessage(i18nCtx, "briefOutputMeasureCondition", "第%d个度量的筛选条件"), i + 1);
          throw createBriefOutputException(ex, i18nCtx, bod, which, formula);
        }
      }
    }
    // The post-script is parsed even when there are no pickers, and a null post-script sets a null
    // expression.
    String postScript = bod.getPostScript();
    try {
      IExpr expr = postScript == null ? null : BriefOutputScriptParser.parsePostScript(postScript);
      bod.setPostScriptExpr(expr);
    } catch (ParserException ex) {
      String which = Messages.getLangMessage(i18nCtx, "briefOutputPostScript", "后处理脚本");
      throw createBriefOutputException(ex, i18nCtx, bod, which, postScript);
    }
  }
  
  /**
   * Builds one message from the definition name, the script label, the localized word for syntax
   * parsing, the encoded parser error and the position text, joined by " | ". A CRLF and the full
   * script follow. For example, a definition named Sales failing at character 7 of its second
   * measure condition gives "Sales | <2nd measure label> | <parsing> | <error> | <at 7>", then the
   * script on the next line.
   */
  private static BriefOutputException createBriefOutputException(ParserException ex, II18nContext i18nCtx, BriefOutputDefinition bod, String which, String script) {
    String who = bod.getName();
    String what = Messages.getLangMessage(i18nCtx, "briefOutputFormulaParser", "语法解析");
    String exMsg = ErrorMessage.encodeParserException(ex, i18nCtx);
    // The localized pattern receives the parser's character index as its only format argument.
    String pos = String.format(Messages.getLangMessage(i18nCtx, "briefOutputFormulaParserAtPossition", "位于字符%d"), ex.getCharacterIndex());
    String message = who + " | " + which + " | " + what + " | " + exMsg + " | " + pos + "\r\n" + script;
    return BriefOutputException.createFormulaParserException(message);
  }

    /**
     * Compiles the custom-condition scripts of the condition items and then the post-script. Other
     * condition types are skipped, and the first parse failure stops the work with a
     * WarningRuleException.
     */
    public static void parseWarningRuleExprs(WarningRuleDefinition wrd, II18nContext i18nCtx) throws WarningRuleException {
        List<WarningRuleDefinition.ConditionItem> items = wrd.getConditionItems();
        if (!items.isEmpty()) {
            for (int i = 0; i < items.size(); i++) {
                WarningRuleDefinition.AbstractCondition condition = items.get(i).getCondition();
                if (condition instanceof WarningRuleDefinition.CustomCondition) {
                    WarningRuleDefinition.CustomCondition cc = (WarningRuleDefinition.CustomCondition) condition;
                    String formula = cc.getConditionScript();
                    try {
                        IExpr expr = formula == null ? null : WarningRuleScriptParser.parseCustomCondition(formula);
                        cc.setConditionExpr(expr);
                    } catch (ParserException ex) {
                        // Unlike brief output, this position label is not localized: the second
                        // item yields the literal text which=row2.
                        String which = "which=row" + (i + 1);
                        throw createWarningRuleException(ex, i18nCtx, wrd, which, formula);
                    }
                }
            }
        }
        String postScript = wrd.getPostScript();
        try {
            IExpr expr = postScript == null ? null : WarningRuleScriptParser.parsePostScript(postScript);
            wrd.setPostScriptExpr(expr);
        } catch (ParserException ex) {
            // Reuses the brief-output localization key and message layout, so warning-rule errors
            // read the same as brief-output errors.
            String which = Messages.getLangMessage(i18nCtx, "briefOutputPostScript", "后处理脚本");
            throw createWarningRuleException(ex, i18nCtx, wrd, which, postScript);
        }
    }

    /**
     * Same message layout as createBriefOutputException, wrapped in a WarningRuleException
     * instead.
     */
    private static WarningRuleException createWarningRuleException(ParserException ex, II18nContext i18nCtx, WarningRuleDefinition wrd, String which, String script) {
        String who = wrd.getName();
        String what = Messages.getLangMessage(i18nCtx, "briefOutputFormulaParser", "语法解析");
        String exMsg = ErrorMessage.encodeParserException(ex, i18nCtx);
        String pos = String.format(Messages.getLangMessage(i18nCtx, "briefOutputFormulaParserAtPossition", "位于字符%d"), ex.getCharacterIndex());
        String message = who + " | " + which + " | " + what + " | " + exMsg + " | " + pos + "\r\n" + script;
        return WarningRuleException.createFormulaParserException(message);
    }
}
