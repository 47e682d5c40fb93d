/*
 * Reads or rewrites the orientation entry of a JPEG held in a byte array by walking its segments
 * directly. Both public methods run the same scan: they skip marker segments until the Exif
 * segment, check the TIFF header for byte order, jump to the first IFD and walk its 12-byte
 * entries for tag 0x0112. pack and setPack do every multi-byte read and write in the byte order
 * that the header selects.
 */
package com.samsung.sphoto.util;

import android.media.ExifInterface;

public class ExifUtil {

    private static final String CLASS_NAME = "ExifUtil";
    
    /**
     * Writes the raw EXIF orientation code, not degrees, into the caller's array in place. It
     * returns false, without writing, on null input, on any failed layout check or when the tag is
     * missing.
     */
    public static boolean setOrientation(byte[] jpeg, int orientation) {
        if (jpeg == null) {
            return false;
        }
        
        int offset = 0;
        int length = 0;
        
        // The post-increment steps past each 0xFF prefix, so marker reads the byte after it. The
        // loop stops at the first byte that is not 0xFF.
        while (offset+3 < jpeg.length && (jpeg[offset++] & 0xFF) == 0xFF ) {
            int marker = jpeg[offset] & 0xFF;
            
            // detect padding 0xFF
            if (marker == 0xFF) {
                // offset is not advanced, so the next pass reads this 0xFF as the prefix.
                continue;
            }
            offset++;
            
            // detect unexpected markers
            if (marker == 0xD8 || marker == 0x01) {
                // These markers have no length field to skip.
                continue;
            }
            if (marker == 0xD9 || marker == 0xDA) {
                // Ends the search with length still 0, so the check after the loop fails.
                break;
            }
            
            // check length
            length = pack(jpeg, offset, 2, false);
            // The big-endian length includes its own two bytes, and the segment must end inside
            // the array.
            if (length < 2 || offset + length > jpeg.length) {
                Logger.debug(CLASS_NAME, "setOrientation", "Invalid length");
                return false;
            }
            
            // skip other markers
            if (marker != 0xE1 || length < 8 || pack(jpeg, offset + 2, 4, false) != 0x45786966 || pack(jpeg, offset + 6, 2, false) != 0) {
                // offset still points at the length field, so adding length lands on the next
                // marker. Resetting length makes a scan that ends without finding the Exif segment
                // fail below.
                offset += length;
                length = 0;
                continue;
            }
            
            // exif marker found!
            offset += 8;
            length -= 8;
            break;
        }
        
        if (length <= 8) {
            Logger.debug(CLASS_NAME, "setOrientation", "Orientation not found");
            return false;
        }
        
        // parse tiff header
        int tag = pack(jpeg, offset, 4, false);
        // The first of the two accepted header words selects little-endian for every later read.
        if (tag != 0x49492A00 && tag != 0x4D4D002A) {
            Logger.debug(CLASS_NAME, "setOrientation", "Invalid byte order");
            return false;
        }

        // get byte order
        boolean littleEndian = (tag == 0x49492A00);

        // get offset
        int count = pack(jpeg, offset + 4, 4, littleEndian) + 2;
        // count is the IFD offset plus 2, measured from the header start. An offset of 8 gives 10,
        // which is the first entry after the 2-byte entry count. Smaller values, negatives
        // included, would point into the header.
        if (count < 10 || count > length) {
            Logger.debug(CLASS_NAME, "setOrientation", "Invalid offset");
            return false;
        }
        
        // update offset
        offset += count;
        length -= count;

        // get count
        count = pack(jpeg, offset - 2, 2, littleEndian);
        
        // get orientation
        while(count-- > 0 && length>=12) {
            // Entries are 12 bytes, with the tag first and the value read from byte 8; length >=
            // 12 keeps the walk inside the segment.
            tag = pack(jpeg, offset, 2, littleEndian);
            if (tag == 0x0112) {
                setPack(jpeg, orientation, offset+8, 2, littleEndian);
                Logger.debug(CLASS_NAME, "setOrientation", "Orientation set");
                return true;
            }
            offset += 12;
            length -= 12;
        }
        Logger.debug(CLASS_NAME, "setOrientation", "Orientation not found");
        return false;
    }

