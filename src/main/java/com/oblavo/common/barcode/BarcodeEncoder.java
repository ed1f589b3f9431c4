/*
 * Turns a card number into a module string of '1' for a bar and '0' for a space, with an optional
 * retailer-specific rewrite of the number first. formatForRetailer pads, trims or prefixes the raw
 * number according to the exact retailer name. The encode methods then compute any check digit and
 * expand each character through the pattern tables and lookups in BarcodeStringEditor, framed by
 * the symbology's guard or start and stop patterns. Digit values come from subtracting 48, the
 * code of '0', so the numeric encoders expect ASCII digits. Wrong-length or empty input gives null
 * from encodeUpcE and encodeEan8 and an empty string from the others.
 */
package com.oblavo.common.barcode;

import com.oblavo.android.util.StringUtils;

import java.util.Locale;

public abstract class BarcodeEncoder {


    public BarcodeEncoder() {
    }

    /**
     * Matches retailer exactly and case-sensitively; a retailer that matches no name, including
     * null, gets the number back unchanged. shortBarcode must not be null, because its length is
     * read first. Many rules act only at set lengths, so a number of any other length passes
     * through untouched.
     */
    static String formatForRetailer(String shortBarcode, String retailer){
        int barcodeLength = shortBarcode.length();
        String modded = shortBarcode;
        // Tesco keeps only the last 12 characters and prefixes 9794: a 14-digit 12345678901234
        // becomes 9794345678901234, while a shorter number is prefixed as it is.
        if("Tesco".equals(retailer))
            if(barcodeLength > 12)
            {
                String substring = shortBarcode.substring(barcodeLength - 12, barcodeLength);
                modded = "9794" + substring;
            } else
            {
                modded = "9794" + shortBarcode;
            }
        else
        if("King Soopers".equals(retailer))
        {
            // King Soopers wraps the last eight characters in 490 and 8, so 12345 becomes
            // 490123458.
            if(barcodeLength > 8)
            {
                String substring = shortBarcode.substring(barcodeLength - 8, barcodeLength);
                modded = "490" + substring + "8";
            } else
            {
                modded = "490" + shortBarcode + "8";
            }
        } else
        if("Dominick's".equals(retailer))
        {
            if(barcodeLength > 10)
            {
                String substring = shortBarcode.substring(barcodeLength - 10, barcodeLength);
                modded = "4" + substring;
            } else
            {
                modded = "4" + shortBarcode;
            }
        } else
        if("Save Mart".equals(retailer))
        {
            if(barcodeLength > 12)
            {
                modded = shortBarcode.substring(barcodeLength - 12, barcodeLength);
            }
        } else
        if("Stanford University Faculty".equals(retailer))
        {
            if(barcodeLength > 10)
            {
                modded = shortBarcode.substring(barcodeLength - 10, barcodeLength);
            }
        } else
        if("Ukrop's".equals(retailer))
        {
            // Ukrop's changes only an 18-character number and keeps the five characters at indexes
            // 6 to 10.
            if(barcodeLength == 18)
            {
                modded = shortBarcode.substring(6, 11);
            }
        } else
        if("Ace Hardware".equals(retailer))
        {
            // Ace Hardware brings 11 or 12 characters up to 13 with leading zeros.
            if(barcodeLength == 11)
            {
                modded = "04".concat(shortBarcode);
            } else
            if(barcodeLength == 12)
            {
                modded = "0".concat(shortBarcode);
            }
        } else
        if("Mountain Eqiupment Co-Op".equals(retailer))
        {
            modded = "0".concat(shortBarcode).concat("6");
        } else
        if("Publix-Upromise".equals(retailer))
        {
            if(barcodeLength == 10)
            {
                modded = "41".concat(shortBarcode);
            }
        } else
        if("Shoppers Drug Mart".equals(retailer))
        {
            if(barcodeLength == 9)
            {
                modded = "41".concat(shortBarcode);
            }
        } else
        if("Price Chopper".equals(retailer) || "HBC Rewards ".equals(retailer) || "Acme".equals(retailer))
        {
            // These three retailers pad 9, 10 or 11 characters to 12 with leading zeros; other
            // lengths stay as they are.
            if(barcodeLength == 9)
            {
                modded = "040".concat(shortBarcode);
            } else
            if(barcodeLength == 10)
            {
                modded = "04".concat(shortBarcode);
            } else
            if(barcodeLength == 11)
            {
                modded = "0".concat(shortBarcode);
            }
        } else
        if("Rite-Aid".equals(retailer))
        {
            // The prefix is added only when it is absent, so a number that already starts with MK
            // is not prefixed twice; Movie Gallery below does the same with '/'.
            if(!StringUtils.startsWith(shortBarcode, "MK"))
            {
                modded = "MK".concat(shortBarcode);
            }
        } else
        if("Movie Gallery".equals(retailer))
        {
            if(!StringUtils.startsWith(shortBarcode, "/"))
            {
                modded = "/".concat(shortBarcode);
            }
        } else
        if("Binny's Beverage Depot".equals(retailer))
        {
            modded = "FS".concat(shortBarcode).concat("*");
        } else
        if("Jewel-Osco".equals(retailer))
        {
            // Jewel-Osco drops the last two characters of anything longer than 11, so 13
            // characters become 11, and turns 10 characters into 11 with a leading 4; 11
            // characters, or fewer than 10, stay as they are.
            if(barcodeLength != 11)
            {
                if(barcodeLength > 11)
                {
                    modded = shortBarcode.substring(0, barcodeLength - 2);
                }
                if(barcodeLength == 10)
                {
                    modded = "4".concat(shortBarcode);
                }
            }
        } else
        if(!"Tom Thumb".equals(retailer) && !"Randalls".equals(retailer) && !"Simon David".equals(retailer))
        {
            // Entered by every retailer not named above except Tom Thumb, Randalls and Simon
            // David, which take the outermost else at the bottom. National Pharmacies turns seven
            // characters into 11 by adding 000 in front and 0 behind.
            if("National Pharmacies".equals(retailer))
            {
                if(barcodeLength == 7)
                    modded = "000".concat(shortBarcode).concat("0");
            } else
            if(!"CVS".equals(retailer) && !"CVS/pharmacy".equals(retailer) && !"Ralphs".equals(retailer))
            {
                // Modell's and BJ's fail this test and take its else further down, where 9
                // characters get 00 and 10 get 0. CVS, CVS/pharmacy and Ralphs never reach this
                // test; their else only pads a 12-character number with a leading 0.
                if(!"Modell's".equals(retailer) && !"BJ's".equals(retailer))
                {
                    if("Ollies Bargain Outlet".equals(retailer))
                    {
                        // Ollies Bargain Outlet pads only an eight-character number, to 11.
                        if(barcodeLength == 8)
                    {
                        modded = "000".concat(shortBarcode);
                    }
                }
                else
                if("Saks Fifth Ave OFF 5TH".equals(retailer))
                {
                    if(barcodeLength == 10)
                    {
                        modded = "0000".concat(shortBarcode);
                    }
                }
                else
                if("H Mart".equals(retailer))
                {
                    // H Mart, and Hertfordshire Library below, drop the first character; the
                    // length check keeps substring(1) from throwing on an empty string.
                    if(barcodeLength > 0)
                    {
                        modded = shortBarcode.substring(1);
                    }
                }
                else
                if(!"Mr. Clean Car Wash".equals(retailer) && !"Jax Kar Wash".equals(retailer))
                {
                    // Reached by Boat US, Hertfordshire Library and every retailer not named
                    // anywhere above; the others fall through with modded still equal to the
                    // input. Mr. Clean Car Wash and Jax Kar Wash take the final else instead and
                    // get a $C prefix.
                    if("Boat US".equals(retailer))
                    {
                        modded = "V".concat(shortBarcode);
                    }
                    else
                    if("Hertfordshire Library".equals(retailer))
                    {
                        if(barcodeLength > 0)
                        {
                            modded = shortBarcode.substring(1);
                        }
                    }
                }
                else
                {
                    modded = "$C".concat(shortBarcode);
                }
            }
            else
            if(barcodeLength == 9)
            {
                modded = "00".concat(shortBarcode);
            }
            else
            if(barcodeLength == 10)
            {
                modded = "0".concat(shortBarcode);
            }
        }
        else
        if(barcodeLength == 12)
        {
            modded = "0".concat(shortBarcode);
        }
    }
    else
    if(barcodeLength == 13)
    {
        // Tom Thumb, Randalls and Simon David: 13 characters keep their first 11, and 12
        // characters get a leading 0 below.
        modded = shortBarcode.substring(0, 11);
    }
    else
        if(barcodeLength == 12)
        {
            modded = "0" + shortBarcode;
        }

    return modded;
    }

