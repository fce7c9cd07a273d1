/*
 * Sorts an entity's properties into missing, unsupported-for-analysis and usable ones, and records
 * their names on a preview model along with any data type changes. Only when at least one property
 * is a calculation does it also run a formula check over the usable properties and store that
 * response on the model. Subclasses call it after they have the preview rows.
 */
package com.dornemex.abi.table.domain.entity;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.data.domain.formula.DesigntimeFormulaDomain;
import com.dornemex.abi.data.model.designtime.AbstractEntity;
import com.dornemex.abi.data.model.designtime.Property;
import com.dornemex.abi.data.model.vo.PreviewDataModel;
import com.dornemex.abi.table.service.IEntityDataService;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractEntityDataService implements IEntityDataService {

	protected void fillOtherPreviewInfo(AbstractEntity entity, UserContext userContext, PreviewDataModel dataModel){
		List<Property> propertyList = entity.getProperties();
		List<Property> exsitedProps = new ArrayList<>();
		boolean isCalcFieldExisted = false;
		for(Property property : propertyList){
			// The if/else chain puts each property in at most one of missing, unsupported or
			// usable, so missing and unsupported properties never reach the formula check.
			if (property.isNotExisted()) {
				dataModel.addNotExistedProperty(property.getName());
			}else if (property.isNotSupportAnalysis()){
				dataModel.addNotSupportAnalysisProperty(property.getName());
			}else{
				exsitedProps.add(property);
			}
			// The type-change check sits outside the chain, so a property can be reported both as
			// changed and as missing or unsupported.
			if (property.isDataTypeChanged()){
				dataModel.addDataTypeChangedProperty(property.getName());
			}
			// A calculation property turns the check on even when it is itself missing or
			// unsupported, so the check can run on a list that leaves it out.
			isCalcFieldExisted = isCalcFieldExisted || property.isCalculation();
		}
		
		if(isCalcFieldExisted){
			DesigntimeFormulaDomain.CheckingRequest checkingRequest = new DesigntimeFormulaDomain.CheckingRequest();
			checkingRequest.setProperties(exsitedProps);
			DesigntimeFormulaDomain domain = new DesigntimeFormulaDomain();
			domain.setI18nContext(userContext.getIi18nContext());
			DesigntimeFormulaDomain.CheckingAllResponse checkingResponse = domain.checkAllFormula(checkingRequest);
			dataModel.setCalcFieldCheckResponse(checkingResponse);
		}
	}
	
}
