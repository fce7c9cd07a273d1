/*
 * Checks one formula being edited against the model's metadata and reports either its result type,
 * dependencies and aggregation status, or a positioned, localized error. `checkFormula` builds a
 * temporary `MetaField` for the formula and puts it into the matching table of the given `Meta`,
 * which is changed in place. It then runs `Meta.checkEditingFormula` with a handler. The handler
 * keeps an error only when it concerns that temporary field and marks any other failing field
 * invalid. The i18n context is set by the caller or created lazily, and it is used to localize
 * messages.
 */
package com.dornemex.abi.domain;

import com.dornemex.abi.common.grammar.exception.ParserException;
import com.dornemex.abi.common.grammar.i18n.ErrorMessage;
import com.dornemex.abi.common.i18n.DefaultI18nContext;
import com.dornemex.abi.common.i18n.II18nContext;
import com.dornemex.abi.core.exception.AnalysisException;
import com.dornemex.abi.core.exception.FormulaException;
import com.dornemex.abi.core.i18n.Messages;
import com.dornemex.abi.core.model.meta.DataType;
import com.dornemex.abi.core.model.meta.Meta;
import com.dornemex.abi.core.model.meta.MetaField;
import com.dornemex.abi.core.model.meta.MetaTable;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 公式检查领域服务
 * 
 */
public class FormulaCheckDomain {

	public CheckingInfo checkFormula(String formula, Meta meta, String selfFieldName) throws AnalysisException {
		// The first part is the table name and may be null, in which case only a table whose name
		// is also null matches below.
		String[] twoParts = MetaField.decodeFullName(selfFieldName);
		String tableName = twoParts[0];
		String fieldPureName = twoParts[1];
		MetaField mf = new MetaField();
		mf.setPureName(fieldPureName);
		mf.setFormula(formula);
		mf.setPureDisplayName("");

		List<MetaTable> mts = meta.getTables();
		for (int i = 0; i < mts.size(); i++) {
			MetaTable mt = mts.get(i);
			if (tableName == null && mt.getName() == null || tableName != null && tableName.equals(mt.getName())) {
				List<MetaField> mfs = mt.getFields();
				// Walks backwards so that removing index j never shifts an index not yet visited,
				// which drops every field sharing the pure name, not just the first.
				for (int j = mfs.size() - 1; j >= 0; j--) {
					MetaField exist = mfs.get(j);
					if (exist.getPureName().equals(fieldPureName)) {
						mfs.remove(j);
					}
				}
				// Puts the formula field first in the table. If no table matches, the field is
				// never added and has no table set.
				mfs.add(0, mf);

				mf.setMetaTable(mt);
				break;
			}
		}

		FormulaParsingExceptionHandler exHandler = new FormulaParsingExceptionHandler(meta, mf, getI18nContext());
		meta.checkEditingFormula(exHandler);
		CheckingInfo exInfo = exHandler.getExceptionInfo();
		// A null result means no error was reported for the edited field itself; errors in other
		// fields only mark them invalid and do not fail this check.
		if (exInfo == null) {
			DataType dataType = mf.getDataType();
			Set<String> dependence = mf.getAllDependence();
			MetaField.FormulaAggStatus aggStatus = mf.getFormulaAggStatus();
			return new CheckingInfo(dataType, dependence, aggStatus);
		} else {
			return exInfo;
		}
	}

	/**
	 * 检查公式合法性，并对解析后的对象作fix操作
	 */
	public void repairMeta(Meta meta) throws AnalysisException {
		meta.fixExprAndDependents();
	}

	private static class FormulaParsingExceptionHandler implements Meta.IFormulaParsingExceptionHandler {
		private Meta _meta;
		private MetaField _self;
		private CheckingInfo _info;
		private II18nContext _i18nContext;

		public FormulaParsingExceptionHandler(Meta meta, MetaField self, II18nContext i18nContext) {
			_meta = meta;
			_self = self;
			_i18nContext = i18nContext;
		}

		public CheckingInfo getExceptionInfo() {
			return _info;
		}

		@Override
		public boolean forParsing(MetaField mf, ParserException ex) {
			// Compares by identity, so only the exact temporary field built in `checkFormula`
			// counts as the field being edited.
			if (mf == _self) {
				_info = new CheckingInfo(ex, _i18nContext);
				return true;
			}

			// 将出错的元数据字段标记为无效
			mf.setInvalid(true);
			return false;
		}

