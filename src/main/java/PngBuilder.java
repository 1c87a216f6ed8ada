/*
 * Builds an indexed-colour PNG in memory for one frame of a raw sprite sheet, so one sheet of
 * palette indices can yield many images. createSpriteImage writes the fixed header, the palette,
 * an optional transparency chunk, and the pixel data as an uncompressed zlib stream. Each chunk is
 * closed with a CRC-32 from the shared table. The working buffer and write position are static
 * fields, so only one image can be built at a time.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class PngBuilder {
    /**
     * Shared scratch state for one build: createSpriteImage and writeUInt32 advance writePos
     * through pngBytes together.
     */
    public static byte[] pngBytes;
    public static int writePos;
    /**
     * Start of the current chunk's type field, where its CRC begins.
     */
    public static int chunkStart;
    public static int totalLength;

    /**
     * Fixed leading bytes plus the image-header chunk. Only the low bytes of width and height, at
     * 19 and 23, are patched, so both must be under 256.
     */
    public static byte[] pngHeader =
            new byte[]{(byte) 137, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0, 0, 0, 8, 3, 0, 0, 0};

    public static byte[] pngTrailer =
            new byte[]{0, 0, 0, 0, 73, 69, 78, 68, (byte) 174, 66, 96, (byte) 130};

    public static int[] crcTable;

    /**
     * pixels holds one palette index per byte, and frames are stored one after another as
     * width*height blocks. Odd transforms swap the output width and height. Passing -1 as
     * transparentCount leaves out the transparency chunk.
     */
    public static Image createSpriteImage(int width, int height, int colorCount, byte[] pixels, byte[] palette,
                                          int transparentCount, int transform, int frame, int paletteOffset) {
        int frameOffset = width * height * frame;
        if(transform % 2 == 1) {
            int swap = width;
            width = height;
            height = swap;
        }

        // colorCount holds the palette size in bytes from here on
        totalLength =(width + 1) * height + (colorCount *= 3) + 80;
        if(transparentCount > -1) {
            totalLength =totalLength + 13 + transparentCount;
        }

         pngBytes = new byte[totalLength];
        int i;
        for(i = 0; i < pngHeader.length; ++i) {
            pngBytes[i] = pngHeader[i];
        }

         pngBytes[19] = (byte)width;
         pngBytes[23] = (byte)height;
         writePos = 29;
        // The CRC covers the 17 bytes from the type field of the image-header chunk to the end of
        // its data.
        writeUInt32(crc32(pngBytes, 12, 17));
        writeUInt32(colorCount);
         chunkStart = writePos;
        writeUInt32(1347179589L);

        for(i = 0; i < colorCount; ++i) {
           // paletteOffset skips whole RGB entries, so the palette can start partway through the
           // palette file.
           pngBytes[writePos++] = palette[i + paletteOffset * 3];
        }

        writeUInt32(crc32(pngBytes, chunkStart, writePos -chunkStart));
        // Entries 0 to transparentCount-1 get alpha 255, and the entry after them gets alpha 0.
        // With transparentCount 0, palette index 0 is fully transparent.
        if(transparentCount > -1) {
            writeUInt32(transparentCount + 1);
           chunkStart = writePos;
            writeUInt32(1951551059L);

            for(i = 0; i < transparentCount; ++i) {
               pngBytes[writePos++] = -1;
            }

           pngBytes[writePos++] = 0;
            writeUInt32(crc32(pngBytes, chunkStart, writePos -chunkStart));
        }

        // Each scanline is one filter byte plus width index bytes. The stored block's length is
        // written in two bytes, so (width + 1) * height must stay at or below 65535.
        int dataLength = (width + 1) * height;
        // The chunk length is 11 more than the pixel data: 2 bytes of stream header, 5 bytes of
        // block header, and the 4-byte Adler sum.
        writeUInt32(dataLength + 11);
               chunkStart = writePos;
        writeUInt32(1229209940L);
       pngBytes[writePos++] = 120;
       pngBytes[writePos++] = -38;
       pngBytes[writePos++] = 1;
       pngBytes[writePos++] = (byte)(dataLength &255);
       pngBytes[writePos++] = (byte)(dataLength >>>8 & 255);
       // A stored block carries its length and then the length's ones' complement; each byte
       // copies the one two places back and inverts it.
       pngBytes[writePos] = (byte) ~pngBytes[writePos - 2];
        ++writePos;
       pngBytes[writePos] = (byte) ~pngBytes[writePos - 2];
        ++writePos;
        int dataStart = writePos;
        int row;
        int col;
        int src;
        int start;
        // each scanline starts with filter byte 0, followed by the frame's pixels
        // read in the order given by transform (rotations and mirrors)
        switch(transform) {
            case 0:
                src = frameOffset;

                for(row = 0; row < height; ++row) {
                   pngBytes[writePos++] = 0;

                    for(col = 0; col < width; ++col) {
                       pngBytes[writePos++] = pixels[src++];
                    }
                }
                break;
            case 1:
                // Odd cases walk the source by columns, stepping src by height, because width and
                // height were swapped above.
                start = (width - 1) * height + frameOffset;

                for(row = 0; row < height; ++row) {
                    src = start + row;
                   pngBytes[writePos++] = 0;

                    for(col = 0; col < width; ++col) {
                       pngBytes[writePos++] = pixels[src];
                        src -= height;
                    }
                }
                break;
            case 2:
                for(row = 0; row < height; ++row) {
                    // Case 2 reads the frame backward from its last byte, which rotates it by 180
                    // degrees.
                    src = (height - row) * width - 1 + frameOffset;
                   pngBytes[writePos++] = 0;

                    for(col = 0; col < width; ++col) {
                       pngBytes[writePos++] = pixels[src--];
                    }
                }
                break;
            case 3:
                start = height + frameOffset - 1;

                for(row = 0; row < height; ++row) {
                    src = start - row;
                   pngBytes[writePos++] = 0;

                    for(col = 0; col < width; ++col) {
                       pngBytes[writePos++] = pixels[src];
                        src += height;
                    }
                }
                break;
            case 4:
                for(row = 0; row < height; ++row) {
                    // Case 4 reverses each row in place, a left-to-right mirror; AssetLoader uses
                    // it for a mirrored hero frame.
                    src = (row + 1) * width - 1 + frameOffset;
                   pngBytes[writePos++] = 0;

                    for(col = 0; col < width; ++col) {
                       pngBytes[writePos++] = pixels[src--];
                    }
                }
                break;
            case 5:
                start = width * height - 1 + frameOffset;

                for(row = 0; row < height; ++row) {
                    src = start - row;
                   pngBytes[writePos++] = 0;

                    for(col = 0; col < width; ++col) {
                       pngBytes[writePos++] = pixels[src];
                        src -= height;
                    }
                }
                break;
            case 6:
                for(row = 0; row < height; ++row) {
                    // Case 6 copies rows from the bottom up, an upside-down flip.
                    src = (height - row - 1) * width + frameOffset;
                   pngBytes[writePos++] = 0;

                    for(col = 0; col < width; ++col) {
                       pngBytes[writePos++] = pixels[src++];
                    }
                }
                break;
            case 7:
                start = frameOffset;

                for(row = 0; row < height; ++row) {
                    src = start + row;
                   pngBytes[writePos++] = 0;

                    for(col = 0; col < width; ++col) {
                       pngBytes[writePos++] = pixels[src];
                        src += height;
                    }
                }
                break;
            default:
                break;
        }

        // Adler-32 checksum of the uncompressed image data
        int adlerLow = 1;
        int adlerHigh = 0;

        for(i = 0; i < dataLength; ++i) {
            int sumLow = adlerLow + (pngBytes[dataStart + i] & 255);
            int sumHigh = sumLow + adlerHigh;
            // One subtraction is enough to reduce modulo 65521, because each sum stays below twice
            // the modulus.
            if(sumLow >=65521) {
                adlerLow = sumLow - 65521;
            } else {
                adlerLow = sumLow;
            }

            if(sumHigh >=65521) {
                adlerHigh = sumHigh - 65521;
            } else {
                adlerHigh = sumHigh;
            }
        }

        writeUInt32(adlerHigh << 16 | adlerLow);
        writeUInt32(crc32(pngBytes, chunkStart, writePos -chunkStart));

        for(i = 0; i < pngTrailer.length; ++i) {
           pngBytes[writePos++] = pngTrailer[i];
        }

         // Only writePos bytes are decoded, so unused space at the end of the buffer is ignored.
         Image image =  Image.createImage(pngBytes, 0, writePos);
         // The buffer is released right after decoding, so it is not kept between builds.
         pngBytes = null;
        return image;
    }

    private static void writeUInt32(long value) {
       // Writes big-endian, as PNG needs for lengths, types and checksums.
       pngBytes[writePos++] = (byte)(value >>>24 & 255L);
       pngBytes[writePos++] = (byte)(value >>>16 & 255L);
       pngBytes[writePos++] = (byte)(value >>>8 & 255L);
       pngBytes[writePos++] = (byte)(value & 255L);
    }

    /**
     * Table-driven CRC-32: starts at all ones, processes one byte per step, and inverts the result
     * at the end. The mask keeps the value as an unsigned 32-bit number in a long.
     */
    private static long crc32(byte[] data, int offset, int length) {
        int crc = -1;

        while(--length >= 0) {
            crc = crcTable[(crc ^ data[offset++]) & 255] ^ crc >>> 8;
        }

        return ~crc & 0xffffffffL;
    }

    static {
         // Built once when the class loads, before any image is built; each entry is one byte
         // value run through eight shift-and-xor steps.
         crcTable = new int[256];

        for(int n = 0; n < 256; ++n) {
            int value = n;
            int bit = 8;

            while (--bit >= 0) {
                if ((value & 1) != 0) {
                    value = 0xedb88320 ^ value >>>1;
                    continue;
                }
                value >>>= 1;
            }

               crcTable[n] = value;
            }


    }

    /**
     * The class of the path string is used only to look up the resource, so paths must be absolute
     * and start with "/".
     */
    public static byte[] readResource(String path) {
        InputStream stream = null;
        try {
            stream = path.getClass().getResourceAsStream(path);

            int size;
            // The size is found by reading the whole stream one byte at a time, and the resource
            // is then opened again to fill an array of that size.
            for(size = 0; stream.read() != -1; ++size) {
            }

            stream.close();
            stream = path.getClass().getResourceAsStream(path);
            byte[] data = new byte[size];
            new DataInputStream(stream).readFully(data);
            return data;
        } catch (IOException e) {
            return null;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