    /**
     * Works on the digits returned by StringUtils.keepDigits. Only an eight-digit result starting
     * with 0 is encoded; anything else returns null. The leading 0 and the check digit in b[7] get
     * no symbols of their own, and only indexes 1 to 6 are drawn, between the 101 start guard and
     * the 010101 end guard.
     */
    static String encodeUpcE(String shortBarcode)
    {

        String upc = StringUtils.keepDigits(shortBarcode);
        StringBuffer sb = new StringBuffer();
        if(upc.length() == 8 && upc.startsWith("0"))
        {
            sb.append("101");
            char b[] = upc.toCharArray();
            if(b != null)
            {
                // the check digit selects the parity pattern of the six data digits
                for(int i = 1; i < 7; i++)
                    if(BarcodeStringEditor.upcEParity[b[7] - 48].charAt(i - 1) == 'E')
                    {
                        sb.append(BarcodeStringEditor.upcEEven[b[i] - 48]);
                    } else
                    {
                        sb.append(BarcodeStringEditor.upcLeft[b[i] - 48]);
                    }
    
            }
            sb.append("010101");
            return sb.toString();
        } else
        {
            return null;
        }
    }

    /**
     * With requirePadding, a shorter number is left-padded with zeros to 11 digits. An 11-digit
     * number gets its check digit appended, a 12-digit number is encoded as given without checking
     * its last digit, and any other length returns an empty string.
     */
    static String encodeUpcA(String shortBarcode, boolean requirePadding){

        if(requirePadding && shortBarcode.length() < 11){
            shortBarcode = StringUtils.padLeft(shortBarcode, '0', 11);
        }

        if(shortBarcode.length() == 11) {
            // digits at even positions are weighted by 3
            int even = 3;
            int sum = 0;
            char[] chars = shortBarcode.toCharArray();
            if(chars.length > 0) {
                for(int i = 0; i < 11; ++i) {
                    int valChar = chars[i] - 48;
                    int weighted;
                    if(even != 0) {
                        weighted = valChar * 3;
                    }
                    else {
                        weighted = valChar;
                    }

                    sum += weighted;
                    // Set after use, so index i reads the parity of i − 1, which is nonzero, and
                    // so tripled, exactly when i is even; the starting value 3 covers index 0.
                    even = i % 2;
                }

                // For 03600029145 the weighted sum is 3×(0+6+0+2+1+5) + (3+0+0+9+4) = 58, so the
                // check is (10 − 8) % 10 = 2, giving 036000291452. The outer % 10 turns a
                // remainder of 0 into a check of 0 instead of 10.
                int chksum = (10 - sum % 10) % 10;
                shortBarcode = shortBarcode + Integer.toString(chksum);
            }
        }

        StringBuffer sb = new StringBuffer();
        if(shortBarcode.length() == 12)
        {
            sb.append("101");
            char[] chars = shortBarcode.substring(0, 6).toCharArray();
            if(chars.length > 0)
            {
                for(int i = 0; i < 6; i++)
                    sb.append(BarcodeStringEditor.upcLeft[chars[i] - 48]);
    
            }
            sb.append("01010");
            chars = shortBarcode.substring(6, shortBarcode.length()).toCharArray();
            if(chars != null)
            {
                for(int i = 0; i < 6; i++)
                    sb.append(BarcodeStringEditor.upcRight[chars[i] - 48]);
    
            }
            sb.append("101");
        }
        return sb.toString();
    }

