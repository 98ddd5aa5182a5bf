package io.belrero.faithmontessorischool;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

public class Constant {

    /** Decodes a Base64 picture; null for null, empty, "null" or undecodable text. */
    public static Bitmap decodeBase64(String input) {
        if (input == null || input.isEmpty() || input.equals("null")) {
            return null;
        }
        try {
            byte[] bytes = Base64.decode(input, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception e) {
            return null;
        }
    }
}
