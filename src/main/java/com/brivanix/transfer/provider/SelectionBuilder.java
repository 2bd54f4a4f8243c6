/*
 * Accumulates a SQL WHERE clause and its positional arguments, wrapping each added condition in
 * parentheses and joining them with AND, so the provider can stack caller, id and direction
 * filters.
 */
package com.brivanix.transfer.provider;

import java.util.ArrayList;
import java.util.List;

final class SelectionBuilder {

    public StringBuilder selection = new StringBuilder();
    public List<String> selectionArgs = new ArrayList<String>();

    public SelectionBuilder() {
    }

    /**
     * Copies the clauses and arguments, so appending to the copy leaves the original unchanged;
     * the archive methods rely on this to split one selection into a delete and an update.
     */
    public SelectionBuilder(SelectionBuilder b) {
        selection.append(b.selection);
        for (String arg : b.selectionArgs) {
            selectionArgs.add(arg);
        }
    }

    /**
     * A null or empty clause is ignored together with its args. Arguments are stored through
     * toString in the order given, and that order must match the ? placeholders.
     */
    public <T> SelectionBuilder appendWhere(String where, T... args) {
        if (where == null || where.length() == 0) {
            return this;
        }
        if (selection.length() != 0) {
            selection.append(" AND ");
        }
        selection.append("(");
        selection.append(where);
        selection.append(")");
        if (args != null) {
            for (T arg : args) {
                selectionArgs.add(arg.toString());
            }
        }
        return this;
    }

    public String getSelection() {
        return selection.toString();
    }

    public String[] getSelectionArgs() {
        String[] result = new String[selectionArgs.size()];
        return selectionArgs.toArray(result);
    }
}