    /**
     * Pads to seven digits when asked, appends a check digit to a seven-digit number, and encodes
     * only an eight-digit result; any other length returns null. Every left digit uses eanLeftOdd,
     * with no parity pattern as in encodeEan13.
     */
    static String encodeEan8(String shortBarcode, boolean requirePadding){
        
        if(requirePadding && shortBarcode.length() < 7){
            shortBarcode = StringUtils.padLeft(shortBarcode, '0', 7);
        }

        if(shortBarcode.length() == 7)
        {
            char b[] = shortBarcode.toCharArray();
            int result = 0;
            if(b != null)
            {
                for(int i = 6; i >= 0; i--)
                {
                    int k = b[i] - 48;
                    if(i % 2 == 0)
                    {
                        k *= 3;
                    }
                    result += k;
                }
    
            }
            
            // Indexes 0, 2, 4 and 6 are tripled. For 5512345 the sum is 3×(5+1+3+5) + (5+2+4) =
            // 53, so check is 10 − 3 = 7 and the code is 55123457; a sum ending in 0 gives 10,
            // which the % 10 below turns into 0.
            int check = 10 - result % 10;
            shortBarcode = shortBarcode + Integer.toString(check % 10);
        }
        
        StringBuffer sb = new StringBuffer();
        if(shortBarcode.length() == 8)
        {
            sb.append("101");
            char[] chars = shortBarcode.toCharArray();
            if(chars != null)
            {
                chars = shortBarcode.substring(0, 4).toCharArray();
                if(chars != null)
                {
                    for(int i = 0; i < 4; i++)
                        sb.append(BarcodeStringEditor.eanLeftOdd[chars[i] - 48]);
    
                }
                sb.append("01010");
                chars = shortBarcode.substring(4, 8).toCharArray();
                if(chars != null)
                {
                    for(int i = 0; i < 4; i++)
                        sb.append(BarcodeStringEditor.eanRight[chars[i] - 48]);
    
                }
            }
            sb.append("101");
        } else
        {
            return null;
        }
        return sb.toString();
    }

