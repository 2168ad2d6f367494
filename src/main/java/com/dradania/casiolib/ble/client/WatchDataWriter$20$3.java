/*
 * Sends a data request with code 6 under the drsp categories of the stored write's data type,
 * unless the handler this$1 closed first.
 */
package com.dradania.casiolib.ble.client;

class WatchDataWriter$20$3
    implements Runnable
{

    final WatchDataWriter$20 this$1;
    final WatchDataWriter.WriteDataInfo val$writeDataInfo;

    public void run()
    {
        if (!WatchDataWriter$20.isClosed(this$1))
        {
            // The category is read from the WriteDataInfo when the runnable runs, not when it is
            // posted.
            this$1.this$0.requestWriteDataRequestSP((byte)6, val$writeDataInfo.mDataType.getDrspCategories());
        }
    }

    public WatchDataWriter$20$3(WatchDataWriter$20 handler, WatchDataWriter.WriteDataInfo writedatainfo)
    {
        this$1 = handler;
        val$writeDataInfo = writedatainfo;
    }
}
