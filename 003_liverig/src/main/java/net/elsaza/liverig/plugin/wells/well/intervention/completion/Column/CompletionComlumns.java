/*
 * Pairs two lists of Column objects, one named superior and one inferior; both start null, and the
 * getters return the stored list itself, so edits made through it change this holder.
 */
package net.elsaza.liverig.plugin.wells.well.intervention.completion.Column;

import java.util.ArrayList;

public class CompletionComlumns {

    private ArrayList<Column> column_superior;
    private ArrayList<Column> column_inferior;

    public ArrayList<Column> getColumn_superior() {
        return column_superior;
    }

    public void setColumn_superior(ArrayList<Column> column_superior) {
        this.column_superior = column_superior;
    }

    public ArrayList<Column> getColumn_inferior() {
        return column_inferior;
    }

    public void setColumn_inferior(ArrayList<Column> column_inferior) {
        this.column_inferior = column_inferior;
    }
}