    /**
     * Same flow as encodeEan8, at 12 and 13 digits, but a length other than 13 after the check
     * step returns an empty string rather than null.
     */
    static String encodeEan13(String shortbarcode, boolean requirePadding){

        if(requirePadding && shortbarcode.length() < 12){
            shortbarcode = StringUtils.padLeft(shortbarcode, '0', 12);
        }

        if(shortbarcode.length() == 12)
        {
            char b[] = shortbarcode.toCharArray();
            int result = 0;
            if(b != null)
            {
                for(int i = 11; i >= 0; i--)
                {
                    int k = b[i] - 48;
                    if(i % 2 == 1)
                    {
                        k *= 3;
                    }
                    result += k;
                }
    
            }
            
            // Odd indexes, not even ones as in encodeEan8, are tripled. For 400638133393 the sum
            // is 3×(0+6+8+3+3+3) + (4+0+3+1+3+9) = 89, so the check is 1 and the code is
            // 4006381333931.
            int check = 10 - result % 10;
            shortbarcode = shortbarcode + Integer.toString(check % 10);
        }

        StringBuffer sb = new StringBuffer();
        if(shortbarcode.length() == 13)
        {
            sb.append("101");
            char barcodeBuff[] = shortbarcode.toCharArray();
            if(barcodeBuff != null)
            {
                // the first digit is encoded in the parity of the left half
                int k = barcodeBuff[0] - 48;
                char ca[] = shortbarcode.substring(1, 7).toCharArray();
                if(ca != null)
                {
                    for(int i = 0; i < 6; i++)
                        if(BarcodeStringEditor.eanParity[k].charAt(i) == '0')
                        {
                            sb.append(BarcodeStringEditor.eanLeftOdd[ca[i] - 48]);
                        } else
                        {
                            sb.append(BarcodeStringEditor.eanLeftEven[ca[i] - 48]);
                        }
    
                }
                sb.append("01010");
                ca = shortbarcode.substring(7, 13).toCharArray();
                if(ca != null)
                {
                    for(int i = 0; i < 6; i++)
                        sb.append(BarcodeStringEditor.eanRight[ca[i] - 48]);
    
                }
            }
            sb.append("101");
        }
        return sb.toString();
    }
    
