/*
 * Builds a SQL selection and sort order for a transfer list and runs it through a ContentResolver.
 * Setter methods record optional filters and return the same object, so calls can be chained. The
 * filters are one exact status or a status type mask, a network mask, a device, a url and cloud
 * ids. query() turns each filter that is set into one clause, joins the clauses with AND, and
 * sorts by createtime. With no filter set, joinClauses returns an empty selection string. Only the
 * device id is passed as a bound argument; every other value is written into the SQL text.
 */
package com.brivanix.transfer.io;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * modify query use for transfer list
 */
public class TransferQuery {

    private long[] idList = null;
    private String orderColumn = "createtime";
    /**
     * 2 means descending; orderBy accepts only 1 (ascending) or 2.
     */
    private int direction = 2;
    private String deviceId = null;
    private String url = null;
    private Integer typeMask = null;
    private Integer netMask = null;
    /**
     * When true, query() filters on singleStatus and ignores typeMask.
     */
    private boolean useSingleStatus = false;
    private int singleStatus;

    /**
     * Created by the first addCloudId call; while null it adds no cloud clause.
     */
    private List<Integer> cloudIds;

    private String statusClause(String op, int status) {
        return "status" + op + status;
    }

    /**
     * Puts op between consecutive clauses, with none before the first: ["a", "b"] with " OR "
     * gives "a OR b". An empty iterable yields an empty string.
     */
    private String joinClauses(String op, Iterable<String> clauses) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (String clause : clauses) {
            if (!first) {
                sb.append(op);
            }
            sb.append(clause);
            first = false;
        }
        return sb.toString();
    }

    /**
     * Builds a parenthesised disjunction of _id equality tests, one per id, with each id written
     * into the text as a literal.
     */
    static String idClause(long[] ids) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        sb.append("(");
        for (int i = 0; i < ids.length; i++) {
            if (!first) {
                sb.append("OR ");
            }
            sb.append(android.provider.BaseColumns._ID);
            sb.append("=" + ids[i]);
            first = false;
        }
        sb.append(")");
        return sb.toString();
    }

    private String netClause(String op, int net) {
        return "net" + op + net;
    }

    /**
     * Each filter that is set adds one clause, in a fixed order; the clauses are joined with AND
     * at the end.
     */
    public Cursor query(ContentResolver resolver, String[] projection, Uri uri) {
        List<String> clauses = new ArrayList<String>();
        if (idList != null) {
            clauses.add(idClause(idList));
        }
        // setStatus matches one exact status and takes the place of the type mask. A type mask
        // that is null or -1 adds no status filter.
        if (useSingleStatus) {
            clauses.add('(' + statusClause("=", singleStatus) + ')');
        } else if (typeMask != null && typeMask != -1) {
            // each bit of the mask selects a group of status values
            List<String> typeClauses = new ArrayList<String>();
            // For example, a mask of 0x12 sets bits 2 and 0x10, giving (status=9 OR (status>=1 AND
            // status<=6)).
            if ((typeMask & 1) != 0) {
                typeClauses.add(statusClause("=", 8));
                typeClauses.add(statusClause("=", 10));
                typeClauses.add(statusClause("=", 11));
                typeClauses.add(statusClause("=", 12));
            }
            if ((typeMask & 2) != 0) {
                typeClauses.add(statusClause("=", 9));
            }
            if ((typeMask & 4) != 0) {
                typeClauses.add(statusClause("=", 7));
            }
            if ((typeMask & 8) != 0) {
                typeClauses.add(statusClause("=", 0));
            }
            if ((typeMask & 0x10) != 0) {
                typeClauses.add('(' +
                        statusClause(">=", 1) + " AND " +
                        statusClause("<=", 6) + ')');
            }
            if ((typeMask & 0x20) != 0) {
                typeClauses.add(statusClause("=", 21));
            }
            clauses.add('(' + joinClauses(" OR ", typeClauses) + ')');
        }
        // Bits 1, 2 and 4 select net values 0, 1 and 2; a mask that is null or -1 adds no net
        // clause.
        if (netMask != null && netMask != -1) {
            List<String> netClauses = new ArrayList<String>();
            if ((netMask & 1) != 0) {
                netClauses.add(netClause("=", 0));
            }
            if ((netMask & 2) != 0) {
                netClauses.add(netClause("=", 1));
            }
            if ((netMask & 4) != 0) {
                netClauses.add(netClause("=", 2));
            }
            clauses.add('(' + joinClauses(" OR ", netClauses) + ')');
        }
        String selection;
        String[] selectionArgs;
        // This is the only ? placeholder in the selection, matching the one-element args array.
        if (deviceId != null) {
            clauses.add("device=?");
            selectionArgs = new String[]{deviceId};
        } else {
            selectionArgs = null;
        }
        if (url != null) {
            // sqlEscapeString wraps the url in single quotes and doubles any quote inside it
            // before it is inlined.
            clauses.add("url=" + DatabaseUtils.sqlEscapeString(url));
        }

        // For example, ids 4 and 7 give (cloud=4 OR cloud=7); an empty list adds nothing.
        if (cloudIds != null && cloudIds.size() > 0) {
            List<String> cloudClauses = new ArrayList<String>();
            for (int id : cloudIds) {
                cloudClauses.add("cloud=" + id);
            }
            clauses.add('(' + joinClauses(" OR ", cloudClauses) + ')');
        }

        selection = joinClauses(" AND ", clauses);
        // Any value other than 1 sorts descending.
        String dir = direction == 1 ? "ASC" : "DESC";
        String order = new StringBuilder(orderColumn).append(" ").append(dir).toString();

        return resolver.query(uri, projection, selection, selectionArgs, order);
    }

    /**
     * After this call query() uses this exact status instead of the type mask; no method on this
     * object switches it back.
     */
    public TransferQuery setStatus(int status) {
        this.useSingleStatus = true;
        this.singleStatus = status;
        return this;
    }

    /**
     * Only column 1 (createtime) is accepted. The direction is checked first, and no field changes
     * when either check throws.
     */
    public TransferQuery orderBy(int column, int direction) {
        if (direction != 1
                && direction != 2) {
            throw new IllegalArgumentException("Invalid direction: " + direction);
        }
        switch (column) {
            case 1:
                this.orderColumn = "createtime";
                break;
            default:
                throw new IllegalArgumentException("Cannot order by " + column);
        }
        this.direction = direction;
        return this;
    }

    public TransferQuery setDeviceId(String id) {
        this.deviceId = id;
        return this;
    }

    /**
     * -1 turns the type filter off, the same as never calling this method.
     */
    public TransferQuery setTypeMask(int mask) {
        this.typeMask = mask;
        return this;
    }

    public TransferQuery setNetMask(int mask) {
        this.netMask = mask;
        return this;
    }

    /**
     * Duplicates are ignored, so each cloud id appears once in the OR list.
     */
    public TransferQuery addCloudId(int id) {
        if (cloudIds == null) {
            cloudIds = new LinkedList<Integer>();
        }
        if (!cloudIds.contains(id))
            cloudIds.add(id);
        return this;
    }
}
