/*
 * Static helpers that turn numbers into short display text (megabytes, trimmed decimals, K/M/G
 * style suffixes, percentages) and that check or strip strings. The methods stand alone, except
 * that formatOneDecimal delegates to formatCompactNumber.
 */
package com.briroro.recorder;

import android.text.TextUtils;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FormatUtils {

    private static DecimalFormat twoDecimalFormat = new DecimalFormat("0.00");

    public static String formatFileSize(long fileSize) {
        String fileSizeString;

        // Divides by 2^20, so 1572864 bytes gives "1.50". The decimal separator follows the
        // default locale.
        double fileSizeMb = fileSize / 1048576.0;

        fileSizeString = new DecimalFormat("0.00").format(fileSizeMb);

        return fileSizeString;
    }

    public static String formatFloat(float number) {
        // Rounds to hundredths and then drops trailing zeros. 2.0 gives "2", 2.5 gives "2.5", and
        // 1.23 gives "1.23".
        int value = (int) Math.round(number * 100.0);
        if (value % 100 == 0) {
            return String.valueOf(value / 100);

        } else if (value % 10 == 0) {
            return value / 100 + "." + (value / 10 % 10);

        } else {
            return String.format(Locale.US, "%.2f", value / 100f);
        }
    }

    public static boolean isValidEmail(String email) {
        // The local part is word characters joined by single dots or hyphens. The domain is
        // alphanumeric labels joined by dots or hyphens and must end in a dot and a label. The
        // pattern is compiled on every call.
        String regex = "^\\w+((-\\w+)|(\\.\\w+))*@[A-Za-z0-9]+(([.-])[A-Za-z0-9]+)*\\.[A-Za-z0-9]+$";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }

    public static String formatOneDecimal(float number) {
        return formatCompactNumber(number, 1, "%.1f");
    }

    public static String formatWithUnitSuffix(float number, int decimal) {
        int type = 0;
        // Division stops at 1000 or below, so exactly 1000 stays "1000B". With decimal 2, 1536
        // becomes 1.536, rounds to 1.54 and prints "1.54K". Values past the G range get no suffix.
        while(number > 1000) {
            number = number / 1000;
            type++;
        }
        if(type > 0) {
            number = (float) (Math.round(number * Math.pow(10, decimal))/Math.pow(10, decimal));
        }
        String newNumberString = "";
        if((number * Math.pow(10, decimal) % Math.pow(10, decimal)) != 0) {
            if (decimal == 1) {
                newNumberString = "" + new DecimalFormat("#.#").format(number);
            } else if (decimal == 2) {
                newNumberString = "" + new DecimalFormat("#.##").format(number);
            } else {
                newNumberString = "" + (int) number;
            }
        } else {
            newNumberString = "" + (int) number;
        }

        if(type == 0) {
            newNumberString += "B";
        } else if(type == 1) {
            newNumberString += "K";
        } else if(type == 2) {
            newNumberString += "M";
        } else if(type == 3) {
            newNumberString += "G";
        }

        return newNumberString;
    }

    /**
     * Suffixes are K, M and B, with none below 1000. The scale factor is decimal*10, and a
     * fraction prints with the given format: 2500 with decimal 1 and "%.1f" gives "2.5K".
     */
    public static String formatCompactNumber(float number, int decimal, String format) {
        boolean formatted = false;
        int type = 0;
        // With decimal 1, 1234567 is divided twice to 1.234567, rounds to 1.2 and prints "1.2M".
        // Exactly 1000 is not scaled and prints "1000" with no suffix.
        while(number > 1000) {
            number = number / 1000;
            type++;
            formatted = true;
        }
        if(type > 0) {
            number = Math.round(number*(decimal * 10)) / (decimal * 10f);
        }
        String newNumberString;
        if( number *(decimal * 10) % (decimal * 10) != 0) {
            newNumberString = "" + String.format(format, number);
        } else {
            newNumberString = "" + (int) number;
        }
        if(formatted) {

            if(type == 1) {
                newNumberString += "K";
            } else if(type == 2) {
                newNumberString += "M";
            } else if(type == 3) {
                newNumberString += "B";
            }
        }
        return newNumberString;
    }

    public static String getPercentRemaining(long remain, long max) {
        // Yields the share already used, (max - remain) / max, rounded half-up to two places and
        // then scaled: remain 25, max 100 gives 0.75 and so "75". A zero max or a remain above max
        // gives "0".
        if ((max != 0) && (remain <= max)) {
            BigDecimal remainNum = BigDecimal.valueOf(remain);
            BigDecimal maxNum = BigDecimal.valueOf(max);

            // After two decimal places times 100 the value is a whole number, so setScale with
            // ROUND_UNNECESSARY does not throw.
            return maxNum.subtract(remainNum).divide(maxNum, 2, BigDecimal.ROUND_HALF_UP).multiply(new BigDecimal
                    ("100")).setScale(0, BigDecimal.ROUND_UNNECESSARY).toString();
        }

        return "0";
    }
    public static String removeWhitespace(String input) {
        String result = input;
        if (!TextUtils.isEmpty(result)) {
            try {
                // The \s* alternative matches every whitespace run, as well as empty spots that
                // are replaced with nothing. A null or empty input comes back as it is.
                Pattern p = Pattern.compile("\\s*|\t|\r|\n");
                Matcher m = p.matcher(result);
                result = m.replaceAll("");
            } catch (Exception e) {
            }
        }
        return result;
    }
}
