/*
 * Debug round-trip check of AWSEncryptionUtil. Each string in EncryptTestDataList and 100 random
 * UUID strings are passed through encrypt and then decrypt, and the result is compared with the
 * original. Any mismatch clears isAllOK, and the overall result is shown in a Toast. getInstance
 * keeps one instance and stores the first caller's Context statically.
 */
package com.dradania.casiolib.util;

import android.content.Context;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class EncryptTest {
  private final static String TAG = "EncryptTest";
  private static EncryptTest mInstance;
  private static Context mContext;
  /**
   * Five fixed inputs covering digits, upper and lower case letters, a space and punctuation.
   */
  List<String> EncryptTestDataList = new ArrayList<String>(Arrays.asList(
      "1234567890",
      "ABCDEFGHIJKLMNOPQRSTUVWXYZ",
      "abcdefghijklmnopqrsruvwxyz",
      "ACME WIDGETS",
      "Test001#$%&'()=~|,./!"
  ));
  private EncryptTest(Context context) {
    mContext = context;
  }

  public static synchronized EncryptTest getInstance(Context context) {
    if (mInstance == null) {
      mInstance = new EncryptTest(context);
    }
    return mInstance;
  }

  public void run() {

    try{

      String orgData;
      String encData;
      String decData;
      // Starts true and only ever becomes false, so a single mismatch anywhere marks the whole run
      // as failed.
      boolean isAllOK = true;
      for (Iterator<String> it = EncryptTestDataList.iterator(); it.hasNext(); ) {
        orgData = it.next();
        encData = AWSEncryptionUtil.encrypt(orgData);

        decData = AWSEncryptionUtil.decrypt(encData);
        if(orgData.equals(decData)){
          android.util.Log.d(TAG, "EncryptTest OK!" + " orgData=" + orgData );
        }else{
          android.util.Log.d(TAG, "EncryptTest NG!" + " orgData=" + orgData);
          isAllOK = false;
        }
      }

      //ランダム100データで確認
      for(int i=0; i < 100; i++){
        // A fresh random UUID string on each of the 100 iterations, so inputs differ between runs.
        orgData = UUID.randomUUID().toString();
        encData = AWSEncryptionUtil.encrypt(orgData);

        decData = AWSEncryptionUtil.decrypt(encData);
        if(orgData.equals(decData)){
          android.util.Log.d(TAG, "Random EncryptTest OK!" + " orgData=" + orgData );
        }else{
          android.util.Log.d(TAG, "Random EncryptTest NG!" + " orgData=" + orgData);
          isAllOK = false;
        }
      }

      android.util.Log.d(TAG, "isAllOK=" + isAllOK );
      if(isAllOK){
        Toast.makeText(mContext,"Encrypt Test All OK!",Toast.LENGTH_SHORT).show();
      } else {
        Toast.makeText(mContext,"Encrypt Test NG!!",Toast.LENGTH_SHORT).show();
      }

    } catch (Exception e) {
      // An exception only prints a stack trace; no Toast is shown for it.
      e.printStackTrace();
    }

  }

}