		@Override
		public boolean forChecking(MetaField mf, FormulaException ex) {
			if (mf == _self) {
				// The searching map lets the error constructor turn the failing field's name into
				// its display name.
				_info = new CheckingInfo(ex, _meta.createSearchingMap(), _i18nContext);
				return true;
			}

			// 将出错的元数据字段标记为无效
			mf.setInvalid(true);
			return false;
		}

	}

	/**
	 * 解析预览信息
	 * 
	 */
	public static class CheckingInfo {
		private boolean ok; // 解析正确
		private DataType dataType; // 数据类型
		private Set<String> dependence; // 公式引用了的字段
		private MetaField.FormulaAggStatus formulaAggStaus; // 公式的聚合状态

		// 当解析出错时，提供以下两项
		private Integer errorPosition; // 错误位置
		private String errorPrompt; // 错误信息

		public CheckingInfo(DataType dataType, Set<String> dependence, MetaField.FormulaAggStatus formulaAggStaus) {
			super();
			this.ok = true;
			this.dataType = dataType;
			this.dependence = dependence;
			this.formulaAggStaus = formulaAggStaus;
		}

		/**
		 * Maps each known formula exception subtype to a message key with a Chinese fallback text.
		 * Any other subtype, or any other mixed-type value, throws `RuntimeException`.
		 */
		public CheckingInfo(FormulaException ex, Map<String, MetaField> metaFields, II18nContext ii18nContext) {
			this.ok = false;
			this.errorPosition = ex.getPosition();
			String prompt;
			if (ex instanceof FormulaException.CycleReferenceException) { // 循环引用错误
				prompt = Messages.getLangMessage(ii18nContext, "formulaLoopReference", "循环引用");
			} else if (ex instanceof FormulaException.FieldNotFoundException) { // 字段不存在错误
				prompt = Messages.getLangMessage(ii18nContext, "formulaFieldNotExists", "字段不存在");
			} else if (ex instanceof FormulaException.InvalidReferenceException) { // 字段引用不正确
				prompt = Messages.getLangMessage(ii18nContext, "formulaFieldIncorrect", "字段不正确");
			} else if (ex instanceof FormulaException.MixedException) {
				switch (((FormulaException.MixedException) ex).getType()) {
				case AggMixRef:
					prompt = Messages.getLangMessage(ii18nContext, "formulaAggMixRef", "不允许混合聚合运算与数据行取值");
					break;
				case NestedAgg:
					prompt = Messages.getLangMessage(ii18nContext, "formulaAggNested", "不允许聚合运算嵌套");
					break;
				case NestedInterline:
					prompt = Messages.getLangMessage(ii18nContext, "formulaInterlineNested", "不允许视图计算嵌套");
					break;
				case AggBeforeInterline:
					prompt = Messages.getLangMessage(ii18nContext, "formulaAggBeforeInterline", "聚合函数的参数不允许出现视图计算");
					break;
				case InterlineWithoutAgg:
					prompt = Messages.getLangMessage(ii18nContext, "formulaInterlineWithoutAgg", "视图计算必须以聚合函数作为参数");
					break;
				default:
					throw new RuntimeException("Unknown");
				}
			} else if (ex instanceof FormulaException.PreAggregationUnsupportedException) {
				prompt = Messages.getLangMessage(ii18nContext, "formulaUnsupportedPreAgg", "计算字段中不能出现指标模型预聚合的度量");
			} else {
				throw new RuntimeException("Unknown");
			}
			String name = ex.getMetaFieldName();
			MetaField mf = metaFields.get(name);
			String alias = mf == null ? null : mf.getFullDisplayName();
			// The display name is appended only when the field is found and its name is non-empty.
			// For example, prompt P with alias A gives "P: [A]", and a missing field gives just P.
			this.errorPrompt = prompt + (alias == null || "".equals(alias) ? "" : ": [" + alias + "]");
		}

		public CheckingInfo(ParserException ex, II18nContext i18nCtx) {
			super();
			this.ok = false;
			this.errorPosition = ex.getCharacterIndex();
			this.errorPrompt = ErrorMessage.encodeParserException(ex, i18nCtx);
		}

	}

	private II18nContext _i18nContext;

	public final void setI18nContext(II18nContext i18nCtx) {
		this._i18nContext = i18nCtx;
	}

	/**
	 * Lazily falls back to a `DefaultI18nContext` when `setI18nContext` was never called, and
	 * keeps that instance for later calls.
	 */
	protected final II18nContext getI18nContext() {
		if (_i18nContext == null) {
			_i18nContext = new DefaultI18nContext();
		}
		return _i18nContext;
	}

}
