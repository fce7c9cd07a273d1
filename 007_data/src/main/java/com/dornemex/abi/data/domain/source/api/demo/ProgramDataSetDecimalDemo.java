/*
 * A fixed data provider that describes a two-column table, with a string client and a numeric
 * amount of precision 38, and always returns the same single row, whatever page is asked for.
 */
package com.dornemex.abi.data.domain.source.api.demo;

import com.dornemex.abi.data.domain.source.api.ITableDataProvider;
import com.dornemex.abi.data.model.runtime.api.APIField;
import com.dornemex.abi.data.model.runtime.api.APIFieldType;
import com.dornemex.abi.data.model.runtime.api.APITable;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Java程序提供数据DEMO
 */
public class ProgramDataSetDecimalDemo implements ITableDataProvider {

	private static final String FIELD_NAME_CLIENT = "client";
	
	private static final String FIELD_NAME_AMOUNT = "amount";
	
	private static final String FIELD_ALIAS_CLIENT = "client";
	
	private static final String FIELD_ALIAS_AMOUNT = "Amount";
	
	@Override
	public APITable getTableStructure() {
		
		
		APITable apiTable = new APITable();
		apiTable.setAlias("DecimalDemo");
		apiTable.setName("DecimalDemo");
		List<APIField> apiFields = new ArrayList<APIField>(2);
		APIField clientField = new APIField(FIELD_NAME_CLIENT,FIELD_ALIAS_CLIENT,APIFieldType.STRING);
		APIField amountField = new APIField(FIELD_NAME_AMOUNT,FIELD_ALIAS_AMOUNT,APIFieldType.NUMBER);
		// Only the amount column gets a precision; 38 matches the value returned below, which has
		// 28 integer digits and 10 fraction digits.
		amountField.setPrecision(38);
		apiFields.add(clientField);
		apiFields.add(amountField);
		apiTable.setAPIFields(apiFields);
		return apiTable;
	}

	@Override
	public List<Object[]> getData(Integer pageNo, Integer pageSize, String selectedFields) {
		// The split does not trim, so "client, amount" yields " amount", which matches nothing and
		// leaves that slot null; selectedFields must not be null.
		String[] fieldNames = selectedFields.split(",");
		Object[] rowData = new Object[fieldNames.length];
		// Each value goes into the position of its name in the request, so "amount,client" gives
		// [decimal, "ash"]; unknown names stay null.
		for(int i = 0;i < fieldNames.length;i++){
			String fieldName = fieldNames[i];
			if(FIELD_NAME_CLIENT.equals(fieldName)){
				rowData[i] = "ash";
			}else if(FIELD_NAME_AMOUNT.equals(fieldName)) {
				rowData[i] = new BigDecimal("9999999999999999999999999999.1234567890");
			}
			
		}
		List<Object[]> rs = new ArrayList<Object[]>(1);
		rs.add(rowData);
		return rs;
	}

	@Override
	public Long getRowCount() {
		// Kept at 1 to match the single row that getData builds.
		return 1L;
	}

}
