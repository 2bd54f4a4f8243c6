package com.brivanix.transfer.api;

import android.content.ContentValues;

import java.util.List;

/**
 * Pairs task ids with one ContentValues; both are kept exactly as passed in, not copied.
 */
public class DmTransferManager$BatchUpdateData {
        public List<Integer> mIdList;
        public ContentValues mValues;

        public DmTransferManager$BatchUpdateData(List<Integer> idList, ContentValues v) {
            mIdList = idList;
            mValues = v;
        }
    }
