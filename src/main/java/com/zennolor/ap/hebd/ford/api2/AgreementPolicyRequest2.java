/*
 * Builds a form request for the agreement policy text and returns the raw response body as that
 * text.
 */
package com.zennolor.ap.hebd.ford.api2;

import android.content.Context;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.model.KeyValue;

import java.util.ArrayList;

public class AgreementPolicyRequest2 extends AsyncRequestTask {
   private static final String logTag = "p";
   private final String policyPath = "dd/api/2017-05-11/devlogagreementpolicy.do";
   private final String policyUrl;

   public AgreementPolicyRequest2(Context context, String deviceId16, Callback callback, Object clientTag) {
      super(context, callback, clientTag);

      String buildId = ForDigaApplication.getInstance().getBuildId();
      policyUrl = buildId + policyPath;

      super.setUrl(policyUrl);
      super.setTimeout(30000); // 30 second timeout

      super.addHeader("Content-type", "text/html");
      // deviceid16 is the only form field sent.
      super.addFormField("deviceid16", deviceId16);
   }

   @Override
   protected TaskResult buildResult(ArrayList<KeyValue> headers, String body) {
      AgreementPolicyResult result = new AgreementPolicyResult();
      result.policyText = body;
      return result;
   }

   public class AgreementPolicyResult extends TaskResult {
      public String policyText;
   }
}
