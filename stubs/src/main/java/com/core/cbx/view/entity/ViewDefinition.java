/* Stand-in for the platform library: a search view, as CNT_VIEW stores it, with its columns in order. */
package com.core.cbx.view.entity;

import java.util.ArrayList;
import java.util.List;

public class ViewDefinition {

    private String id;
    private String name;
    private List<ViewColumn> columns = new ArrayList<ViewColumn>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<ViewColumn> getColumns() {
        return columns;
    }

    public void setColumns(List<ViewColumn> columns) {
        this.columns = columns;
    }


}