    /**
     * Always passes withFnc1 as true, so FNC1 (value 102) follows the start character and counts
     * in the checksum.
     */
    static String encodeCode128Auto(String shortbarcode){
        return encodeCode128(shortbarcode, true);
    }

    /**
     * Adds the * start and stop characters when they are missing. With generate_checksum, it also
     * inserts a mod-43 check character before the closing *. Each character's first ten pattern
     * symbols become modules, and symbols other than 'w' and 'n' add nothing. Empty input returns
     * an empty string.
     */
    static String encodeCode39(String shortbarcode, boolean generate_checksum){
        StringBuilder sb = new StringBuilder();
        if(shortbarcode.length() > 0)
        {
            if(!StringUtils.startsWith(shortbarcode, "*"))
                shortbarcode = "*" + shortbarcode;
            if(!StringUtils.endsWith(shortbarcode, "*"))
                shortbarcode = shortbarcode + "*";
            if(generate_checksum)
            {
                String characterValues = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-. $/+%";
                char[] ca = characterValues.toCharArray();
                int charVal = 0;
                char[] barcodeChars = shortbarcode.toUpperCase(Locale.US).toCharArray();
                for(int i = 1; i < shortbarcode.length() - 1; i++)
                    for(int j = 0; j < 43; j++)
                        if(barcodeChars[i] == ca[j])
                        {
                            // Each inner character adds its index in characterValues, and
                            // characters not in the list add 0. For *AB* that is 10 + 11 = 21, so
                            // the check character is L and the result is *ABL*.
                            charVal += j;
                            break;
                        }

                char checkChar = ca[charVal % 43];
                shortbarcode = shortbarcode.substring(0, shortbarcode.length() - 1) + checkChar + "*";
            }
            StringBuffer sb2 = new StringBuffer(shortbarcode.toUpperCase(Locale.US));
            // Checked again after the checksum step: an input of just * passes both earlier
            // checks, becomes 0* with the checksum, and gets its leading * back here.
            if(sb2.charAt(0) != '*')
                sb2.insert(0, '*');
            if(sb2.charAt(sb2.length() - 1) != '*')
                sb2.append('*');
            char[] barcodeChars = sb2.toString().toCharArray();
            if(barcodeChars != null)
            {
                for(int i = 0; i < sb2.length(); i++)
                {
                    char[] ca = BarcodeStringEditor.code39Pattern(barcodeChars[i]).toCharArray();
                    if(ca != null)
                    {
                        // wide elements take two modules; even positions are bars
                        for(int j = 0; j < 10; j++)
                            if(ca[j] == 'w')
                            {
                                if(j % 2 == 0)
                                {
                                    sb.append("11");
                                } else
                                {
                                    sb.append("00");
                                }
                            } else
                            if(ca[j] == 'n')
                            {
                                if(j % 2 == 0)
                                {
                                    sb.append("1");
                                } else
                                {
                                    sb.append("0");
                                }
                            }
    
                    }
                }
    
            }
        }
        return sb.toString();
    }

