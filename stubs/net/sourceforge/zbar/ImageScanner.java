/*
 * Stand-in for the ZBar Android bindings' net.sourceforge.zbar.ImageScanner (native, served by no
 * registry). It hands the frame's greyscale picture to zxing core to decode, along its rows and,
 * as zbar also scans columns, along its columns, and reports what it found with zbar's symbol
 * types. Config: symbology 0 stands for all of them; config 0 enables (value 1) or disables
 * (value 0) a symbology; configs 256 and 257 (X and Y density) turn row and column scanning off
 * when 0.
 */
package net.sourceforge.zbar;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ImageScanner {

    /**
     * QR Code and zbar's other symbologies are not mapped here, so they are never enabled or
     * found, unlike in zbar.
     */
    private static final Map<BarcodeFormat, Integer> symbolTypes = new EnumMap<BarcodeFormat, Integer>(BarcodeFormat.class);

    static {
        symbolTypes.put(BarcodeFormat.EAN_8, 8);
        symbolTypes.put(BarcodeFormat.UPC_E, 9);
        symbolTypes.put(BarcodeFormat.UPC_A, 12);
        symbolTypes.put(BarcodeFormat.EAN_13, 13);
        symbolTypes.put(BarcodeFormat.ITF, 25);
        symbolTypes.put(BarcodeFormat.CODABAR, 38);
        symbolTypes.put(BarcodeFormat.CODE_39, 39);
        symbolTypes.put(BarcodeFormat.CODE_93, 93);
        symbolTypes.put(BarcodeFormat.CODE_128, 128);
    }

    private final Set<Integer> enabled = new HashSet<Integer>(symbolTypes.values());
    private int xDensity = 1;
    private int yDensity = 1;
    private SymbolSet results = new SymbolSet(Collections.<Symbol>emptyList());

    /**
     * Configs other than 0, 256 and 257 are ignored here. Any nonzero density scans every line,
     * unlike zbar, where density n scans every nth line.
     */
    public void setConfig(int symbology, int config, int value) {
        if (config == 256) {
            xDensity = value;
        } else if (config == 257) {
            yDensity = value;
        } else if (config == 0) {
            for (int type : symbolTypes.values()) {
                if (symbology == 0 || symbology == type) {
                    if (value != 0) {
                        enabled.add(type);
                    } else {
                        enabled.remove(type);
                    }
                }
            }
        }
    }

    /** Returns the number of symbols found in the image, 0 for none. */
    public int scanImage(Image image) {
        List<BarcodeFormat> formats = new ArrayList<BarcodeFormat>();
        for (Map.Entry<BarcodeFormat, Integer> entry : symbolTypes.entrySet()) {
            if (enabled.contains(entry.getValue())) {
                formats.add(entry.getKey());
            }
        }
        List<Symbol> found = new ArrayList<Symbol>();
        if (!formats.isEmpty()) {
            Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
            hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            // zbar gives Codabar with its start and stop characters
            hints.put(DecodeHintType.RETURN_CODABAR_START_END, Boolean.TRUE);
            // At most one symbol is reported. Columns are tried only when rows find nothing,
            // whereas zbar reports every symbol it finds in both directions.
            Result result = null;
            if (xDensity != 0) {
                result = decode(image.data, image.width, image.height, hints);
            }
            if (result == null && yDensity != 0) {
                byte[] columns = new byte[image.width * image.height];
                for (int y = 0; y < image.height; y++) {
                    for (int x = 0; x < image.width; x++) {
                        columns[x * image.height + image.height - 1 - y] = image.data[y * image.width + x];
                    }
                }
                result = decode(columns, image.height, image.width, hints);
            }
            if (result != null) {
                found.add(new Symbol(result.getText(), symbolTypes.get(result.getBarcodeFormat())));
            }
        }
        results = new SymbolSet(found);
        return found.size();
    }

    public SymbolSet getResults() {
        return results;
    }

    private static Result decode(byte[] luminance, int width, int height, Map<DecodeHintType, Object> hints) {
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(luminance, width, height, 0, 0, width, height, false);
        try {
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
        } catch (ReaderException e) {
            return null;
        }
    }
}
