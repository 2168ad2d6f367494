/*
 * Debug routine that computes CRCs with CalcCrcApi.calcCrc over fixed and generated byte buffers,
 * logging each result and writing it as a CSV row of CRC, size and data. getInstance keeps one
 * instance and stores the Context of its first call in a static field. run overwrites
 * CrcTestOut.csv in the app's external files directory and reports success or any exception with a
 * Toast.
 */
package com.dradania.casiolib.util;

import android.content.Context;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.PrintWriter;

import jp.co.casio.crc.CalcCrcApi;

public class CrcTest {
  private final static String TAG = "CrcTest";
  private static CrcTest mInstance;
  private static Context mContext;
  private CrcTest(Context context) {
    mContext = context;
  }
  //Binary値をCSV出力する為に16進数に変換(:区切り)
  private String bin2Hex(final byte[] bytes) {
    final StringBuilder colonHex = new StringBuilder();
    for (final byte b : bytes) {
      if(colonHex.length()>0) {
        colonHex.append(":");
      }
      String h = Integer.toHexString(b & 0xff);
      if(h.length()==1) {
        colonHex.append("0x0").append(h);
      } else {
        colonHex.append("0x").append(h);
      }
    }
    return colonHex.toString();
  }

  /**
   * Only the first caller's Context is kept; later calls return the existing instance and ignore
   * their argument.
   */
  public static synchronized CrcTest getInstance(Context context) {
    if (mInstance == null) {
      mInstance = new CrcTest(context);
    }
    return mInstance;
  }
  public void run() {

    try{

      //ファイル出力先のディレクトリを作成
      String basePath = mContext.getExternalFilesDir("").getPath();
      //ファイル出力
      FileWriter fw = new FileWriter(basePath+"/CrcTestOut.csv", false);
      PrintWriter pw = new PrintWriter(new BufferedWriter(fw));

      //ヘッダ行出力
      pw.print("CRC");
      pw.print(",");
      pw.print("DataSize");
      pw.print(",");
      pw.print("Data");
      pw.println();

      //1byteデータで確認
      byte[] buffer1={(byte)0b00000000};
      int crc1 = CalcCrcApi.calcCrc(1, buffer1);
      android.util.Log.d(TAG, "crc=" + (crc1) + " size=1" + " data=" + bin2Hex(buffer1));
      pw.print(crc1);
      pw.print(",");
      pw.print(1);
      pw.print(",");
      pw.print(bin2Hex(buffer1));
      pw.println();

      byte[] buffer2={(byte)0b00100000};
      int crc2 = CalcCrcApi.calcCrc(1, buffer2);
      android.util.Log.d(TAG, "crc=" + (crc2) + " size=1" + " data=" + bin2Hex(buffer2));
      pw.print(crc2);
      pw.print(",");
      pw.print(1);
      pw.print(",");
      pw.print(bin2Hex(buffer2));
      pw.println();

      byte[] buffer3={0x31,0x32,0x33,0x34,0x35,0x36,0x37,0x38,0x39,0x30};//1234567890
      int crc3 = CalcCrcApi.calcCrc(10, buffer3);
      android.util.Log.d(TAG, "crc=" + (crc3) + " size=10" + " data=" + bin2Hex(buffer3));
      pw.print(crc3);
      pw.print(",");
      pw.print(10);
      pw.print(",");
      pw.print(bin2Hex(buffer3));
      pw.println();

      byte[] buffer4={0x41,0x42,0x43,0x61,0x62,0x63};//ABCabc
      int crc4 = CalcCrcApi.calcCrc(6, buffer4);
      android.util.Log.d(TAG, "crc=" + (crc4) + " size=6" + " data=" + bin2Hex(buffer4));
      pw.print(crc4);
      pw.print(",");
      pw.print(6);
      pw.print(",");
      pw.print(bin2Hex(buffer4));
      pw.println();

      //任意データサイズの値で確認（1～4096）
      for(int lp = 3; lp <= 4098; lp++){
        byte[] buffer=new byte[lp];
        for(int i=0;i<buffer.length;i++) {
          buffer[i] =(byte)(i % 256);
        }
        int crc = CalcCrcApi.calcCrc(lp-2, buffer); //crcの2byteは除いて算出してる

        String data;
        // Up to lp 10 the whole buffer, including the two uncounted bytes, is printed. For
        // example, lp=3 gives size 1 and data "0x00:0x01:0x02".
        if(lp > 10 ){
          data = "big data...";
        } else {
          data = bin2Hex(buffer);
        }
        android.util.Log.d(TAG,  "crc=" + (crc) + " size=" + (lp-2) + " data=" + data);

        pw.print(crc);
        pw.print(",");
        pw.print(lp-2);
        pw.print(",");
        pw.print(data);
        pw.println();
      }

      //ファイルクローズ
      pw.close();

      android.util.Log.d(TAG, "CrcTestOutput OK!");
      Toast.makeText(mContext,"CrcTestOutput OK!",Toast.LENGTH_SHORT).show();

    } catch (Exception e) {
      e.printStackTrace();
      android.util.Log.e(TAG, "CrcTest Error! e=" + e.toString());
      Toast.makeText(mContext,"CrcTest Error!",Toast.LENGTH_SHORT).show();

    }

  }

}
