/*
 * Checks the formulas of calculated properties at design time by delegating to FormulaHelper and
 * turning its failures into responses. checkFormula puts the edited property at the head of the
 * request's property list and runs the check with a FormulaParsingExceptionHandler. It then reads
 * back whatever error that handler recorded for the edited property; errors in other properties
 * only mark those properties invalid. checkAllFormula runs FormulaHelper.handleAll over the whole
 * list and reports validity and data type for each calculated property name.
 */
package com.dornemex.abi.data.domain.formula;

import com.dornemex.abi.common.grammar.exception.ParserException;
import com.dornemex.abi.common.grammar.i18n.ErrorMessage;
import com.dornemex.abi.common.i18n.DefaultI18nContext;
import com.dornemex.abi.common.i18n.II18nContext;
import com.dornemex.abi.common.i18n.Messages;
import com.dornemex.abi.data.model.designtime.DesigningDataType;
import com.dornemex.abi.data.model.designtime.Property;
import com.dornemex.abi.data.model.designtime.formula.FormulaHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DesigntimeFormulaDomain {
	
	private II18nContext _i18nContext;
	
	public void setI18nContext(II18nContext i18nCtx) {
		this._i18nContext = i18nCtx;
	}
	
	/**
	 * Falls back to a DefaultI18nContext on first use when none was set, and keeps it for later
	 * calls.
	 */
	private II18nContext getI18nContext() {
		if (this._i18nContext == null) {
			this._i18nContext = new DefaultI18nContext();
		}
		return this._i18nContext;
	}
	
	/**
	 * Changes the request's property list in place: entries with the same name are dropped and
	 * replaced by a new Property built from the request. On success, the returned data type is
	 * whatever the check left on that new Property.
	 */
	public CheckingResponse checkFormula(CheckingRequest checkingRequest) {
		String propertyName = checkingRequest.getPropertyName();
		String formula = checkingRequest.getFormula();
		List<Property> properties = checkingRequest.getProperties();
		
		Property property = new Property();
		property.setName(propertyName);
		property.setAssociateName(propertyName);
		property.setFormula(formula);
		
		// Walks backwards so that removing index i does not shift entries still to be visited;
		// every entry with the name is removed, not just the first.
		for (int i = properties.size() - 1; i >= 0; i--) {
			Property exist = properties.get(i);
			if (exist.getName().equals(propertyName)) {
				properties.remove(i);
			}
		}
		
		// The edited property goes first, and the handler later recognises it by identity rather
		// than by name.
		properties.add(0, property);
		
		FormulaHelper.IFormulaParsingExceptionHandler exHandler = new FormulaParsingExceptionHandler(properties, property, getI18nContext());
		
		FormulaHelper.checkEditingFormula(properties, exHandler);
		
		// Null here means the handler saw no error for the edited property, even if other
		// properties failed.
		CheckingResponse exInfo = ((FormulaParsingExceptionHandler)exHandler).getExceptionInfo();
		if (exInfo == null) {
			return new CheckingResponse(property.getDataType());
		}
		
		return exInfo;
	}
	
	/**
	 * Only properties whose isCalculation is true appear in the result; if two share a name, the
	 * later one in the list overwrites the earlier in the map.
	 */
	public CheckingAllResponse checkAllFormula(CheckingRequest checkingRequest) {
		CheckingAllResponse result = new CheckingAllResponse();
		
		List<Property> properties = checkingRequest.getProperties();
		FormulaHelper.handleAll(properties);
		
		for (int i = 0; i < properties.size(); i++) {
			Property property = properties.get(i);
			if (property.isCalculation()) {
				String key = property.getName();
				boolean isValid = property.isValidCalculation();
				DesigningDataType dataType = property.getDataType();
				result.add(key, new CheckingAllResponse.Each(isValid, dataType));
			}
		}
		
		return result;
	}
	
	/**
	 * Builds an error response only for the property under edit (_self). For any other property it
	 * sets the formula invalid and returns false. A later error for _self replaces an earlier one
	 * in _info.
	 */
	private static class FormulaParsingExceptionHandler implements FormulaHelper.IFormulaParsingExceptionHandler {
		
		private List<Property> _properties;
		
		private Property _self;
		
		private CheckingResponse _info;
		
		private II18nContext _i18nContext;
		
		public FormulaParsingExceptionHandler(List<Property> properties, Property self, II18nContext i18nContext) {
			this._properties = properties;
			this._self = self;
			this._i18nContext = i18nContext;
		}
		
		public CheckingResponse getExceptionInfo() {
			return this._info;
		}

		@Override
		public boolean forParsing(Property property, ParserException ex) {
			if (property == _self) {
				int position = ex.getCharacterIndex();
				String prompt = ErrorMessage.encodeParserException(ex, this._i18nContext);
				this._info  = new CheckingResponse(position, prompt);
				return true;
			} else {
				property.setFormulaInvalid(true);
				return false;
			}
		}

		@Override
		public boolean forChecking(Property property, FormulaHelper.AbstractFormulaException ex) {
			if (property == _self) {
				this._info = createCheckingInfo(ex);
				return true;
			} else {
				property.setFormulaInvalid(true);
				return false;
			}
		}
		
		private CheckingResponse createCheckingInfo(FormulaHelper.AbstractFormulaException ex) {
			String prompt;
			if (ex instanceof FormulaHelper.AbstractFormulaException.CycleRefException) {
				prompt = Messages.getMLS(_i18nContext, "formulaLoopReference", "循环引用", Messages.ProjectName.ABI_DATA);
			} else if (ex instanceof FormulaHelper.AbstractFormulaException.RefNotFoundException) {
				prompt = Messages.getMLS(_i18nContext, "formulaFieldNotExists", "字段不存在", Messages.ProjectName.ABI_DATA);
			} else if (ex instanceof FormulaHelper.AbstractFormulaException.InvalidRefException) {
				prompt = Messages.getMLS(_i18nContext, "formulaFieldIncorrect", "字段不正确", Messages.ProjectName.ABI_DATA);
			} else {
				// Any other AbstractFormulaException subtype has no message mapping and fails the
				// whole check with a RuntimeException.
				throw new RuntimeException("Unknown");
			}
			
			String name = ex.getPropertyName();
			Property property = FormulaHelper.list2Map(_properties).get(name);
			String alias = (property == null ? null : property.getAlias());
			// Appends the referenced property's alias when it is non-empty. For example, a
			// RefNotFoundException naming a property whose alias is Amount yields the localized
			// formulaFieldNotExists text followed by ": [Amount]". A missing property or an empty
			// alias leaves the prompt unchanged.
			prompt += (alias == null || "".equals(alias) ? "" :  ": [" + alias + "]");
			
			return new CheckingResponse(ex.getPosition(), prompt);
		}
	}
	
	public static class CheckingRequest {
		
		private String name;
		
		private String formula;
		
		private List<Property> properties;

		public String getPropertyName() {
			return name;
		}

		public String getFormula() {
			return formula;
		}

		public List<Property> getProperties() {
			return properties;
		}

		public void setProperties(List<Property> properties) {
			this.properties = properties;
		}
		
	}
	
	/**
	 * Either a success carrying the data type (ok true, position and prompt null) or a failure
	 * carrying the character position and message (ok false, data type null).
	 */
	public static class CheckingResponse {
		
		private boolean ok;
		
		private DesigningDataType dataType;
		
		private Integer errorPosition;
		
		private String errorPrompt;
		
		public CheckingResponse(DesigningDataType dataType) {
			this.ok = true;
			this.dataType = dataType;
		}
		
		public CheckingResponse(int position, String prompt) {
			this.ok = false;
			this.errorPosition = position;
			this.errorPrompt = prompt;
		}
		
		public boolean getCheckingResponseState(){
			return this.ok;
		}

		public DesigningDataType getDesigningDataType() {
			return dataType;
		}

		public Integer getErrorPosition() {
			return errorPosition;
		}

		public String getErrorPrompt() {
			return errorPrompt;
		}
		
	}

	public static class CheckingAllResponse {
		
		private Map<String, Each> map;
		
		public CheckingAllResponse() {
			this.map = new HashMap<String, Each>();
		}
		
		public void add(String name, Each each) {
			this.map.put(name, each);
		}
		
		public static class Each {
			
			private boolean valid;
			
			private DesigningDataType dataType;
			
			public Each(boolean valid, DesigningDataType dataType) {
				this.valid = valid;
				this.dataType = dataType;
			}
			
			public boolean getValid(){
				return this.valid;
			}
			
			public DesigningDataType getDataType(){
				return this.dataType;
			}
		}
		
	}
	
}