    /**
     * Uses only code sets B (1) and C (2), because last is only ever set to 1 or 2, so codeset
     * never takes the value 0. The start value is 103 + codeset, which is 104 for B and 105 for C.
     * checksum adds the start value once plus each later symbol's value times its position counted
     * from 1, and its value mod 103 becomes the check symbol before stop value 106. Empty input
     * returns an empty string.
     */
    static String encodeCode128(String shortbarcode, boolean withFnc1){
        StringBuffer sb = new StringBuffer();
        if(shortbarcode.length() > 0)
        {
            int len = shortbarcode.length();
            int weight = 1;
            int checksum = 0;
            sb = new StringBuffer("");
            char[] barcodeChars = shortbarcode.toCharArray();
            if(barcodeChars.length > 0)
            {
                int i = 0;
                int last = -1;
                int codeset = -1;
                do
                {
                    if(i >= len)
                        break;
                    // switch to code set C for runs of more than three digits
                    if(Character.isDigit(barcodeChars[i]))
                    {
                        if(codeset == 2)
                        {
                            // In set C, a digit with no digit after it goes back to set B, so an
                            // odd-length run ends with one digit in B: 12345 encodes 12 and 34 in
                            // C, then value 100 and the 5 in B.
                            if(i == len - 1 || !Character.isDigit(barcodeChars[i + 1]))
                            {
                                last = 1;
                            }
                        } else
                        {
                            int spt;
                            // The scan stops at len − 1 without counting that last index. A digit
                            // run that reaches the end therefore needs five digits to switch to
                            // set C, while a run followed by a non-digit needs only four: 12345
                            // and 1234A switch, but 1234 does not.
                            for(spt = i; Character.isDigit(barcodeChars[spt]) && spt < len - 1; spt++);
                            if(spt - i > 3)
                                last = 2;
                        }
                    } else
                    if(codeset == 0 || codeset == 2)
                        last = 1;
                    if(codeset == -1)
                    {
                        if(last == -1)
                            last = 1;
                        codeset = last;
                        // The start value enters the checksum unweighted, and weight stays 1, so
                        // the first symbol after the start, FNC1 or data, also has weight 1.
                        checksum = 103 + codeset;
                        sb.append(BarcodeStringEditor.code128Pattern(checksum));
                        if(withFnc1)
                        {
                            sb.append(BarcodeStringEditor.code128Pattern(102));
                            checksum += 102 * weight++;
                        }
                    } else
                    if(codeset != last)
                    {
                        if(codeset == 1)
                        {
                            if(last == 2)
                            {
                                // Value 99 switches from B to C and value 100 from C to B; each
                                // counts in the checksum like a data symbol.
                                sb.append(BarcodeStringEditor.code128Pattern(99));
                                checksum += 99 * weight++;
                            }
                        } else
                        if(codeset == 2 && last == 1)
                        {
                            sb.append(BarcodeStringEditor.code128Pattern(100));
                            checksum += 100 * weight++;
                        }
                        codeset = last;
                    }
                    int v = 0;
                    if(codeset == 2)
                    {
                        // Two characters are always available here, because set C is kept only
                        // when the next character is also a digit.
                        v = Integer.parseInt(shortbarcode.substring(i, i + 2));
                    } else
                    {
                        v = BarcodeStringEditor.codeSetValues[codeset][barcodeChars[i]];
                    }
                    sb.append(BarcodeStringEditor.code128Pattern(v));
                    checksum += v * weight++;
                    if(codeset == 2)
                        i++;
                    i++;
                } while(true);
                sb.append(BarcodeStringEditor.code128Pattern(checksum % 103));
                sb.append(BarcodeStringEditor.code128Pattern(106));
            }
        }
        return sb.toString();
    }

