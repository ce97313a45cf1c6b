/*
 * Wraps a response body in a JSONObject, with code 1 when it parses and code 2 with a null json
 * when it does not.
 */
package com.zennolor.ap.hebd.ford.api2;

import java.util.ArrayList;

import org.json.JSONObject;

import com.zennolor.ap.hebd.ford.model.KeyValue;

public class RawJsonRequest extends AsyncRequestTask {
   private static final String logTag = "r";

   /**
    * Gives the base no context, callback or client tag; being protected, it can be created only by
    * subclasses and this package.
    */
   protected RawJsonRequest() {
      super(null, null, null);
   }

   @Override
   protected TaskResult buildResult(ArrayList<KeyValue> headers, String body) {
      RawJsonResult result = new RawJsonResult();
      try {
         result.code = 1;
         result.json = new JSONObject(body);
      } catch(Exception ex) {
         result.code = 2; //システム・プロトコル系エラー
         result.json = null;
      }
      return result;
   }

   public class RawJsonResult extends TaskResult {
      public JSONObject json;
   }
}