    /**
     * Runs the same scan as setOrientation but only reads. It returns 0 for null input, any failed
     * check, a missing tag or an unsupported code.
     */
    public static int getOrientation(byte[] jpeg) {
        if (jpeg == null) {
            return 0;
        }
        
        int offset = 0;
        int length = 0;
        
        while (offset+3 < jpeg.length && (jpeg[offset++] & 0xFF) == 0xFF ) {
            int marker = jpeg[offset] & 0xFF;
            
            // detect padding 0xFF
            if (marker == 0xFF) {
                continue;
            }
            offset++;
            
            // detect unexpected markers
            if (marker == 0xD8 || marker == 0x01) {
                continue;
            }
            if (marker == 0xD9 || marker == 0xDA) {
                break;
            }
            
            // check length
            length = pack(jpeg, offset, 2, false);
            if (length < 2 || offset + length > jpeg.length) {
                Logger.debug(CLASS_NAME, "setOrientation", "Invalid length");
                return 0;
            }
            
            // skip other markers
            if (marker != 0xE1 || length < 8 || pack(jpeg, offset + 2, 4, false) != 0x45786966 || pack(jpeg, offset + 6, 2, false) != 0) {
                offset += length;
                length = 0;
                continue;
            }
            
            // exif marker found!
            offset += 8;
            length -= 8;
            break;
        }
        
        if (length <= 8) {
            Logger.debug(CLASS_NAME, "setOrientation", "Orientation not found");
            return 0;
        }
        
        // parse tiff header
        int tag = pack(jpeg, offset, 4, false);
        if (tag != 0x49492A00 && tag != 0x4D4D002A) {
            Logger.debug(CLASS_NAME, "setOrientation", "Invalid byte order");
            return 0;
        }

        // get byte order
        boolean littleEndian = (tag == 0x49492A00);

        // get offset
        int count = pack(jpeg, offset + 4, 4, littleEndian) + 2;
        if (count < 10 || count > length) {
            Logger.debug(CLASS_NAME, "setOrientation", "Invalid offset");
            return 0;
        }
        
        // update offset
        offset += count;
        length -= count;

        // get count
        count = pack(jpeg, offset - 2, 2, littleEndian);
        
        // get orientation
        while(count-- > 0 && length>=12) {
            tag = pack(jpeg, offset, 2, littleEndian);
            if (tag == 0x0112) {
                int orientation = pack(jpeg, offset+8, 2, littleEndian);
                // Maps the four rotation codes to degrees; any other code falls through to 0.
                switch (orientation) {
                case ExifInterface.ORIENTATION_NORMAL:
                    return 0;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    Logger.debug(CLASS_NAME, "setOrientation", "Unsupported orientation");
                    return 0;
                }
            }
            offset += 12;
            length -= 12;
        }
        Logger.debug(CLASS_NAME, "setOrientation", "Orientation not found");
        return 0;
    }

    /**
     * Writes only the low 16 bits of valueToSet. The value is pre-shifted left by 8, so each pass
     * shifts first and the low byte is still written first, moving forward for little-endian and
     * backward from the last byte for big-endian: 6 in big-endian becomes 0x00, 0x06.
     */
    private static void setPack(byte[] bytes, int valueToSet, int offset, int length, boolean littleEndian) {
        int step = 1;
        
        if (!littleEndian) {
            offset += length - 1; // move to last byte
            step = -1; // decrement
        }
        
        valueToSet = (valueToSet & 0xFFFF) << 8; // align to right byte
        
        while (length-- > 0) {
            valueToSet >>= 8;
            byte setValue = (byte)(valueToSet & 0xFF);
            bytes[offset] = setValue;
            offset += step;
        }
    }

    /**
     * Builds the int most significant byte first: forward for big-endian, and backward from the
     * last byte for little-endian. So the bytes 0x08, 0x00 read as little-endian give 8.
     */
    private static int pack(byte[] bytes, int offset, int length, boolean littleEndian) {
        int step = 1;
        
        if (littleEndian) {
            offset += length - 1; // move to last byte
            step = -1; // decrement
        }

        int value = 0;
        
        while (length-- > 0) {
            value = (value << 8) | (bytes[offset] & 0xFF);
            offset += step;
        }
        return value;
    }
}
