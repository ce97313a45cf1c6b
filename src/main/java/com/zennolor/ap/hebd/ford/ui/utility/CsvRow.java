package com.zennolor.ap.hebd.ford.ui.utility;

import java.util.ArrayList;

/**
 *
 * CSVレコード
 */
public class CsvRow {
    private String text = null;// record string
	                           // レコードの文字列表現

    /**
     * construct
     * 構築
     * @param row
     */
    public CsvRow(String row) {
        text = row;
    }

    /**
     * split fields as-is
     * フィールド分割・そのまま
     * @return string array フィールドの配列
     */
    public String[] splitFields() {
        // Splits on every comma, escaped or not; trailing empty fields are dropped by
        // String.split, e.g. "a,b,," gives two fields.
        return text.split(",");
    }

    /**
     * parse fields
     * フィールド解釈・フィールド内の","(カンマ)へエスケープされたカンマ('\,')を解釈する
     * @return string array 文字列の配列
     */
    public String[] parseFields() {
        ArrayList<String> fields = new ArrayList<String>();
        boolean flag = false;

        try {
            String[] splits = splitFields();
            for (int i = 0; i < splits.length; i++) {
                // remove escape characters
                // エスケープ文字を除去
                String s = splits[i].replaceAll("\\\\", "");
                // The previous piece ended with a backslash, so this piece is appended to the
                // previous field.
                if (flag) {
                    int last = fields.size() - 1;
                    fields.set(last, fields.get(last).concat(",").concat(s));
                } else {
                    fields.add(s);
                }
                flag = splits[i].endsWith("\\");
            }
        } catch (Exception e) {
            // Any exception, such as a null row text, returns null instead of an array.
            return null;
        }

        return fields.toArray(new String[0]);
    }
}
