/*
 * Splits an entity's properties into those flagged as not existing, which are reported by name on
 * the preview model, and the rest. When any property is a calculation, the remaining properties go
 * through a design-time formula check, and its response is stored on the same preview model.
 */
package com.dornemex.abi.data.domain.unionsource.impl;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.data.domain.formula.DesigntimeFormulaDomain;
import com.dornemex.abi.data.model.designtime.AbstractEntity;
import com.dornemex.abi.data.model.designtime.Property;
import com.dornemex.abi.data.model.vo.PreviewDataModel;
import com.dornemex.abi.data.service.IEntityDataService;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractEntityDataService implements IEntityDataService {

    /**
     * Mutates aPreviewModel in place, so the model must already hold the fetched rows; the caller
     * passes the entity whose properties were previewed.
     */
    protected void fillOtherPreviewInfo(AbstractEntity aEntity, UserContext aUserContext,
                                        PreviewDataModel aPreviewModel) {
        List<Property> propertyList = aEntity.getProperties();
        List<Property> exsitedProps = new ArrayList<>(); //预览过程中，有些列取不到数据，需要给出错误提示，但不让错误打断预览的正常数据，所以此部分列需要过滤。
        boolean isCalcFieldExisted = false;
        for (Property property : propertyList) {
            if (property.isNotExisted()) {
                aPreviewModel.addNotExistedProperty(property.getName());
            } else {
                exsitedProps.add(property);
            }
            // Looks at every property, including ones flagged as not existing, but only
            // exsitedProps is sent to the check.
            isCalcFieldExisted = isCalcFieldExisted || property.isCalculation();
        }
        //当有计算字段时，正常检查测试公式
        if (isCalcFieldExisted) {
            //计算字段检查请求
            DesigntimeFormulaDomain.CheckingRequest checkingRequest = new DesigntimeFormulaDomain.CheckingRequest();
            checkingRequest.setProperties(exsitedProps);
            DesigntimeFormulaDomain domain = new DesigntimeFormulaDomain();

            //设置国际化信息
            domain.setI18nContext(aUserContext.getIi18nContext());

            // A new formula domain is built on each call, so no checking state carries over
            // between previews.
            DesigntimeFormulaDomain.CheckingAllResponse checkingResponse = domain.checkAllFormula(checkingRequest);
            aPreviewModel.setCalcFieldCheckResponse(checkingResponse);
        }

    }
}
