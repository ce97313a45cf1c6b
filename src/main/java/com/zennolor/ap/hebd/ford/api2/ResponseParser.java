/*
 * Turns a JSON status reply into a ParsedResult, listing one Setting for each "record" entry when
 * the status is "OK".
 */
package com.zennolor.ap.hebd.ford.api2;

import com.zennolor.ap.hebd.ford.model.Setting;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResponseParser {

	public class ParsedResult {
		public String status;
		public String errorCode;
		public String errorMessage;
		public ArrayList<Setting> records;

		public ParsedResult() {

			records = new ArrayList<Setting>();
		}
	}

	/**
	 * On "NG", copies the error code and message. Any status other than "NG" or "OK" is returned
	 * as is with an empty list. A record without prodname keeps Setting's default key. A missing
	 * machineid or ctrl_flg makes the whole result "NG" but keeps the records added before the
	 * failing one. A ctrl_flg of 1 gives enabled true, and 0 or 2 give false.
	 */
	public ParsedResult parseResponse(JSONObject response) {

		ParsedResult result = new ParsedResult();

		try {
			result.status = response.getString("status");

			if (result.status.equals("NG")) {

				result.errorCode = response.getString("error_code");
				result.errorMessage = response.getString("error_msg");
				return result;
			} else if (result.status.equals("OK")) {

				if (response.has("record")) {
					try {
						JSONArray recordArray = response.getJSONArray("record");

						for (int i = 0; i < recordArray.length(); i++) {

							JSONObject recObject = recordArray.getJSONObject(i);
							Setting record = new Setting();

							if (recObject.has("prodname")) {
								record.key = recObject.getString("prodname");
							}

							record.value = recObject.getString("machineid");

							int flg = recObject.getInt("ctrl_flg");

							boolean enabled = (1 == flg);

							record.enabled = enabled;
							result.records.add(record);
						}
					} catch (Exception e) {
						result.status = "NG";
						return result;
					}
				}
			}
		} catch (Exception e) {

			result.status = "NG";

		}
		return result;
	}

}
