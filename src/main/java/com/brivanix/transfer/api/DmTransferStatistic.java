/*
 * Reads per-device transfer statistics from the detail table into a list of plain objects holding
 * the device, the attempt count and the success count. Column indexes are resolved once from the
 * cursor before the loop, and the cursor is closed however the loop ends.
 */
package com.brivanix.transfer.api;

import android.content.Context;
import android.database.Cursor;

import com.brivanix.transfer.provider.DeviceStatColumns;

import java.util.ArrayList;
import java.util.List;

public class DmTransferStatistic
{
	public String device;

	public int count;

	public int success;

	/**
	 * Returns an empty list when the query yields no cursor, for example before
	 * DmTransferManager.init has set the detail URI.
	 */
	public static List<DmTransferStatistic> get(Context context)
	{
		List<DmTransferStatistic> stats = new ArrayList<DmTransferStatistic>();
		Cursor c = context.getContentResolver().query(DmTransferManager.TRAFFIC_DETAIL_CONTENT_URI, null, null, null, null);
		if (c != null) {
			try {
				DeviceStatColumns columns = DeviceStatColumns.fromCursor(c);
				while (c.moveToNext()) {
					DmTransferStatistic stat = new DmTransferStatistic();
					stat.device = c.getString(columns.deviceIndex);
					stat.count = c.getInt(columns.timesIndex);
					stat.success = c.getInt(columns.stimesIndex);
					
					stats.add(stat);
				}
			} catch (Exception e) {
				// return the rows read so far
			} finally {
				c.close();
			}
		}
		return stats;
	}
}
