/*
 * Holds the data given to the insert_sql.ftl template: a table name, a string-to-string map and a
 * list of restriction strings. FreeMarker's object wrapper exposes them to the template as bean
 * properties through the getters.
 */
package com.core.cbx.generator.util;

import java.util.List;
import java.util.Map;

public class InsertSqlModel


{
	Map<String,String> colVal;
	String table;			   
	List<String> restrictions;
	
	public InsertSqlModel(Map<String, String> colVal, String table,
			List<String> restrictions) 
	{
		this.colVal = colVal;
		this.table = table;
		this.restrictions = restrictions;
	}
	
	
	public Map<String, String> getColVal() {
		return colVal;
	}

	public void setColVal(Map<String, String> colVal) {
		this.colVal = colVal;
	}

	public List<String> getRestrictions() {
		return restrictions;
	}

	public String getTable() {
		return table;
	}

	public void setRestrictions(List<String> restrictions) {
		this.restrictions = restrictions;
	}

	public void setTable(String table) {
		this.table = table;
	}
	
	
	
	

}