    /**
     * Expands each character's first eight pattern symbols into modules, wide as two and narrow as
     * one, and skips characters whose pattern is empty. It adds no start, stop or check
     * characters, so only the characters passed in are drawn. The first pass only totals the
     * module count to size the buffer, and the second appends the modules.
     */
    static String encodeCode93(String shortbarcode)
    {
        StringBuffer sb = new StringBuffer();
        if(shortbarcode.length() > 0)
        {
            char[] ca = shortbarcode.toCharArray();
            if(ca.length > 0)
            {
                int bitlength = 0;
                for(int i = 0; i < ca.length; i++)
                {
                    char[] ca2 = BarcodeStringEditor.code93Pattern(ca[i]).toCharArray();
                    if(ca2.length <= 0)
                        continue;
                    for(int j = 0; j < 8; j++)
                        if(ca2[j] == 'w')
                        {
                            bitlength += 2;
                        } else
                        if(ca2[j] == 'n')
                            bitlength++;

                }

                sb = new StringBuffer(bitlength);
                for(int i = 0; i < ca.length; i++)
                {
                    char[] ca2 = BarcodeStringEditor.code93Pattern(ca[i]).toCharArray();
                    if(ca2.length <= 0)
                        continue;
                    for(int j = 0; j < 8; j++)
                        if(ca2[j] == 'w')
                        {
                            if(j % 2 == 0)
                            {
                                sb.append("11");
                            } else
                            {
                                sb.append("00");
                            }
                        } else
                        if(ca2[j] == 'n')
                        {
                            if(j % 2 == 0)
                            {
                                sb.append("1");
                            } else
                            {
                                sb.append("0");
                            }
                        }

                }

            }
        }
        return sb.toString();

    }

    /**
     * Codabar data must already carry its start and stop characters. Each character's seven
     * elements and the gap after it follow the same bar and space rule as Code 39; characters
     * without a pattern are skipped.
     */
    static String encodeCodabar(String shortbarcode){
        StringBuilder sb = new StringBuilder();
        for(char c : shortbarcode.toCharArray())
        {
            char[] ca = BarcodeStringEditor.codabarPattern(c).toCharArray();
            for(int j = 0; j < ca.length; j++)
                if(ca[j] == 'w')
                {
                    sb.append(j % 2 == 0 ? "11" : "00");
                } else
                {
                    // Unlike the Code 39 and Code 93 loops, any symbol that is not 'w' counts as
                    // narrow, and the whole pattern is used whatever its length.
                    sb.append(j % 2 == 0 ? "1" : "0");
                }
        }
        return sb.toString();
    }

    /**
     * Encodes the number two digits at a time through interleavedPattern with values 0 to 99, so
     * an odd-length number first gets a leading 0: 123 becomes 0123, read as 01 and 23. Empty
     * input returns an empty string.
     */
    static String encodeInterleaved2of5(String shortbarcode){

        StringBuffer sb = new StringBuffer();
        int len = shortbarcode.length();
        if(len > 0 && len % 2 > 0)
        {
            shortbarcode = "0" + shortbarcode;
            len++;
        }
        if(len > 0)
        {
            len /= 2;
            char[] ca = shortbarcode.toCharArray();
            if(ca.length > 0)
            {
                // first pass only looks up each digit pair
                for(int i = 0; i < len; i++)
                {
                    // Integer.parseInt throws NumberFormatException for a pair that is not two
                    // digits, so the input must be all digits.
                    char ca2[] = BarcodeStringEditor.interleavedPattern(Integer.parseInt(shortbarcode.substring(i << 1, (i << 1) + 2))).toCharArray();
                    if(ca2.length <= 0)
                        continue;
                    for(int j = 0; j < 10; j++)
                    {
                    }
    
                }
    
                // Start pattern: narrow bar, narrow space, narrow bar, narrow space.
                sb.append("1010");
                for(int i = 0; i < len; i++)
                {
                    ca = BarcodeStringEditor.interleavedPattern(Integer.parseInt(shortbarcode.substring(i << 1, (i << 1) + 2))).toCharArray();
                    if(ca.length <= 0)
                        continue;
                    // Even symbol positions are bars and odd positions are spaces, and a wide
                    // element is drawn as two modules.
                    for(int j = 0; j < 10; j++)
                        if(ca[j] == 'w')
                        {
                            if(j % 2 == 0)
                            {
                                sb.append("11");
                            } else
                            {
                                sb.append("00");
                            }
                        } else
                        if(ca[j] == 'n')
                        {
                            if(j % 2 == 0)
                            {
                                sb.append("1");
                            } else
                            {
                                sb.append("0");
                            }
                        }
    
                }
    
                // Stop pattern: wide bar, narrow space, narrow bar.
                sb.append("1101");
            }
        }
        return sb.toString();
    }
}
